// Stand-in of the Kingdee Cosmic platform: data locks; an open page holds the lock named in its page cache.
package kd.bos.form.operate;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private MutexHelper() {
    }

    /**
     * Asks for the lock of an operation on a data object. An open page holds a lock while its page cache names it
     * (MUTEX_ENTITY_KEY, MUTEX_OBJ_ID, MUTEX_OPER_KEY); the page that edits the object keeps it until it closes.
     * Fails, with the reason in failInfo, when another open page holds it.
     */
    public static synchronized boolean require(IFormView view, MutexLockInfo info, StringBuilder failInfo) {
        for (FormView page : FormView.getOpenPages()) {
            IPageCache cache = page.getPageCache();
            if (page != view && info.getEntityKey().equals(cache.get("MUTEX_ENTITY_KEY"))
                    && info.getDataObjId().equals(cache.get("MUTEX_OBJ_ID"))
                    && info.getOperationKey().equals(cache.get("MUTEX_OPER_KEY"))) {
                failInfo.append(String.format("数据已被锁定：当前数据（%s）正在被其他页面执行“%s”操作。",
                        info.getDataObjId(), info.getOperationKey()));
                return false;
            }
        }
        return true;
    }
}

// Stand-in of the Kingdee Cosmic platform: opens a YunZhiJia chat with users from a page.
package kd.bos.sec.user.utils;

import java.util.List;

import kd.bos.form.IFormView;

public class UserOperationUtils {
    private UserOperationUtils() {
    }

    public static void chatYZJ(IFormView view, List<Long> userIds) {
        view.openUrl("yzj://chat?userIds=" + userIds);
    }
}

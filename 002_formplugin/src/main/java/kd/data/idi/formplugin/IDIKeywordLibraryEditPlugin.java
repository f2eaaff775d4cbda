/*
 * Locks saving for preset keyword libraries and tells the user to copy them instead. It also moves
 * a plain desc value into the multilingual localedesc field.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;

public class IDIKeywordLibraryEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long id = (Long)getModel().getValue("id");
        // A null or zero id marks a record not yet saved, so the preset check is skipped.
        if (id != null && id != 0) {
            Object isPreset = getModel().getValue("ispreset");

            if (isPreset != null && (Boolean)isPreset) {
                getView().setEnable(false, new String[] {"bar_save"});
                getView().showTipNotification(ResManager.loadKDString("预置敏感词库无法修改。如需修改，请先复制敏感词库。", "IDIKeywordLibraryEditPlugin_0", "data-idi-formplugin", new Object[0]));
            }
        }
        String desc = getModel().getValue("desc") == null ? "" : getModel().getValue("desc").toString();
        String localedesc = getModel().getValue("localedesc") == null ? "" : getModel().getValue("localedesc").toString();
        // The move happens only when localedesc is empty and desc is not. desc is cleared
        // afterwards so the move does not repeat, and the text is stored under zh_CN.
        if (StringUtils.isEmpty(localedesc) && StringUtils.isNotEmpty(desc)) {
            getModel().setValue("localedesc", new LocaleString(Lang.zh_CN.toString(), desc));
            getModel().setValue("desc", "");
        }
    }
}

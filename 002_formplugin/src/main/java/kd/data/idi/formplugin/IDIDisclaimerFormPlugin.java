/*
 * Disclaimer dialog: afterBindData fills the content label with the description of a fixed
 * idi_param_config record loaded from cache. A click on either button returns "true" to the parent
 * for OK, after IDIDisclaimerUtil records the acceptance, or "false" otherwise, and then closes
 * the dialog.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.util.IDIDisclaimerUtil;

/**
 * @desc: 免责声明弹窗插件，接受时记录接受并返回"true"，拒绝时返回"false"
 */
public class IDIDisclaimerFormPlugin extends AbstractFormPlugin {
    /**
     * Primary key of the idi_param_config record that holds the disclaimer text.
     */
    private static final Long ID_DISCLAIMER = 1330244124133102592L;
    private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";
    private static final String KEY_PARAM_DESC = "param_desc";
    private static final String KEY_CONTENT = "content";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 显示免责声明参数的描述
        DynamicObject paramConfig = BusinessDataServiceHelper.loadSingleFromCache(ID_DISCLAIMER, FormId_IDI_PARAM_CONFIG);
        Label content = this.getControl(KEY_CONTENT);
        content.setText(paramConfig.getString(KEY_PARAM_DESC));
    }

    @Override
    public void click(EventObject evt) {
        // Any source other than btnok, which here means btncancel, counts as refusal.
        boolean accepted = BTN_OK.equals(((Control) evt.getSource()).getKey());
        if (accepted) {
            IDIDisclaimerUtil.acceptDisclaimer();
        }
        this.getView().returnDataToParent(String.valueOf(accepted));
        this.getView().close();
    }
}

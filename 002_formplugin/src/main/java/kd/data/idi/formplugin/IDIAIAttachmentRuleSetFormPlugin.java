/*
 * A modal dialog for editing one attachment rule. The static openSetting puts the rule text and
 * two field labels into the show parameters, opens this form modally, and registers a close
 * callback on the caller's plugin under the given actionId. When the form loads,
 * afterCreateNewData copies those three values into its fields. Clicking OK sends back only the
 * rule text area's value and closes the dialog, so the parent's closedCallBack receives a single
 * value under that actionId.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件智能规则配置
 */
public class IDIAIAttachmentRuleSetFormPlugin extends AbstractFormPlugin {
    private static final String Key_BTN_OK = "btnok";

    /**
     * 传入参数
     */
    private static final String CustomParam_RULE = "rule";
    private static final String CustomParam_BILLFIELD = "billField";
    private static final String CustomParam_ATTACHMENTFIELD = "attachmentField";

    private static final String key_TEXTAREAFIELD = "textareafield";
    private static final String key_BILLFIELDTEXT = "billfieldtext";
    private static final String key_ATTACHMENTFIELDTEXT = "attachmentfieldtext";


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(Key_BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String rule = (String)fsp.getCustomParam(CustomParam_RULE);
        String billField = (String)fsp.getCustomParam(CustomParam_BILLFIELD);
        String attachmentField = (String)fsp.getCustomParam(CustomParam_ATTACHMENTFIELD);

        getModel().setValue(key_TEXTAREAFIELD, rule);
        getModel().setValue(key_BILLFIELDTEXT, billField);
        getModel().setValue(key_ATTACHMENTFIELDTEXT, attachmentField);
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control)evt.getSource();
        String btnKey = ctl.getKey();
        if (Key_BTN_OK.equals(btnKey)){
            // Only the rule text is returned; the bill-field and attachment-field texts are filled
            // in for display and are never sent back.
            this.getView().returnDataToParent(this.getModel().getValue(key_TEXTAREAFIELD));
            this.getView().close();
        }
    }



    /**
     * Callers must pass the actionId they check in their own closedCallBack, because that is how
     * the returned rule text is told apart from other dialogs closed on the same plugin.
     */
    public static void openSetting(IFormView view, AbstractFormPlugin parentPlugin,
                                   String rule, String billField, String attachmentField,
                                   String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("idi_aiattachemntruleset");
        showParameter.setCaption(ResManager.loadKDString("规则配置",
                "IDIAIAttachmentFormPlugin_4", "data-idi-formplugin", new Object[]{}));
        showParameter.setCustomParam(CustomParam_RULE, rule);
        showParameter.setCustomParam(CustomParam_BILLFIELD, billField);
        showParameter.setCustomParam(CustomParam_ATTACHMENTFIELD, attachmentField);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(parentPlugin, actionId);
        showParameter.setCloseCallBack(callBack);
        view.showForm(showParameter);
    }
}

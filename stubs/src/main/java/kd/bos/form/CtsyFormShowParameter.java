// Stand-in of the Kingdee Cosmic platform: opens a form of another tenant's account (one local tenant here).
package kd.bos.form;

public class CtsyFormShowParameter extends FormShowParameter {
    private final String tenantId;
    private final String accountId;

    public CtsyFormShowParameter(String tenantId, String accountId, String formId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        setFormId(formId);
    }

    /** Appended to the callback action id so that the answer names the tenant's account it came from. */
    public String getCloseCallBackActionIdSuffix() {
        return "_" + tenantId + "_" + accountId;
    }
}

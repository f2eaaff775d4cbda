// Stand-in of the Kingdee Cosmic platform: answer of a licence check.
package kd.bos.license.api;

import kd.bos.form.FormShowParameter;

public class LicenseCheckResult {
    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    /** Form to open instead of the refused one; the stand-in has none (the message says it all). */
    public FormShowParameter getCancelFormShowParameter() {
        return null;
    }
}

/*
 * Describes one field that a decision shows on the front end: the bill type and property it comes
 * from, plus its labels. The display label can be localized, and achieveDisplayName picks between
 * the localized and plain forms.
 */
package kd.data.idi.data;

import kd.bos.dataentity.entity.LocaleString;

public class DecisionFrontEndConfigField {

    /**
     * 单据类型
     */
    private String billType;

    /**
     * 字段key
     */
    private String propName;

    /**
     * 字段展示名
     */
    private String displayName;

    /**
     * 字段属性展示名
     */
    private String propDisplayName;

    /**
     * When set, achieveDisplayName uses this instead of displayName.
     */
    private LocaleString mulDisplayName;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPropDisplayName() {
        return propDisplayName;
    }

    public void setPropDisplayName(String propDisplayName) {
        this.propDisplayName = propDisplayName;
    }

    public LocaleString getMulDisplayName() {
        return mulDisplayName;
    }

    public void setMulDisplayName(LocaleString mulDisplayName) {
        this.mulDisplayName = mulDisplayName;
    }

    /**
     * Returns mulDisplayName.getLocaleValue() whenever mulDisplayName is non-null, even if that
     * value is empty. Only a null mulDisplayName falls back to the plain displayName.
     */
    public String achieveDisplayName() {
        return mulDisplayName != null ? mulDisplayName.getLocaleValue() : displayName;
    }
}

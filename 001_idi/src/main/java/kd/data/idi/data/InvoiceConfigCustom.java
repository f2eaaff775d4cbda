/*
 * Holds the configuration of one invoice check: the invoice type it covers, a condition, the text
 * and icon shown when something is detected or not, a rule type and an ordered list of decision
 * rules. The check name is kept in two forms, a plain string and a LocaleString. Whenever the
 * LocaleString is set it wins, and the plain string is only the fallback. A loader can fill either
 * form, and both getters still return a usable name.
 */
package kd.data.idi.data;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class InvoiceConfigCustom {

    private String invoiceType;
    private IDICondition condition;
    private String detectedText;
    private String detectedIcon;
    private String notDetectedText;
    private String notDetectedIcon;
    private String ruleType;
    private List<InvoiceDecisionRule> ruleList;

    private String checkName;
    /**
     * When non-null, this overrides checkName in both getters, so calling setCheckName afterwards
     * has no visible effect on getCheckName.
     */
    private LocaleString localCheckName;

    /**
     * Returns the localized value through LocaleString.toString() when one is set; otherwise
     * returns the raw checkName, which may be null.
     */
    public String getCheckName() {
        if(localCheckName == null){
            return checkName;
        }
        return localCheckName.toString();
    }

    public void setCheckName(String checkName) {
        this.checkName = checkName;
    }

    /**
     * Never returns null. With no LocaleString set, it builds a new one on each call that holds
     * checkName (or "" when null) under the zh_CN language key. That object is not stored, so
     * edits made to it are lost.
     */
    public LocaleString getLocalCheckName() {
        if(localCheckName == null){
            return new LocaleString(Lang.zh_CN.toString(), checkName==null?"":checkName);
        }
        return localCheckName;
    }

    public void setLocalCheckName(LocaleString localCheckName) {
        this.localCheckName = localCheckName;
    }

    public List<InvoiceDecisionRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<InvoiceDecisionRule> ruleList) {
        this.ruleList = ruleList;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }

    public String getDetectedIcon() {
        return detectedIcon;
    }

    public void setDetectedIcon(String detectedIcon) {
        this.detectedIcon = detectedIcon;
    }

    public String getNotDetectedText() {
        return notDetectedText;
    }

    public void setNotDetectedText(String notDetectedText) {
        this.notDetectedText = notDetectedText;
    }

    public String getNotDetectedIcon() {
        return notDetectedIcon;
    }

    public void setNotDetectedIcon(String notDetectedIcon) {
        this.notDetectedIcon = notDetectedIcon;
    }
}

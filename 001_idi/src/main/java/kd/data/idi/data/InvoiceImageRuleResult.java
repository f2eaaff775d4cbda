/*
 * Mutable result of checking one invoice against one rule: a pass flag, status and text, an
 * optional pair of amounts, and a deduction percentage that can be set directly or built from an
 * int.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

/**
 * 一张发票在一条票据检查规则上的结果
 */
public class InvoiceImageRuleResult {

    /**
     * 规则编号，A001-A011 或自定义规则
     */
    private String ruleNo;
    private boolean isPass;
    private String status;
    private String text;
    /**
     * 足额查验时的 [发票合计金额, 单据金额]
     */
    private String[] fullAmounts;
    /**
     * 扣分占比，0-100
     */
    private BigDecimal deductPercent;

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the stored array itself, so a caller changing an element changes this result too.
     */
    public String[] getFullAmounts() {
        return fullAmounts;
    }

    public void setFullAmounts(String[] fullAmounts) {
        this.fullAmounts = fullAmounts;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    /**
     * Uses the BigDecimal(int, MathContext) constructor with DecisionResult.DECIMAL4, so any
     * rounding of the int follows that context; no check keeps it within 0 to 100.
     */
    public void deductPercentFromInt(int percent) {
        this.deductPercent = new BigDecimal(percent, DecisionResult.DECIMAL4);
    }
}

/*
 * Records the outcome of one linked-bill check. It holds a pass flag, display text and status, a
 * front-end result, the index of the matched rule, a deduction percent that can be accumulated
 * over several calls, and whether the result joins AI review.
 */
package kd.data.idi.data;

import java.math.BigDecimal;

public class LinkUpBillResult {
    private boolean isPass;
    private String showText;
    private String status;
    private DecisionFrontEndResult frontEndResult;
    private int matchRule;
    /**
     * Stays null until it is set or addDeductPercent is called.
     */
    private BigDecimal deductPercent;
    /**
     * 是否参与ai审核，默认不参加
     */
    private boolean aiParticipation;

    /**
     * Starting at -1 keeps "no rule set" distinct from a real rule at index 0.
     */
    public LinkUpBillResult() {
        this.matchRule = -1;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DecisionFrontEndResult getFrontEndResult() {
        return frontEndResult;
    }

    public void setFrontEndResult(DecisionFrontEndResult frontEndResult) {
        this.frontEndResult = frontEndResult;
    }

    public int getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(int matchRule) {
        this.matchRule = matchRule;
    }

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }

    /**
     * A null addition counts as zero, and the first call replaces a null total. For example,
     * starting from null, adding 10 gives 10, adding null keeps 10, and adding 5 gives 15.
     */
    public void addDeductPercent(BigDecimal newDeductPercent){
        BigDecimal finalDeductPercent = newDeductPercent == null ? BigDecimal.ZERO : newDeductPercent;
        if(this.deductPercent == null){
            this.deductPercent = finalDeductPercent;
        } else{
            this.deductPercent = this.deductPercent.add(finalDeductPercent);
        }
    }

    public boolean isAiParticipation() {
        return aiParticipation;
    }

    public void setAiParticipation(boolean aiParticipation) {
        this.aiParticipation = aiParticipation;
    }
}

/*
 * Configures a check against linked bills. The check type is either bill existence or bill
 * content, and the configuration also carries a relation, a match condition, an optional
 * cross-entry rule and the words shown when a target exists or not. Each set of words is kept both
 * as a plain string and as a LocaleString. It also holds deduction grade settings, an alarm flag
 * for when a bill exists, and a target bill that may live in another tenant. extractProperties
 * gathers the fields both conditions need. The achieve methods choose between the plain and
 * localized words.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;

public class LinkUpBillConfig {
    /**
     * Decides whether existence or content is checked; it is looked up from its string code
     * through CheckType.convertFromMatchType.
     */
    private CheckType checkType;
    private Relation relation;
    /**
     * 选择单据在拉通单据配置时才使用的判定规则
     */
    private IDICondition crossEntryRule;
    /**
     * Optional. When set, its properties and its field-equality properties are both added by
     * extractProperties.
     */
    private IDICondition matchCondition;
    /**
     * The plain fallback used by achieveTargetExistWords only when mulTargetExistWords is null.
     */
    private String targetExistWords;
    private String targetNotExistWords;
    /**
     * Returned exactly as stored, which may be null.
     */
    private List<DeductionGradeConfig> deductionGradeConfigList;
    /**
     * 存在单据时是否告警
     */
    private boolean exitAlarm;

    /**
     * When non-null, achieveTargetExistWords returns its getLocaleValue() in place of
     * targetExistWords. The getter itself does no fallback.
     */
    private LocaleString mulTargetExistWords;
    private LocaleString mulTargetNotExistWords;

    /**
     * Carries tenant and account ids, so the matched bill's entity type can be resolved from
     * another tenant.
     */
    private MulTenantBillInfo mulTenantMatchBill;


    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckType checkType) {
        this.checkType = checkType;
    }

    public IDICondition getCrossEntryRule() {
        return crossEntryRule;
    }

    public void setCrossEntryRule(IDICondition crossEntryRule) {
        this.crossEntryRule = crossEntryRule;
    }

    public IDICondition getMatchCondition() {
        return matchCondition;
    }

    public void setMatchCondition(IDICondition matchCondition) {
        this.matchCondition = matchCondition;
    }

    public String getTargetExistWords() {
        return targetExistWords;
    }

    public void setTargetExistWords(String targetExistWords) {
        this.targetExistWords = targetExistWords;
    }

    public String getTargetNotExistWords() {
        return targetNotExistWords;
    }

    public void setTargetNotExistWords(String targetNotExistWords) {
        this.targetNotExistWords = targetNotExistWords;
    }

    public List<DeductionGradeConfig> getDeductionGradeConfigList() {
        return deductionGradeConfigList;
    }

    public void setDeductionGradeConfigList(List<DeductionGradeConfig> deductionGradeConfigList) {
        this.deductionGradeConfigList = deductionGradeConfigList;
    }

    public boolean isExitAlarm() {
        return exitAlarm;
    }

    public void setExitAlarm(boolean exitAlarm) {
        this.exitAlarm = exitAlarm;
    }

    public LocaleString getMulTargetExistWords() {
        return mulTargetExistWords;
    }

    public void setMulTargetExistWords(LocaleString mulTargetExistWords) {
        this.mulTargetExistWords = mulTargetExistWords;
    }

    public LocaleString getMulTargetNotExistWords() {
        return mulTargetNotExistWords;
    }

    public void setMulTargetNotExistWords(LocaleString mulTargetNotExistWords) {
        this.mulTargetNotExistWords = mulTargetNotExistWords;
    }

    public MulTenantBillInfo getMulTenantMatchBill() {
        return mulTenantMatchBill;
    }

    public void setMulTenantMatchBill(MulTenantBillInfo mulTenantMatchBill) {
        this.mulTenantMatchBill = mulTenantMatchBill;
    }

    /**
     * Each constant's code string is identical to its constant name.
     */
    public enum CheckType {
        CheckBillExists("CheckBillExists"),

        CheckBillContent("CheckBillContent");

        private String type;

        CheckType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matching is exact and case-sensitive, so "checkbillexists" returns null. A null or
         * unknown code also returns null, so callers must handle a missing check type.
         */
        public static CheckType convertFromMatchType(String type) {
            if (type != null) {
                for (CheckType e : CheckType.values()) {
                    if (type.equals(e.type)) {
                        return e;
                    }
                }
            }
            return null;
        }
    }


    /**
     * Each non-null condition is processed in two passes: its own extractProperties, then
     * IDICondition.extractFieldEqualProperties on its filter condition. Both passes write into the
     * same set supplied by the caller. A null cross-entry rule is skipped.
     */
    public void extractProperties(Set<String> varSet, String sourceEntityType, String[] billTypes) {
        if (this.getMatchCondition() != null) {
            this.getMatchCondition().extractProperties(varSet, sourceEntityType, billTypes);
            IDICondition.extractFieldEqualProperties(varSet, this.getMatchCondition().getFilterCondition());
        }
        IDICondition crossEntryRule = getCrossEntryRule();
        if(crossEntryRule!=null){
            crossEntryRule.extractProperties(varSet, sourceEntityType, billTypes);
            IDICondition.extractFieldEqualProperties(varSet, crossEntryRule.getFilterCondition());
        }
    }

    /**
     * Prefers the locale value of mulTargetExistWords and falls back to targetExistWords, which
     * may be null.
     */
    public String achieveTargetExistWords(){
        return mulTargetExistWords != null? mulTargetExistWords.getLocaleValue(): targetExistWords;
    }

    /**
     * Follows the same rule for the not-exist words: the LocaleString wins when present.
     */
    public String achieveTargetNotExistWords(){
        return mulTargetNotExistWords != null? mulTargetNotExistWords.getLocaleValue(): targetNotExistWords;
    }
}

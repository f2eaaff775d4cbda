/*
 * Immutable holder for one parsed cross-entry check rule. It keeps the rule script, the comparison
 * type, the compared field and the value property, each paired with the entry it belongs to, and
 * the rule's position. Every field is final and set once in the constructor, and only getters are
 * exposed.
 */
package kd.data.idi.engine.customrule;

import kd.data.idi.data.IDICompareType;

/**
 * 跨分录检查规则的解析结果：一条规则比较的字段、取值及其所属分录
 */
public class DecisionRuleAnalysisDTO {

    private final String ruleScript;
    private final IDICompareType idiCompareType;
    private final String fieldBelongEntry;
    private final String fieldProp;
    private final String valueBelongEntry;
    private final String valueProp;
    /**
     * Position of the rule, fixed at construction; nothing here checks its range.
     */
    private final int decisionRuleIndex;

    /**
     * Takes the values as given, with no null or consistency checks between entries and
     * properties.
     */
    public DecisionRuleAnalysisDTO(String ruleScript, IDICompareType idiCompareType, String fieldBelongEntry,
            String fieldProp, String valueBelongEntry, String valueProp, int decisionRuleIndex) {
        this.ruleScript = ruleScript;
        this.idiCompareType = idiCompareType;
        this.fieldBelongEntry = fieldBelongEntry;
        this.fieldProp = fieldProp;
        this.valueBelongEntry = valueBelongEntry;
        this.valueProp = valueProp;
        this.decisionRuleIndex = decisionRuleIndex;
    }

    public String getRuleScript() {
        return ruleScript;
    }

    public IDICompareType getIdiCompareType() {
        return idiCompareType;
    }

    public String getFieldBelongEntry() {
        return fieldBelongEntry;
    }

    public String getFieldProp() {
        return fieldProp;
    }

    public String getValueBelongEntry() {
        return valueBelongEntry;
    }

    public String getValueProp() {
        return valueProp;
    }

    public int getDecisionRuleIndex() {
        return decisionRuleIndex;
    }
}

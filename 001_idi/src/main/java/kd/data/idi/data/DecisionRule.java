/*
 * Describes one decision rule: its plain and localized name, the IDICondition that decides a hit,
 * deviation and score-card percentages, multi-model vote flags, and the status to report. Fields
 * are filled through setters; getDecisionStatus and achieveName apply defaults on read, and
 * extractProperties lets the condition report which bill fields it needs.
 */
package kd.data.idi.data;

import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.util.StringUtils;

public class DecisionRule {

    /**
     * 规则名称
     */
    private String name;

    /**
     * 规则
     */
    private IDICondition rule;

    /**
     * 规则偏离率
     */
    private int percent = 0;

    /**
     * 是否勾选多模型验证
     */
    private boolean checkVote;
    private String decisionStatus;

    /**
     * 是否通过多模型检测
     */
    private boolean isPass;

    /**
     * 评分卡扣分比例
     */
    private int deductionGradePercent = 0;

    private boolean showAllCheckTrue;
    private boolean showAllEntryCheckTrue;


    /**
     * 多语言名称
     */
    private LocaleString mulName;

    public DecisionRule() {
    }

    /**
     * Falls back to IDICoreConstant.STATUS_NORMAL whenever StringUtils reports the stored status
     * as empty, so a rule whose status was never set reports normal rather than nothing.
     */
    public String getDecisionStatus() {
        if (StringUtils.isEmpty(decisionStatus))
            return IDICoreConstant.STATUS_NORMAL;
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getRule() {
        return rule;
    }

    public void setRule(IDICondition rule) {
        this.rule = rule;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isCheckVote() {
        return checkVote;
    }

    public void setCheckVote(boolean checkVote) {
        this.checkVote = checkVote;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public int getDeductionGradePercent() {
        return deductionGradePercent;
    }

    public void setDeductionGradePercent(int deductionGradePercent) {
        this.deductionGradePercent = deductionGradePercent;
    }

    public boolean isShowAllCheckTrue() {
        return showAllCheckTrue;
    }

    public void setShowAllCheckTrue(boolean showAllCheckTrue) {
        this.showAllCheckTrue = showAllCheckTrue;
    }

    public boolean isShowAllEntryCheckTrue() {
        return showAllEntryCheckTrue;
    }

    public void setShowAllEntryCheckTrue(boolean showAllEntryCheckTrue) {
        this.showAllEntryCheckTrue = showAllEntryCheckTrue;
    }

    public LocaleString getMulName() {
        return mulName;
    }

    public void setMulName(LocaleString mulName) {
        this.mulName = mulName;
    }

    /**
     * Delegates to the condition, which adds the field names it reads into varSet; when no rule is
     * set, varSet is left unchanged.
     */
    public void extractProperties(Set<String> varSet, String billEntityType, String[] billTypes) {
        if (this.rule != null) {
            this.rule.extractProperties(varSet, billEntityType, billTypes);
        }
    }
    /**
     * Any non-null mulName wins, even when name is also set; the plain name is returned only when
     * mulName is null.
     */
    public String achieveName(){
        return mulName != null ? mulName.getLocaleValue() : name;
    }
}

/*
 * Describes one decision rule applied to an invoice. It holds a name and display words, each with
 * a localized override, a pass flag and status, a condition, a deduction percent, a show-all flag
 * and the rule's position in the configuration. validate accepts a rule only when it is either
 * fully filled in or fully blank.
 */
package kd.data.idi.data;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;

/**
 * 发票判定条件信息
 */
public class InvoiceDecisionRule {
    private String name;
    private LocaleString localName;
    private String showWords;
    private LocaleString localShowWords;
    /**
     * Read through isPass and written through setPass, following the boolean bean naming rather
     * than the field name.
     */
    private boolean isPass;
    private String decisionStatus;
    // 判定条件
    private IDICondition condition;
    // 单据内得分系数
    private int deductionGradePercent = 0;

    //算法规则下，选了最后一个选项展示全部
    private boolean showAllCheckTrue;

    //按顺序需要，标识当前规则在配置中的位置
    private int index;

    /**
     * The localized name wins when present; otherwise the plain name is returned as is, possibly
     * null.
     */
    public String getName() {
        if(localName == null){
            return name;
        }
        return localName.toString();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null: with no LocaleString set, it wraps name (or "") under zh_CN in a new object on
     * each call, and that object is not kept.
     */
    public LocaleString getLocalName() {
        if(localName == null){
            return new LocaleString(Lang.zh_CN.toString(), name==null?"":name);
        }
        return localName;
    }

    public void setLocalName(LocaleString localName) {
        this.localName = localName;
    }

    /**
     * Follows the same rule as getName: localShowWords overrides showWords whenever it is set.
     */
    public String getShowWords() {
        if(localShowWords == null){
            return showWords;
        }
        return localShowWords.toString();
    }

    public void setShowWords(String showWords) {
        this.showWords = showWords;
    }

    /**
     * Builds a fresh zh_CN LocaleString from showWords (or "") when none is stored, so edits to
     * the returned object are discarded.
     */
    public LocaleString getLocalShowWords() {
        if(localShowWords == null){
            return new LocaleString(Lang.zh_CN.toString(), showWords==null?"":showWords);
        }
        return localShowWords;
    }

    public void setLocalShowWords(LocaleString localShowWords) {
        this.localShowWords = localShowWords;
    }

    public boolean isPass() {
        return isPass;
    }

    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getDecisionStatus() {
        return decisionStatus;
    }

    public void setDecisionStatus(String decisionStatus) {
        this.decisionStatus = decisionStatus;
    }

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    /**
     * Stays 0 unless a setter assigns a value.
     */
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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Because && binds tighter than ||, this reads as (name and showWords both non-empty and
     * condition set) OR (name and showWords both empty and condition null). For example, name "A",
     * showWords "" and a condition set fails both branches and returns false. The getters are
     * used, so localized values count.
     */
    public boolean validate() {
        return !StringUtil.isEmpty(this.getName()) && !StringUtil.isEmpty(this.getShowWords()) && this.getCondition() != null || StringUtil.isEmpty(this.getName()) && StringUtil.isEmpty(this.getShowWords()) && this.getCondition() == null;
    }
}

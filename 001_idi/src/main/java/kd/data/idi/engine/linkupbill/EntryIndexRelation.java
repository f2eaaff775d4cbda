/*
 * Holds one pairing of a source bill with a linked bill, optionally narrowed to an entry row on
 * each side and to sub-entry rows through a SubRelation. It also carries the script evaluated for
 * the pairing, the index of the rule it matched and a deduction percent. Every field is mutable
 * through setters. clone gives each copy its own SubRelation, so sub-entry indexes can change per
 * copy while the bill objects, names and script stay shared.
 */
package kd.data.idi.engine.linkupbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次规则执行的源单、目标单（分录行、子分录行）组合，在规则脚本中以 _exerelationtemp_ 访问
 */
public class EntryIndexRelation implements Cloneable {

    private DynamicObject srcBillObj;
    private String srcEntryName;
    /**
     * Defaults to -1, an index no entry row can have, until a row is set.
     */
    private int srcEntryIndex = -1;
    private DynamicObject linkBillObj;
    private String linkEntryName;
    /**
     * Defaults to -1 until a linked entry row is set.
     */
    private int linkEntryIndex = -1;
    /**
     * Null when no sub-entry rows are paired; clone copies it separately instead of sharing it.
     */
    private SubRelation subRelation;
    private String script;
    /**
     * Defaults to -1 until a rule index is written back.
     */
    private int matchRuleIndex = -1;
    private BigDecimal deductionPercent;

    public DynamicObject getSrcBillObj() {
        return srcBillObj;
    }

    public void setSrcBillObj(DynamicObject srcBillObj) {
        this.srcBillObj = srcBillObj;
    }

    public String getSrcEntryName() {
        return srcEntryName;
    }

    public void setSrcEntryName(String srcEntryName) {
        this.srcEntryName = srcEntryName;
    }

    public int getSrcEntryIndex() {
        return srcEntryIndex;
    }

    public void setSrcEntryIndex(int srcEntryIndex) {
        this.srcEntryIndex = srcEntryIndex;
    }

    public DynamicObject getLinkBillObj() {
        return linkBillObj;
    }

    public void setLinkBillObj(DynamicObject linkBillObj) {
        this.linkBillObj = linkBillObj;
    }

    public String getLinkEntryName() {
        return linkEntryName;
    }

    public void setLinkEntryName(String linkEntryName) {
        this.linkEntryName = linkEntryName;
    }

    public int getLinkEntryIndex() {
        return linkEntryIndex;
    }

    public void setLinkEntryIndex(int linkEntryIndex) {
        this.linkEntryIndex = linkEntryIndex;
    }

    public SubRelation getSubRelation() {
        return subRelation;
    }

    public void setSubRelation(SubRelation subRelation) {
        this.subRelation = subRelation;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public int getMatchRuleIndex() {
        return matchRuleIndex;
    }

    /**
     * 规则脚本命中规则时回写规则下标
     */
    public void setMatchRuleIndex(int matchRuleIndex) {
        this.matchRuleIndex = matchRuleIndex;
    }

    public BigDecimal getDeductionPercent() {
        return deductionPercent;
    }

    public void setDeductionPercent(BigDecimal deductionPercent) {
        this.deductionPercent = deductionPercent;
    }

    /**
     * 复制组合，子分录关系各自一份
     */
    @Override
    public EntryIndexRelation clone() {
        try {
            // super.clone is shallow, so the copy shares the bill objects, entry names, script and
            // deduction percent with this instance.
            EntryIndexRelation copy = (EntryIndexRelation) super.clone();
            copy.subRelation = subRelation == null ? null : subRelation.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached in practice because the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}

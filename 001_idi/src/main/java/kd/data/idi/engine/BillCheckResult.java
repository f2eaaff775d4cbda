/*
 * Mutable record pairing a source bill with a linked bill, each optionally narrowed to one entry
 * row by name and index, plus a sub-relation and a deduction percentage.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.engine.linkupbill.SubRelation;

/**
 * 单据检查结果：源单（分录行）与关联单（分录行）的一对一命中记录
 */
public class BillCheckResult {

    private DynamicObject srcObj;
    private String srcEntryName;
    /**
     * -1 is the default until an entry row index is set, so checks for a row must compare against
     * -1, not 0.
     */
    private int srcEntryIndex = -1;
    private DynamicObject linkObj;
    private String linkEntryName;
    /**
     * Same -1 default as srcEntryIndex, for the linked bill's entry row.
     */
    private int linkEntryIndex = -1;
    private SubRelation subRelation;
    /**
     * Null until set, since it has no default.
     */
    private BigDecimal deductPercent;

    public DynamicObject getSrcObj() {
        return srcObj;
    }

    public void setSrcObj(DynamicObject srcObj) {
        this.srcObj = srcObj;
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

    public DynamicObject getLinkObj() {
        return linkObj;
    }

    public void setLinkObj(DynamicObject linkObj) {
        this.linkObj = linkObj;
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

    public BigDecimal getDeductPercent() {
        return deductPercent;
    }

    public void setDeductPercent(BigDecimal deductPercent) {
        this.deductPercent = deductPercent;
    }
}

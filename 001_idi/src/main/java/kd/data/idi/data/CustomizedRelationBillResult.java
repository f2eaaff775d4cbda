/*
 * Serializable holder for the result of a customized bill-relation lookup: the bill link relations
 * found, and the number of entries the condition's source had originally.
 */
package kd.data.idi.data;

import java.io.Serializable;
import java.util.List;

import kd.data.idi.engine.BillLinkRelation;

public class CustomizedRelationBillResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized forms compatible for as long as it is left
     * unchanged.
     */
    private static final long serialVersionUID = -1L;

    // 单据关联结果list
    private List<BillLinkRelation> billLinkRelationList;

    // 条件原来的分录数
    private int conditionSrcEntrySize;

    public List<BillLinkRelation> getBillLinkRelationList() {
        return billLinkRelationList;
    }

    public void setBillLinkRelationList(List<BillLinkRelation> billLinkRelationList) {
        this.billLinkRelationList = billLinkRelationList;
    }

    public int getConditionSrcEntrySize() {
        return conditionSrcEntrySize;
    }

    public void setConditionSrcEntrySize(int conditionSrcEntrySize) {
        this.conditionSrcEntrySize = conditionSrcEntrySize;
    }
}

// Stand-in of the Kingdee Cosmic platform: the highlight of a linked-bill rule on the source bill or on one linked bill.
package kd.bos.ext.data.idi.model;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "linkupbill", orders = "highLightType")
public class LinkUpBillHighLight extends RowBaseHighLight implements Cloneable {
    private static final long serialVersionUID = 1L;
    private String billType;
    private String billId;
    private boolean source;
    private int ruleIndex;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /** True on the bill being checked, false on a linked bill. */
    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    /** A copy whose entry highlights can be changed without touching this one. */
    @Override
    public LinkUpBillHighLight clone() {
        try {
            LinkUpBillHighLight copy = (LinkUpBillHighLight) super.clone();
            EntryHighLight[] entries = getEntryHighLight();
            if (entries != null) {
                EntryHighLight[] copies = new EntryHighLight[entries.length];
                for (int i = 0; i < entries.length; i++) {
                    copies[i] = entries[i] == null ? null : entries[i].clone();
                }
                copy.setEntryHighLight(copies);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

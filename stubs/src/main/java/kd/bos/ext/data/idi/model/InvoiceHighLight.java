// Stand-in of the Kingdee Cosmic platform: the highlight of an invoice rule (the bill fields the rule reads).
package kd.bos.ext.data.idi.model;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "invoice", orders = "highLightType")
public class InvoiceHighLight extends RowBaseHighLight {
    private static final long serialVersionUID = 1L;
    private String ruleNo;

    public String getRuleNo() {
        return ruleNo;
    }

    public void setRuleNo(String ruleNo) {
        this.ruleNo = ruleNo;
    }
}

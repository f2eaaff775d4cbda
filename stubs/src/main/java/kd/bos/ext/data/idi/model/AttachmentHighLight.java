// Stand-in of the Kingdee Cosmic platform: the highlight of an attachment check (fields of the rule and the attachment panels).
package kd.bos.ext.data.idi.model;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "attachment", orders = "highLightType")
public class AttachmentHighLight extends RowBaseHighLight {
    private static final long serialVersionUID = 1L;
    private int ruleIndex;
    private String[] attachmentPanels;

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public String[] getAttachmentPanels() {
        return attachmentPanels;
    }

    public void setAttachmentPanels(String[] attachmentPanels) {
        this.attachmentPanels = attachmentPanels;
    }
}

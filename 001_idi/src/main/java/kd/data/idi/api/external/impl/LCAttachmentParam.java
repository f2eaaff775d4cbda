/*
 * Collects what one attachment-recognition request needs: bill name and number, the per-template
 * field filter, the attachments and the template. Every field is final and set by the constructor
 * except requestNo, which stays null until setRequestNo is called.
 */
package kd.data.idi.api.external.impl;

import java.util.List;
import java.util.Map;

import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.Attachment;

/**
 * 令才科技附件识别参数
 */
public class LCAttachmentParam extends AbutmentParam {
    private static final long serialVersionUID = -6264380771981373410L;
    private final String billName;
    private final String billNo;
    //模板编码 -> 需识别的字段
    private final Map<String, List<String>> zmcFilterCondition;
    private final List<Attachment> attachmentList;
    private final AITemplate template;
    //请求批次号
    private String requestNo;

    /**
     * The map and list are kept as the same references passed in, so later changes made by the
     * caller show through the getters.
     */
    public LCAttachmentParam(String billName, String billNo, Map<String, List<String>> zmcFilterCondition,
            List<Attachment> attachmentList, AITemplate template) {
        this.billName = billName;
        this.billNo = billNo;
        this.zmcFilterCondition = zmcFilterCondition;
        this.attachmentList = attachmentList;
        this.template = template;
    }

    public String getBillName() {
        return billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public Map<String, List<String>> getZmcFilterCondition() {
        return zmcFilterCondition;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }
}

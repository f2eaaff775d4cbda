/*
 * Extends AIParam with the data needed to run recognition on one bill: its attachments, bill name
 * and number, a map from fused template id to field names, a Boolean/String lock pair and a bill
 * id. The constructor hands the first nine values to AIParam and keeps the rest here. The bill id
 * is set only through its setter.
 */
package kd.data.idi.engine.attachment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.util.Pair;

public class AIRecognizerParam extends AIParam {
    public AIRecognizerParam(
            CheckMethodEnum checkMethod,
            Long validTemplateId,
            String validTemplateNumber,
            Long customTemplateId,
            String customTemplateNumber,
            Long recognizerId,
            String recognizerNumber,
            Long lcTemplateId,
            String entityNumber,
            List<Attachment> attachmentList,
            String billName,
            String billNo,
            Map<Long, Set<String>> lcTemplateFieldMap,
            Pair<Boolean, String> lockMessage) {

        // Arguments go in AIParam's own constructor order; several neighbours share a type, so a
        // reordering would compile without error.
        super(checkMethod, validTemplateId, validTemplateNumber, customTemplateId, customTemplateNumber, recognizerId,
                recognizerNumber, lcTemplateId, entityNumber);
        this.attachmentList = attachmentList;
        this.billName = billName;
        this.billNo = billNo;
        this.lcTemplateFieldMap = lcTemplateFieldMap;
        this.lockMessage = lockMessage;
    }
    
    /**
     * 附件信息
     */
    private List<Attachment> attachmentList;

    private String billName;
    private String billNo;

    /**
     * 融合模板id->字段组
     */
    private Map<Long, Set<String>> lcTemplateFieldMap;

    /**
     * Package-private, unlike the other fields, so classes in this package can read or replace it
     * directly without the accessors.
     */
    Pair<Boolean, String> lockMessage;

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Map<Long, Set<String>> getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }

    /**
     * Returns the pair exactly as given to the constructor or setter, possibly null.
     */
    public Pair<Boolean, String> getLockMessage() {
        return lockMessage;
    }

    public void setLockMessage(Pair<Boolean, String> lockMessage) {
        this.lockMessage = lockMessage;
    }

    /**
     * Declared as Object and absent from the constructor, so it is null until setBillId is called
     * and callers must cast it themselves.
     */
    private Object billId;

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }
}

/*
 * Value holding one raw recognition record: request number, bill entity, bill number, data source
 * and result text. All five fields are final and set once by the constructor, with getters only;
 * nulls are kept as passed.
 */
package kd.data.idi.data.attachment;

/**
 * 附件识别请求的原始结果记录（idi_originattachrecord）
 */
public class OriginAttachRecord {

    private final String requestNo;
    private final String billEntity;
    private final String billNumber;
    private final String dataSource;
    private final String result;

    public OriginAttachRecord(String requestNo, String billEntity, String billNumber, String dataSource, String result) {
        this.requestNo = requestNo;
        this.billEntity = billEntity;
        this.billNumber = billNumber;
        this.dataSource = dataSource;
        this.result = result;
    }

    public String getRequestNo() {
        return requestNo;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getResult() {
        return result;
    }
}

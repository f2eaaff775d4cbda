/*
 * Maps each source of an attachment recognition record to the string code stored for it: "0" for
 * AI and "1" for LC.
 */
package kd.data.idi.engine.attachment;

/**
 * 附件识别记录的数据来源
 */
public enum AttachmentDataSourceEnum {
    /** 视觉识别服务 */
    AI("0"),
    /** 令才科技 */
    LC("1");

    private final String dataSource;

    AttachmentDataSourceEnum(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSource() {
        return dataSource;
    }
}

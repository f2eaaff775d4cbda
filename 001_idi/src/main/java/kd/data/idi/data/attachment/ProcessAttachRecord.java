/*
 * Value holding one recognition result keyed by template id and file MD5, with its data source and
 * result text. All fields are final and set once by the constructor; templateId is a boxed Long,
 * so it may be null.
 */
package kd.data.idi.data.attachment;

/**
 * 按识别模板与附件文件记录的识别结果（idi_processattachrecord）
 */
public class ProcessAttachRecord {

    private final Long templateId;
    private final String fileMd5;
    private final String dataSource;
    private final String result;

    public ProcessAttachRecord(Long templateId, String fileMd5, String dataSource, String result) {
        this.templateId = templateId;
        this.fileMd5 = fileMd5;
        this.dataSource = dataSource;
        this.result = result;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getResult() {
        return result;
    }
}

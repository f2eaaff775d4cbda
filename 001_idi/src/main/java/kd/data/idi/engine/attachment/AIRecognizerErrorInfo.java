/*
 * Carries one attachment whose recognition did not succeed: its file name and, when known, the
 * template involved. It also keeps the request id, error code and description inherited from
 * AIRecognizerResultBase. AttachmentTypeEnum builds it when the response code is not "0" or, for
 * TABLE, when the data is empty.
 */
package kd.data.idi.engine.attachment;

/**
 * 识别失败的附件
 */
public class AIRecognizerErrorInfo extends AIRecognizerResultBase {
    private static final long serialVersionUID = 5330935536785104093L;
    //附件名称
    private String fileName;
    //模板
    private AITemplate template;

    /**
     * Bean-style constructor; file name and template stay null until the setters are called.
     */
    public AIRecognizerErrorInfo() {
    }

    public AIRecognizerErrorInfo(String fileName) {
        this.fileName = fileName;
    }

    public AIRecognizerErrorInfo(String fileName, AITemplate template) {
        this.fileName = fileName;
        this.template = template;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }
}

package kd.data.idi.engine.attachment;

/**
 * 识别模板的类型，各类型按自己的格式解析识别服务的返回
 */
public abstract class AttachmentTypeEnum {
    /** 表格（票据）识别 */
    public static final AttachmentTypeEnum TABLE = new TableAttachmentType("TABLE", 0, "table");
    /** 通用文字识别 */
    public static final AttachmentTypeEnum GENERAL_TEXT = new GeneralTextAttachmentType("GENERAL_TEXT", 1, "general_text");

    private final String type;

    /**
     * @param name    常量名
     * @param ordinal 序号
     */
    AttachmentTypeEnum(String name, int ordinal, String type, Object unused) {
        this.type = type;
    }

    /**
     * 按模板类型取解析方式，未知类型按表格识别解析
     */
    public static AttachmentTypeEnum convertFromType(String type) {
        return GENERAL_TEXT.type.equals(type) ? GENERAL_TEXT : TABLE;
    }

    public abstract AIRecognizerResultBase parseAttachment(String data, AITemplate template, Attachment attachmentInfo);
}

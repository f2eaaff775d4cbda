/*
 * Attachment check modes, keyed by the strings "0" to "2".
 */
package kd.data.idi.data.attachment;

/**
 * 附件检查方式
 */
public enum CheckAttachmentTypeEnum {
    /** 检查附件是否存在 */
    CHECKEXISTS("0"),
    /** 检查附件内容 */
    CHECKBILLCONTENT("1"),
    /** 检查附件名称 */
    CHECKFILENAME("2");

    private final String type;

    CheckAttachmentTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Exact string match; null or any other string, such as "3" or " 1", returns null, so callers
     * must handle null.
     */
    public static CheckAttachmentTypeEnum convertFromMatchType(String type) {
        if (type != null) {
            for (CheckAttachmentTypeEnum e : CheckAttachmentTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}

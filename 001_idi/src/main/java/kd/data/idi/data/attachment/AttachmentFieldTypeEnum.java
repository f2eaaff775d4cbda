/*
 * Field data types for attachment recognition, each keyed by a lowercase string.
 */
package kd.data.idi.data.attachment;

/**
 * 附件识别字段的数据类型（与识别模板字段的类型标识一致）
 */
public enum AttachmentFieldTypeEnum {
    TEXT("text"),
    AMOUNT("amount"),
    NUM("num"),
    TIME("time"),
    SHORT_DATE("short_date"),
    LONG_DATE("long_date");

    private final String type;

    AttachmentFieldTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Exact, case-sensitive match: "short_date" gives SHORT_DATE, but "SHORT_DATE", null or an
     * unknown string gives null.
     */
    public static AttachmentFieldTypeEnum convertFromType(String type) {
        if (type != null) {
            for (AttachmentFieldTypeEnum e : AttachmentFieldTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}

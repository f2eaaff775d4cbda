/*
 * Maps each check method to the string code stored for it, "0" through "4", and maps a code back
 * to its constant through convertFromMatchType.
 */
package kd.data.idi.data.attachment;

/**
 * 校验方案
 */
public enum CheckMethodEnum {
    /** 预设智能附件校验规则 */
    PRESET("0"),
    /** 自定义校验规则 */
    CUSTOM("1"),
    /** 使用识别模板 */
    RECOGNIZER("2"),
    /** AI检查表头 */
    LC("3"),
    /** 零售商AI校验 */
    FGPTAS("4")
    ;

    private final String type;

    CheckMethodEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Does a linear scan over values(); null or an unknown code such as "9" returns null, and an
     * empty string also returns null rather than PRESET.
     */
    public static CheckMethodEnum convertFromMatchType(String type) {
        if (type != null) {
            for (CheckMethodEnum e : CheckMethodEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}

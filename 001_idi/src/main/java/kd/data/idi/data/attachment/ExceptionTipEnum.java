/*
 * Exception cases in an attachment check, each with a digit-string code and a localized
 * description. convertFromMatchType finds a case by its code, and convertDescription resolves its
 * text in the current language on each call.
 */
package kd.data.idi.data.attachment;

import kd.data.idi.data.IDIEnumLoadKDStringBridge;

/**
 * 附件检查的异常情况
 */
public enum ExceptionTipEnum {
    /** 附件不存在 */
    NOEXISTS("0", new IDIEnumLoadKDStringBridge("附件不存在", "ExceptionTipEnum_0", "data-idi-core")),
    /** 未匹配到规则 */
    NO_MATCH_RULE("1", new IDIEnumLoadKDStringBridge("不满足任何规则", "ExceptionTipEnum_1", "data-idi-core")),
    /** 启动条件不满足 */
    NO_MATCH_START("2", new IDIEnumLoadKDStringBridge("启动条件不满足", "ExceptionTipEnum_2", "data-idi-core"));

    private final String type;
    private final IDIEnumLoadKDStringBridge description;

    ExceptionTipEnum(String type, IDIEnumLoadKDStringBridge description) {
        this.type = type;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String convertDescription() {
        return description.loadKDString();
    }

    /**
     * Exact match on the code: "1" gives NO_MATCH_RULE, "2" gives NO_MATCH_START; null or an
     * unknown code gives null.
     */
    public static ExceptionTipEnum convertFromMatchType(String type) {
        if (type != null) {
            for (ExceptionTipEnum e : ExceptionTipEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}

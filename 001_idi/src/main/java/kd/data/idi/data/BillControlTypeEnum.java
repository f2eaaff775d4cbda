/*
 * Control types with string codes "0" to "2", plus a lookup from code back to constant.
 */
package kd.data.idi.data;

/**
 * 单据操作时的控制类型
 */
public enum BillControlTypeEnum {
    /** 不控制 */
    NOCONTROL("0"),
    /** 预警，确认后可继续 */
    CONFIREM("1"),
    /** 强制管控 */
    FORCE("2");

    private final String type;

    BillControlTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Linear scan of the three constants; null or an unknown code such as "3" returns null rather
     * than throwing.
     */
    public static BillControlTypeEnum convert(String type) {
        if (type != null) {
            for (BillControlTypeEnum e : BillControlTypeEnum.values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
        }
        return null;
    }
}

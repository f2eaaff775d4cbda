/*
 * Four source bill types named by entity number; convertFromSourceEntityType maps an entity number
 * back to its constant.
 */
package kd.data.idi.data;

/**
 * 支持物流信息查询的源单类型（物流信息按单据编号记录在 sm_logisticsinfo / pm_logisticsinfo）
 */
public enum SourceEntityType {
    SM_SALORDER("sm_salorder"),
    SM_DELIVERNOTICE("sm_delivernotice"),
    PM_PURORDERBILL("pm_purorderbill"),
    PM_RECEIPTNOTICE("pm_receiptnotice");

    private final String entityNumber;

    SourceEntityType(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Exact, case-sensitive match: "sm_salorder" gives SM_SALORDER, but "SM_SALORDER", null or any
     * other text gives null.
     */
    public static SourceEntityType convertFromSourceEntityType(String entityNumber) {
        if (entityNumber != null) {
            for (SourceEntityType e : SourceEntityType.values()) {
                if (entityNumber.equals(e.entityNumber)) {
                    return e;
                }
            }
        }
        return null;
    }
}

/*
 * Stateless singleton that compares a count with a limit read from the system parameters on every
 * call.
 */
package kd.data.idi.engine;

import kd.data.idi.util.SystemParamHelper;

/**
 * 单据检查数据量校验：分录行数、结果数不能超出系统参数设定的上限
 */
public class BillCountLimitValidator {

    private static final BillCountLimitValidator INSTANCE = new BillCountLimitValidator();

    private BillCountLimitValidator() {
    }

    public static BillCountLimitValidator getInstance() {
        return INSTANCE;
    }

    /**
     * @param count 数据量
     * @param paramKey 上限的系统参数
     * @return 超出上限（参数未设置或不大于0时不限制）
     */
    public boolean isOutOfCountBySystemParam(int count, String paramKey) {
        Object limit = SystemParamHelper.getParam(paramKey);
        // A missing or non-numeric parameter means no limit. With a limit of 500, a count of 500
        // passes and 501 is over; a limit of 0 or less disables the check.
        if (!(limit instanceof Number)) {
            return false;
        }
        int limitCount = ((Number) limit).intValue();
        return limitCount > 0 && count > limitCount;
    }
}

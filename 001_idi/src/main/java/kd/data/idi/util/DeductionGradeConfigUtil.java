/*
 * Decides whether a deduction item passes by matching configs on item type. The first match wins,
 * and an item with no config falls back to a built-in default.
 */
package kd.data.idi.util;

import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.data.idi.data.DeductionGradeConfig;

/**
 * 扣分项配置
 */
public class DeductionGradeConfigUtil {

    private DeductionGradeConfigUtil() {
    }

    /**
     * 查找扣分项中的配置规则，找不到取默认值
     */
    public static boolean findDeductionGradeConfigPass(List<DeductionGradeConfig> deductionGradeConfigList, DeductionGradeConfig.DeductionGradeItem item) {
        if (CollectionUtils.isNotEmpty(deductionGradeConfigList)) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                if (config.getItem().getType().equals(item.getType())) {
                    return config.isPass();
                }
            }
        }
        // The default lets only STARTCONDITION_NOTMATCH pass; every other item without a config
        // fails.
        return DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH == item;
    }
}

/*
 * Keeps a check item's deduction as a running percentage total. The total is null outside score
 * mode, so every deduct call then does nothing. Callers can add raw percentages or undo them with
 * deductNegate. They can also look up the configured percentage for a deduction item, optionally
 * scaled by a ratio, and read the total through getValue.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.util.List;

import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.SchemaContext;

/**
 * 检查项扣分：按百分比累计扣减，模板为评分模式时才计分
 */
public class DeductionGrade {

    private BigDecimal value;

    public DeductionGrade(SchemaContext context) {
        // Score mode needs a context, a schema, and an analysis mode equal to the SCORE type; in
        // any other case value starts null and stays null.
        boolean scoreMode = context != null && context.getSchema() != null
                && AnalysisMode.SCORE.getType().equals(context.getSchema().getAnalysisMode());
        value = scoreMode ? BigDecimal.ZERO : null;
    }

    public void deduct(int percent) {
        deduct(BigDecimal.valueOf(percent));
    }

    public void deduct(BigDecimal percent) {
        if (value != null && percent != null) {
            value = value.add(percent);
        }
    }

    /**
     * 撤销已扣的分
     */
    public void deductNegate(BigDecimal percent) {
        if (value != null && percent != null) {
            value = value.subtract(percent);
        }
    }

    /**
     * 按扣分项配置扣分，未配置时启动条件不满足不扣分，其余全额扣分
     */
    public void deduct(List<DeductionGradeConfig> configList, DeductionGradeConfig.DeductionGradeItem item) {
        deduct(configList, item, null);
    }

    /**
     * 按扣分项配置扣分
     * @param ratio 扣分占比（百分数），为空时按配置全额扣分
     */
    public void deduct(List<DeductionGradeConfig> configList, DeductionGradeConfig.DeductionGradeItem item, BigDecimal ratio) {
        // If no config matches, the start-condition-not-met item defaults to 0 and every other
        // item to 100; otherwise the first config whose item type matches decides.
        int percent = DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH == item ? 0 : 100;
        if (configList != null) {
            for (DeductionGradeConfig config : configList) {
                if (config.getItem() != null && config.getItem().getType().equals(item.getType())) {
                    percent = config.getPercent();
                    break;
                }
            }
        }
        deductPercent(percent, ratio);
    }

    /**
     * 按占比扣分
     * @param percent 扣分比例
     * @param ratio 占比（百分数），为空时全额
     * @return 本次扣减的分值，非评分模式为空
     */
    public BigDecimal deductPercent(int percent, BigDecimal ratio) {
        if (value == null) {
            return null;
        }
        BigDecimal deduct = BigDecimal.valueOf(percent);
        if (ratio != null) {
            // Example: percent 50 with ratio 30 gives 50 × 30 / 100 = 15.000000, rounded half-up
            // to six decimals, and that amount is added and returned.
            deduct = deduct.multiply(ratio).divide(DecisionResult.HUNDRED, 6, BigDecimal.ROUND_HALF_UP);
        }
        value = value.add(deduct);
        return deduct;
    }

    public BigDecimal getValue() {
        return value;
    }
}

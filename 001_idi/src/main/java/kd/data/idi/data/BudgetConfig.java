/*
 * Placeholder config whose extractProperties adds nothing to the field set.
 */
package kd.data.idi.data;

import java.util.Set;

/**
 * 预算查询配置。该检查项类型未启用（MatchType.BUDGET），配置中没有需要从单据取值的字段
 */
public class BudgetConfig {

    public void extractProperties(Set<String> varSet, String billType) {
        // 未引用单据字段
    }
}

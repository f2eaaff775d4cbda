/*
 * Check-item executor for the index-query type; it evaluates nothing and always returns the shared
 * not-enabled result for FASINDEX.
 */
package kd.data.idi.engine;

import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.SchemaContext;

/**
 * 指标查询检查项：该类型未启用（MatchType.FASINDEX），执行时只提示未启用
 */
public class FasindexExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        return BudgetExecutor.notEnabledResult(decision, MatchType.FASINDEX);
    }
}

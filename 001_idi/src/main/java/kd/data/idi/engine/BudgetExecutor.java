/*
 * Answers every budget check with a status none result whose text names the check and its type.
 * The static helper takes the match type as a parameter and is visible to the whole package.
 */
package kd.data.idi.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.SchemaContext;

/**
 * 预算查询检查项：该类型未启用（MatchType.BUDGET），执行时只提示未启用
 */
public class BudgetExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        return notEnabledResult(decision, MatchType.BUDGET);
    }

    /**
     * Only the decision, status and text are set; the deduction percentage and result items are
     * left unset.
     */
    static DecisionResult notEnabledResult(Decision decision, MatchType matchType) {
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setStatus("none");
        result.setShowText(String.format(ResManager.loadKDString("%1$s：%2$s类检查项未启用。", "BudgetExecutor_0", "data-idi-core"),
                decision.getName(), matchType.getName()));
        return result;
    }
}

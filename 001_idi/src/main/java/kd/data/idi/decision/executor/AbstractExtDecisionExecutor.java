/*
 * Runs a check backed by an extension. Subclasses make the call in executeDecision; execute then
 * parses the returned JSON into result items, picks one overall status and text, and scores it
 * through DeductionGrade. Call parameters come from buildServiceParams as a LinkedHashMap copy, so
 * a subclass can add entries without changing the map held by ExtDecisionInfo.
 */
package kd.data.idi.decision.executor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;
import kd.data.idi.engine.DecisionExecutor;
import kd.data.idi.engine.DeductionGrade;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 扩展检查项执行器：调用扩展实现，其返回的 JSON（一条或多条 ApiDecisionResultItem）即检查结果，有告警时全额扣分
 */
public abstract class AbstractExtDecisionExecutor implements DecisionExecutor {

    private final ExtDecisionInfo extDecisionInfo;

    protected AbstractExtDecisionExecutor(ExtDecisionInfo extDecisionInfo) {
        this.extDecisionInfo = extDecisionInfo;
    }

    /**
     * @return 检查结果 JSON
     */
    protected abstract String executeDecision(SchemaContext context, Decision decision, ExtDecisionInfo extDecisionInfo);

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        String resultJson = executeDecision(context, decision, extDecisionInfo);
        List<ApiDecisionResultItem> items = parseResult(resultJson);
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        result.setApiDecisionResultItems(items);
        DeductionGrade deductionGrade = new DeductionGrade(context);
        // A blank or missing reply yields status none with a localized message, and no deduct call
        // is made.
        if (items.isEmpty()) {
            result.setStatus("none");
            result.setShowText(String.format(ResManager.loadKDString("%s：无检查结果。", "AbstractExtDecisionExecutor_0",
                    "data-idi-core"), decision.getName()));
        } else {
            // The status starts at green, and the first item's text is the default. An item takes
            // over when the current pick is still green and the item's status is not, or when the
            // item is alarming and the pick is not. For example, [green, warnning, alarming, none]
            // ends at alarming with the third item's text, while [none, warnning] stays at none.
            String status = "green";
            String showText = items.get(0).getShowText();
            for (ApiDecisionResultItem item : items) {
                if ("green".equals(status) && !"green".equals(item.getStatus())
                        || "alarming".equals(item.getStatus()) && !"alarming".equals(status)) {
                    status = item.getStatus();
                    showText = item.getShowText();
                }
            }
            result.setStatus(status);
            result.setShowText(showText);
            // Only an overall alarming status deducts the full 100; any other status deducts 0.
            deductionGrade.deduct("alarming".equals(status) ? 100 : 0);
        }
        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    private List<ApiDecisionResultItem> parseResult(String resultJson) {
        // Null or whitespace-only replies give an empty immutable list.
        if (StringUtils.isBlank(resultJson)) {
            return Collections.emptyList();
        }
        String json = resultJson.trim();
        // A leading '[' after trimming selects list parsing; anything else is read as one object
        // and wrapped in an immutable single-element list.
        if (json.startsWith("[")) {
            return IDIJSONUtils.jsonCastToList(json, ApiDecisionResultItem.class);
        }
        return Collections.singletonList(IDIJSONUtils.cast(json, ApiDecisionResultItem.class));
    }

    /**
     * @return 扩展检查项配置的参数：参数名 -> 参数值
     */
    protected Map<String, String> buildServiceParams(ExtDecisionInfo extDecisionInfo) {
        return new LinkedHashMap<>(extDecisionInfo.getMethodParams());
    }
}

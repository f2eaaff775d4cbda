/*
 * Evaluates one decision against the bill the schema context points to. The decision's rules are
 * compiled into a single if-chain script, which is run with the bill in the context, and the
 * variables the script leaves behind are turned into a DecisionResult. buildScript and buildResult
 * share a contract: each rule's position in decision.getRules() is written as __MatchRuleIndex__,
 * and buildResult uses that number to look the rule back up, so both must see the same list order.
 * Debug runs also log the matched rule and the bill values the script read.
 */
package kd.data.idi.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;

/**
 * 执行单据自身的决策裁决
 */
public class SelfBillDecisionExecutor implements DecisionExecutor {

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        String script = buildScript(decision.getRules());
        // No rules, or only formula-less rules whose grade is negative, give an empty script, and
        // the decision then yields no result at all.
        if (StringUtils.isEmpty(script)) {
            return null;
        }
        //注入自身单据数据上下文，用以执行规则匹配。 格式如：billFormNumber_billObj。
        Map<String, Object> ctx = new HashMap<>();
        // The key must be the entity type plus _billObj so that script references of that form
        // resolve to this bill; log relies on the same suffix.
        ctx.put(context.getEntityType() + "_billObj", billObj);
        ScriptFormIdHandler.runScript(context.getEntityType(), null, ctx, script);
        //熔断标记，如果触发熔断，构造由于一票否决项，不通过的结果。
        DecisionResult decisionResult = buildResult(decision, script, ctx);
        //输出DEBUG日志
        log(context, decision, decisionResult, ctx);
        return decisionResult;
    }

    /**
     * 构造检查项包含的规则脚本。 <br>
     * eg:
     * if(param1 > 100){<br>
     * &nbsp;__MatchRuleIndex__=0;return 40;<br>
     * } <br>
     * if(param2 ...) { <br>
     * &nbsp;__MatchRuleIndex__=1;__OneVoteVeto__=“true”; return -1; <br>
     * } <br>
     * __MatchRuleIndex__=2;return 0;
     *
     * @param ruleList
     *            规则列表
     * @return 脚本
     */
    String buildScript(List<DecisionRule> ruleList) {
        if (ruleList == null) {
            return "";
        }
        StringBuilder scriptBuilder = new StringBuilder();
        //默认等级，不带公式，直接写在脚本最后面
        int defaultScore = -1;
        int defaultRuleIndex = -1;
        int ruleIndex = -1;
        // ruleIndex counts every rule, including skipped ones, so the index written into the
        // script equals the rule's position in the list.
        for (DecisionRule rule : ruleList) {
            ruleIndex++;
            String expr = buildExpr(rule.getRule());
            //兼容逻辑，防止数据脏数据，无公式单独记一下
            if (StringUtils.isEmpty(expr)) {
                // Only the first formula-less rule with a non-negative grade becomes the fallback,
                // written last so the if-chain is tried first; for rules [A, B without formula
                // grade 20, C veto] the script is if(A)…, if(C)…, then __MatchRuleIndex__=1;
                // return 20;
                if (defaultScore < 0) {
                    defaultScore = rule.getDeductionGradePercent();
                    defaultRuleIndex = ruleIndex;
                }
                continue;
            }
            String preScript = String.format("__MatchRuleIndex__=%d;", ruleIndex);
            //一票否决，设置退出执行
            if (rule.isCheckVote()) {
                preScript = preScript + "__OneVoteVeto__=\"true\";";
            }
            //嵌到ifStm脚本中，
            String ifStm = String.format("if (%s) {\n  %s return %d;\n}\n", expr, preScript, rule.getDeductionGradePercent());
            scriptBuilder.append(ifStm);
        }
        // Without a fallback, a run where no condition holds leaves __MatchRuleIndex__ unset, and
        // buildResult then reports no matched rule.
        if (defaultScore >= 0) {
            scriptBuilder.append("__MatchRuleIndex__=").append(defaultRuleIndex).append(";\n");
            scriptBuilder.append("return ").append(defaultScore).append(';');
        }
        return scriptBuilder.toString();
    }

    /**
     * Wraps a script in a loop over the _exerelation_ list from the run context and binds each
     * element to _exerelationtemp_ for the body; null or empty input is returned unchanged.
     */
    String buildScriptFor(String ifScript) {
        if (StringUtils.isEmpty(ifScript)) {
            return ifScript;
        }
        String forStr = "for(var relationIndex = 0; relationIndex < _exerelation_.size(); relationIndex++){\n"
                + "    var _exerelationtemp_ = _exerelation_.get(relationIndex);\n %s}\n";
        String script = String.format(forStr, ifScript);
        return script;
    }

    String buildRuleScriptFor(List<DecisionRule> ruleList) {
        if (CollectionUtils.isEmpty(ruleList)) {
            return "";
        }
        // For each rule, a true condition records the rule's index on the current element and is
        // followed by the literal token continuekeyword; a rule without a formula is written as if
        // (true) and so always matches.
        String ifStr = "if (%s) {\n" + "  _exerelationtemp_.setMatchRuleIndex(%d);"
                + "continuekeyword;\n" + "}\n";
        StringBuilder ifScriptBuilder = new StringBuilder();
        int ruleIndex = -1;
        for (DecisionRule rule : ruleList) {
            ruleIndex = ruleIndex + 1;
            String expr = buildExpr(rule.getRule());
            String ifStm = String.format(ifStr, StringUtils.isEmpty(expr) ? "true" : expr,
                    ruleIndex);
            ifScriptBuilder.append(ifStm);
        }
        // Appended after every if block; it sets index -1 on the element.
        ifScriptBuilder.append("\n_exerelationtemp_.setMatchRuleIndex(-1);\n");
        return ifScriptBuilder.toString();
    }

    /**
     * 逻辑表达式，取条件的脚本，表达式用于做最后的逻辑判断。
     *
     * @param condition
     *            条件
     * @return 表达式
     */
    protected String buildExpr(IDICondition condition) {
        // A rule without a condition gives an empty expression, which buildScript treats as a
        // fallback candidate.
        if (condition == null) {
            return "";
        }
        return condition.getScript();
    }

    /**
     * 构建结果，命中规则，取出规则名称
     *
     * @param decision
     *            决策
     * @param script
     *            脚本
     * @param ctx
     *            运行上下文
     * @return 结果
     */
    DecisionResult buildResult(Decision decision, String script, Map<String, Object> ctx) {
        DecisionResult rtn = new DecisionResult();
        rtn.setDecision(decision);
        rtn.setScript(script);
        //熔断标记，如果触发熔断，构造由于一票否决项，不通过的结果。
        if ("true".equalsIgnoreCase(String.valueOf(ctx.get("__OneVoteVeto__")))) {
            rtn.setOneVoteVeto(true);
        }
        Object matchRuleIndex = ctx.get("__MatchRuleIndex__");
        if (matchRuleIndex != null) {
            // The index is read back from the script context in whatever type the engine stored,
            // so it is parsed from its text; it selects a rule from the same list that buildScript
            // numbered.
            rtn.setMatchRule(Integer.parseInt(matchRuleIndex.toString()));
            //命中规则后，取命中规则设置的显示名称。
            DecisionRule decisionRule = decision.getRules().get(rtn.getMatchRule());
            rtn.setShowText(decisionRule.achieveName());
            rtn.setStatus(decisionRule.getDecisionStatus());
        }
        return rtn;
    }

    /**
     * 输出日志
     *
     * @param context
     *            上下文
     * @param decision
     *            决策
     * @param decisionResult
     *            决策结果
     * @param ctx
     *            上下文数据
     */
    void log(SchemaContext context, Decision decision, DecisionResult decisionResult,
             Map<String, Object> ctx) {
        // Skipped outside debug mode and when there was no script to run.
        if (!context.isDebug() || StringUtils.isEmpty(decisionResult.getScript())) {
            return;
        }
        try {
            StringBuilder logStr = new StringBuilder();
            logStr.append(decision.getName()).append('\n').append("match rule:")
                    .append(ctx.get("__MatchRuleIndex__")).append('\n');
            Set<String> varList = ScriptFormIdHandler.extractVariables(decisionResult.getScript(),
                    new String[] {
                            context.getEntityType() });
            logStr.append("param:\n");
            if (varList.isEmpty()) {
                logStr.append("<empty>\n");
            }
            for (String var : varList) {
                //表达式可能有乘除号等的组合
                // doubl.field1/(int.field/doubl.field2) ）
                String[] s = var.split("\\.", 2);
                if (s.length != 2 || !s[0].contains("_billObj")) {
                    continue;
                }
                Object o = ctx.get(s[0]);
                logStr.append(var).append(':');
                if (o != null) {
                    Object value = ExecutorHelper.getValueByName((DynamicObject)o, s[1], true);
                    logStr.append(value);
                } else {
                    logStr.append("null");
                }
                logStr.append('\n');
            }
            SchemaExecutorLogger.info(logStr.toString());
        } catch (Throwable e) {
            //日志输出失败不影响决策执行
        }
    }
}

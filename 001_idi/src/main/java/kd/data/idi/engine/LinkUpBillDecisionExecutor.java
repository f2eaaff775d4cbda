/*
 * Evaluates one decision rule that checks the current bill against related bills (BOTP upstream,
 * downstream, a custom relation or the bill itself) and returns a DecisionResult with status,
 * text, per-rule results, hover cards, highlights and a deduction percent. execute tests the start
 * condition row by row and loads the related bills. It then either reports whether they exist or
 * runs content checks, which pair entry rows of the same bill or expand every source and target
 * row into script-evaluated items. The deductionGrade field, recreated per execute, collects all
 * deductions. getLinkUpBills must run before checkBillContent because it sets
 * conditionSrcEntrySize.
 */
package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.data.idi.model.BaseHighLight;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.CustomizedRelationBillResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICompareType;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MulTenantBillInfo;
import kd.data.idi.data.Relation;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.BillDecisionQueryParamApi;
import kd.data.idi.decision.model.CrossTenantInfo;
import kd.data.idi.engine.customrule.DecisionRuleAnalysisDTO;
import kd.data.idi.engine.customrule.EntryRowRelation;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.engine.customrule.NoEntryRowRelation;
import kd.data.idi.engine.front.LinkUpBillFront;
import kd.data.idi.engine.functions.ArrayDiffFunc;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.engine.functions.CustomFuncInfoChain;
import kd.data.idi.engine.functions.ExactFunc;
import kd.data.idi.engine.functions.SubsetFunc;
import kd.data.idi.engine.functions.SumEntryFunc;
import kd.data.idi.engine.linkupbill.EntryIndexRelation;
import kd.data.idi.engine.linkupbill.MulEntryValidator;
import kd.data.idi.engine.linkupbill.SubRelation;
import kd.data.idi.exception.CountLimitException;
import kd.data.idi.util.BillDecisionUtil;
import kd.data.idi.util.HighLightBuilder;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.ObjectValueCompareUtil;
import kd.data.idi.util.SystemParamHelper;

import org.apache.commons.lang.ObjectUtils;

/**
 * 上游单据规则引擎
 */
public class LinkUpBillDecisionExecutor extends SelfBillDecisionExecutor {

    /**
     * Score accumulator for the current execute call. execute replaces it with a new instance
     * before anything is deducted. Every helper that deducts, or reverses a deduction through
     * deductNegate, writes into this same instance: notMatchStartCondition, batchExeRule,
     * noAnyRuleMatchDeduct and both show-all passes. Its getValue becomes the result's deduct
     * percent, so helpers must not be called outside an execute run.
     */
    private DeductionGrade deductionGrade = null;

    /**
     * Source entry row count reported by the custom-relation query in getLinkUpBills, either local
     * or cross-tenant. checkBillContent treats a nonzero value as the fixed divisor for the
     * per-row deduction share of custom relations. It also uses it to charge NO_BILL for source
     * rows that produced no relation. Only the CUSTOM branch of getLinkUpBills assigns it.
     */
    private int conditionSrcEntrySize = 0;

    /**
     * Runs one decision against the bill in the context. A missing link-up config, check type or
     * relation is logged and returns null instead of a DecisionResult. A missing self bill, or a
     * start condition that no row satisfies, returns the start-condition-not-met result. A
     * count-limit breach inside content checking is turned into the fallback result built by
     * buildDecisionResultByCountLimitException.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision.getLinkUpBillConfig() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("没有上游单据的配置信息！", "LinkUpBillDecisionExecutor_4", "data-idi-core"));
            return null;
        }
        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        if (linkUpBillConfig.getCheckType() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上游单据的检查目标项没有值！", "LinkUpBillDecisionExecutor_5", "data-idi-core"));
            return null;
        }
        if (linkUpBillConfig.getRelation() == null) {
            SchemaExecutorLogger.info(ResManager.loadKDString("上游单据的源单与目标单关系项没有值！", "LinkUpBillDecisionExecutor_6", "data-idi-core"));
            return null;
        }
        //初始化扣分等级
        deductionGrade = new DeductionGrade(context);
        // The bill under check comes from the context. Without it the decision is reported as
        // start-condition not met, which also applies that item's configured deduction to the
        // freshly created grade.
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        if (billObj == null) {
            return  notMatchStartCondition(context, decision);
        }
        //本单据主实体/分录实体
        MainEntityType srcEntityType = context.getSrcEntityType();
        //构建本单单据数据
        Map<String,Object> ctx = new HashMap<>(1);
        // The script engine resolves the current bill through the variable named
        // "<entityType>_billObj". canStart reads the bill back from ctx under the key built from
        // the bill's own type name, so both names must agree.
        ctx.put(context.getEntityType() + "_billObj", billObj);
        //本单分录序号
        String startConditionEntry = null;
        // canStart fills this with the 0-based row indexes of the start-condition entry whose rows
        // satisfied the script. It ends up empty for a header-only condition because canStart
        // clears it in that case. Later steps treat an empty list as "no row filtering".
        List<Integer> matchStartConditionEntryIndexList = new ArrayList<>(1);
        //判断启动条件
        IDICondition startCondition = decision.getStartCondition();
        // The start condition is evaluated only when it has a non-empty script. Otherwise
        // startConditionEntry stays null and no source row is filtered out.
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            // Collects the entries referenced by the condition script within the source entity.
            // More than one entry is rejected because canStart builds a single row loop over one
            // entry.
            Set<String> propSet = ScriptUtils.getEntries(srcEntityType, startCondition.getScript(), new String[]{context.getEntityType()});
            if (propSet.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("启动条件不支持跨源单的多个分录。", "LinkUpBillDecisionExecutor_12", "data-idi-core"));
            }
            DynamicObjectType dynamicObjectType = billObj.getDynamicObjectType();
            // With exactly one entry, canStart loops over that entry's rows. For example, a 5-row
            // entry where rows 1 and 3 match leaves [1, 3] in the list and continues. No matching
            // row ends the decision as not started.
            if (propSet.size() == 1) {
                //只有一个启动条件分录
                startConditionEntry = propSet.iterator().next();
                if (!canStart(decision, ctx, dynamicObjectType, matchStartConditionEntryIndexList, startConditionEntry)) {
                    return  notMatchStartCondition(context, decision);
                }
                SchemaExecutorLogger.info("idi startCondition sourceEntry : %s, match entry index : %s", startConditionEntry, IDIJSONUtils.toJsonString(matchStartConditionEntryIndexList));
            } else {
                //表达式没有启动条件分录
                if (!canStart(decision, ctx, dynamicObjectType, matchStartConditionEntryIndexList, null)) {
                    return  notMatchStartCondition(context, decision);
                }
            }
        }
        // Loads related bills according to the relation type. For a custom relation this also sets
        // conditionSrcEntrySize, which checkBillContent reads, so the call has to happen before
        // content checking.
        List<BillLinkRelation> bills = getLinkUpBills(context, decision, billObj);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        // Counts linked bills across all relations, not relation objects. For example, two
        // relations holding 3 and 0 linked bills give 3, so the "target missing" branch is
        // skipped.
        int targetBillCount = countLinkUp(bills);
        String billName;
        // For a self relation the target is the bill itself, so its display name comes from the
        // source entity type. Otherwise it comes from the configured target bill info, which
        // prefers the multi-tenant entry.
        if (linkUpBillConfig.getRelation() == Relation.SELF) {
            billName = getBillDisplayName(context);
        } else {
            billName = getTargetEntityBillInfo(decision).getBillDisplayName();
        }
        // No target bill found. An existence check is green when the config marks existence as the
        // alarm case, and otherwise alarms with a deduction of 100. A content check instead
        // applies the NO_BILL deduction item, and its pass flag decides between "empty" and
        // "alarming". Neither path runs the rule scripts.
        if (targetBillCount == 0) {
            //目标单不存在
            String formatMessage = String.format(ResManager.loadKDString("%1$s：目标单%2$s不存在", "LinkUpBillDecisionExecutor_3", "data-idi-core"), decision.getName(), billName);
            // 对符合条件单据检查（目标单不存在时要参数指定告警状态）
            if (LinkUpBillConfig.CheckType.CheckBillExists == linkUpBillConfig.getCheckType()) {
                // Configured "target missing" words replace the default message but keep the
                // decision name as a prefix.
                String words = linkUpBillConfig.achieveTargetNotExistWords();
                if (StringUtils.isNotEmpty(words)) {
                    formatMessage = String.format(ResManager.loadKDString("%1$s：%2$s", "LinkUpBillDecisionExecutor_8", "data-idi-core"), decision.getName(), words);
                }
                if (LinkUpBillConfig.CheckType.CheckBillExists == linkUpBillConfig.getCheckType() && linkUpBillConfig.isExitAlarm()) {
                    decisionResult.setStatus("green");
                } else {
                    decisionResult.setStatus("alarming");
                    //百分制规则满分情况下扣分规则匹配后默认扣减分数为100
                    deductionGrade.deduct(new BigDecimal(100));
                }
            }else {
                deductionGrade.deduct(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_BILL);
                boolean isPass = findDeductionGradeConfigPass(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_BILL);
                decisionResult.setStatus(isPass ? "empty" : "alarming");
            }

            decisionResult.setShowText(formatMessage);
            decisionResult.setDeductPercent(deductionGrade.getValue());
            decisionResult.setDecision(decision);
            return decisionResult;
        }
        // The chain starts from the combined script of all rules, and function handlers merge
        // their computed values into it. On the non-cross-entry path its dealt script is replaced
        // by the rule loop script built by buildRuleScriptFor before checkBillContent rewrites
        // entry indexes inside it.
        CustomFuncInfoChain customFuncInfoChain = new CustomFuncInfoChain(buildScript(decision.getRules()), null);
        // 对符合条件单据内容检查
        if (LinkUpBillConfig.CheckType.CheckBillContent == linkUpBillConfig.getCheckType()) {
            // For self relations, custom and EXACT functions are resolved against the source bill
            // first. As a result, isCrossEntryCheck below inspects the already processed script.
            dealCustomFuncIfSelfRelation(decision, billObj, startConditionEntry, matchStartConditionEntryIndexList, customFuncInfoChain, context);
            IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
            try {
                // The row-pair evaluation applies only to self relations whose rules reference two
                // distinct entries or sub-entries, or that carry a cross-entry rule.
                // isCrossEntryCheck throws when more than two are referenced.
                if(Relation.SELF == linkUpBillConfig.getRelation() && (isCrossEntryCheck(srcEntityType, customFuncInfoChain) || crossEntryRule!=null) ){
                    decisionResult = checkCrossEntryRuleBillContent(context, decision, startConditionEntry, matchStartConditionEntryIndexList, customFuncInfoChain,srcEntityType);
                }else {
                    customFuncInfoChain.setDealScript(buildRuleScriptFor(decision.getRules()));
                    decisionResult = checkBillContent(context, decision, bills, startConditionEntry, matchStartConditionEntryIndexList, customFuncInfoChain,srcEntityType);
                }
            } catch (CountLimitException countLimitException) {
                return buildDecisionResultByCountLimitException(decision, context, countLimitException.getMessage());
            }
        }
        else {
            // 对符合条件单据检查
            String words = linkUpBillConfig.achieveTargetExistWords();
            String formatMessage;
            if (StringUtils.isNotEmpty(words)) {
                formatMessage = String.format(ResManager.loadKDString("%s", "LinkUpBillDecisionExecutor_9", "data-idi-core"), words);
            } else {
                formatMessage = String.format(ResManager.loadKDString("目标单%s存在", "LinkUpBillDecisionExecutor_2", "data-idi-core"), billName);
            }
            decisionResult.setShowText(formatMessage);
            // 配置了存在即告警时，目标单存在则告警，否则为无风险
            if(linkUpBillConfig.isExitAlarm()) {
                decisionResult.setStatus("alarming");
                //百分制规则满分情况下扣分规则匹配后默认扣减分数为100
                deductionGrade.deduct(new BigDecimal(100));
            }else {
                decisionResult.setStatus("green");
            }
            // The check results built here only feed the hover card. Start-condition rows are
            // respected so the card lists just the eligible source rows and their linked bills.
            List<BillCheckResult> billCheckResults = new ArrayList<>();
            for (BillLinkRelation relation : bills) {
                //源单分录为启动条件分录，且不在符合启动条件的分录行当中
                if (startConditionEntry != null && startConditionEntry.equals(relation.getSrcEntryName()) && !matchStartConditionEntryIndexList.contains(relation.getSrcEntryIndex())) {
                    continue;
                }
                List<DynamicObject> linkBillObjList = relation.getLinkBillObjs();
                for (int k = 0; k < linkBillObjList.size(); k++) {
                    // When the relation records target entry rows for the k-th linked bill, one
                    // result is emitted per recorded row; otherwise a single bill-level result.
                    // For example, linked bill 0 with rows [2, 4] produces two results with link
                    // entry indexes 2 and 4. Recorded but empty row lists produce nothing.
                    if(relation.getLinkEntryName()!=null && relation.getLinkEntryIndexList()!=null && relation.getLinkEntryIndexList().size()>k) {
                        List<Integer> entryIndexList = relation.getLinkEntryIndexList().get(k);
                        for(Integer entryIndex: entryIndexList) {
                            BillCheckResult billCheckResult = new BillCheckResult();
                            billCheckResult.setSrcObj(relation.getSrcBillObj());
                            billCheckResult.setSrcEntryName(relation.getSrcEntryName());
                            billCheckResult.setSrcEntryIndex(relation.getSrcEntryIndex());
                            billCheckResult.setLinkObj(linkBillObjList.get(k));
                            billCheckResult.setLinkEntryName(relation.getLinkEntryName());
                            billCheckResult.setLinkEntryIndex(entryIndex);
                            billCheckResults.add(billCheckResult);
                        }
                    }
                    else {
                        BillCheckResult billCheckResult = new BillCheckResult();
                        billCheckResult.setSrcObj(relation.getSrcBillObj());
                        billCheckResult.setSrcEntryName(relation.getSrcEntryName());
                        billCheckResult.setSrcEntryIndex(relation.getSrcEntryIndex());
                        billCheckResult.setLinkObj(linkBillObjList.get(k));
                        billCheckResults.add(billCheckResult);
                    }
                }
            }
            // billInfo may be null. In that case the front end is built without a target entity
            // type.
            BillInfo billInfo = getTargetEntityBillInfo(decision);
            LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, billCheckResults, customFuncInfoChain, srcEntityType, billInfo != null ? billInfo.achieveBIllEntityType() : null);
            decisionResult.setFrontEndResult(linkUpBillFront.build());
        }
        //开启去重参数且没有额外函数列时，去除重复的悬浮展示内容
        if (CollectionUtils.isNotEmpty(decisionResult.getLinkUpBillResults())) {
            for (LinkUpBillResult linkUpBillResult : decisionResult.getLinkUpBillResults()) {
                DecisionFrontEndResult frontEndResult = linkUpBillResult.getFrontEndResult();
                if(ParamFactory.getBoolean("remove_duplicates", false)){
                    if(isNotExistExtraFuncColumn(decision, frontEndResult)){
                        //去重数据
                        List<List<HoverContent>> distinctFrontHoverContentList = distinctFrontHoverContentList(frontEndResult.getHoverContent());
                        frontEndResult.setHoverContent(distinctFrontHoverContentList);
                    }
                }
            }
        } else {
            DecisionFrontEndResult frontEndResult = decisionResult.getFrontEndResult();
            if(ParamFactory.getBoolean("remove_duplicates", false)) {
                if(isNotExistExtraFuncColumn(decision, frontEndResult)){
                    List<List<HoverContent>> distinctFrontHoverContentList = distinctFrontHoverContentList(frontEndResult.getHoverContent());
                    frontEndResult.setHoverContent(distinctFrontHoverContentList);
                }
            }
        }
        // Logging receives the ctx built above, which canStart may have extended with rowSize and
        // the match list.
        log(context, decision, decisionResult, ctx);
        // Read last so that deductions made inside helpers are reflected, including those reversed
        // by the show-all passes.
        decisionResult.setDeductPercent(deductionGrade.getValue());
        return decisionResult;
    }
    /**
     * Fallback result when counts exceed system limits. It shows the limit message and takes the
     * value of a fresh DeductionGrade for the context rather than the partially deducted field.
     * The status is green in bill-control contexts and alarming otherwise.
     */
    private DecisionResult buildDecisionResultByCountLimitException(Decision decision, SchemaContext context, String showText){
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        decisionResult.setShowText(showText);
        decisionResult.setDeductPercent(new DeductionGrade(context).getValue());
        if (context.isBillControl()) {
            decisionResult.setStatus("green");
        }else {
            decisionResult.setStatus("alarming");
        }
        return decisionResult;
    }

    /**
     * True only when hover fields are configured, the front-end result has at least one non-empty
     * hover row, and that first row's column count equals the configured field count. For example,
     * 3 configured fields and a 4-column row mean an extra function column, so no deduplication
     * happens.
     */
    private boolean isNotExistExtraFuncColumn(Decision decision, DecisionFrontEndResult frontEndResult) {
        return !CollectionUtils.isEmpty(decision.getFrontEndConfig().getHoverFieldContents()) && frontEndResult != null && !CollectionUtils.isEmpty(frontEndResult.getHoverContent()) &&
                !CollectionUtils.isEmpty(frontEndResult.getHoverContent().get(0)) &&
                decision.getFrontEndConfig().getHoverFieldContents().size() == frontEndResult.getHoverContent().get(0).size();
    }

    /**
     * 去除内容完全相同的悬浮展示行
     */
    private List<List<HoverContent>> distinctFrontHoverContentList(List<List<HoverContent>> hoverContent) {
        // Keeps the first occurrence of each row and compares contents position by position with
        // null-tolerant equality, over the length of the already kept row. For example, rows
        // [A,B], [A,B], [A,C] reduce to [A,B], [A,C]. Cost grows with the square of the row count.
        List<List<HoverContent>> newHoverContentList = new ArrayList<>();
        for (List<HoverContent> hoverContents : hoverContent) {
            boolean contain = false;
            if (CollectionUtils.isNotEmpty(newHoverContentList)) {
                for (List<HoverContent> newContents : newHoverContentList) {
                    boolean eq = true;
                    for (int i = 0; i < newContents.size(); i++) {
                        if (!ObjectUtils.equals(newContents.get(i).getContent(), hoverContents.get(i).getContent())) {
                            eq = false;
                            break;
                        }
                    }
                    if (eq) {
                        contain = true;
                        break;
                    }
                }
            }
            if (!contain) {
                newHoverContentList.add(hoverContents);
            }
        }
        return newHoverContentList;
    }

    /**
     * The status is "empty" when the STARTCONDITION_NOTMATCH item is configured as pass, or is
     * absent since findDeductionGradeConfigPass defaults to true for this item. Otherwise the
     * status is alarming. The item's deduction is applied to the shared grade either way.
     */
    private DecisionResult notMatchStartCondition(SchemaContext context, Decision decision){
        SchemaExecutorLogger.info(ResManager.loadKDString("不满足启动条件！", "LinkUpBillDecisionExecutor_7", "data-idi-core"));
        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        boolean isPass = findDeductionGradeConfigPass(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setStatus(isPass ? "empty" : "alarming");
        decisionResult.setShowText(ResManager.loadKDString("启动条件不满足", "ExceptionTipEnum_2", "data-idi-core"));
        deductionGrade.deduct(linkUpBillConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
        decisionResult.setDeductPercent(deductionGrade.getValue());
        decisionResult.setDecision(decision);
        return decisionResult;
    }

    /**
     * 检查规则是否涉及多个不同的分录或子分录
     * @return 跨分录进行检查为true
     */
    private boolean isCrossEntryCheck(MainEntityType mainType, CustomFuncInfoChain customFuncInfoChain){
        // Counts the lowest-level entries, entry or sub-entry, referenced by the dealt script
        // within the main entity. Zero or one means a single-entry check, two means cross-entry,
        // and more is rejected with a business exception.
        Set<String> srcRuleEntrySet = ScriptUtils.getLeastLevelEntries(mainType, customFuncInfoChain.getDealScript(), new String[]{mainType.getName()});
        if(srcRuleEntrySet.size()>2){
            throw new KDBizException(ResManager.loadKDString("最多支持配置2个不同的分录或子分录，请修改检查规则。", "LinkUpBillDecisionExecutor_15", "data-idi-core"));
        }
        return srcRuleEntrySet.size()>1;
    }

    private String getBillDisplayName(SchemaContext context) {
        MainEntityType mainType = context.getSrcEntityType();
        if (mainType != null) {
            // Returns the localized display name of the source main entity, or null when the
            // context has no entity type.
            return mainType.getDisplayName().toString();
        }
        return null;
    }

    private int countLinkUp(List<BillLinkRelation> linkupBillObjs){
        int count = 0;
        for(BillLinkRelation relation: linkupBillObjs){
            // Sums linked bills over every relation, so a relation with an empty list adds
            // nothing.
            count += relation.getLinkBillObjs().size();
        }
        return count;
    }

    private DecisionResult checkCrossEntryRuleBillContent(SchemaContext context, Decision decision, String startConditionEntry,
                                                          List<Integer> matchStartConditionEntryIndexList, CustomFuncInfoChain customFuncInfoChain, MainEntityType mainType){
        // Evaluates self-relation rules that compare two entries of the same bill, one row pair at
        // a time. With a usable cross-entry rule whose entries appear in the rules,
        // EntryRowRelation supplies the row pairing and each pair is compared here. Otherwise
        // NoEntryRowRelation handles the pairing. Both paths then apply the show-all filters and
        // build cards and highlights.
        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>(1);
        DecisionResult decisionResult;
        // Maps a rule index to the check results it matched. It is keyed like
        // LinkUpBillResult.matchRule, and the card and highlight builders read it by that key.
        Map<Integer, List<BillCheckResult>> ruleBillMap = new HashMap<>();

        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();

        DynamicObject srcBillObj = context.getSelfBill();

        String entity = context.getEntityType();
        EntryRowRelationDTO rowRelationDTO = null;
        List<DecisionRuleAnalysisDTO> decisionRules = new ArrayList<>(0);
        // The first entry referenced by the combined rule script. The show-all-entry utility needs
        // it on both paths.
        String firstEntryNumber = ScriptUtils.getFirstEntryNumber(buildScript(decision.getRules()),mainType);
        List<DecisionRule> decisionRuleList = decision.getRules();

        // Only a cross-entry rule with at least one filter row is analysed. matchEntryNumber
        // yields one analysis per rule whose compared entries appear in that rule. The row
        // relation is built only when some rule qualifies, so an empty analysis sends control to
        // the one-to-one path.
        if(crossEntryRule!=null && crossEntryRule.getFilterCondition()!=null && !crossEntryRule.getFilterCondition().getFilterRow().isEmpty()) {
            //校验跨分录规则中的分录与检查规则是否存在关联（跨分录规则中的分录出现在了检查规则中）
            decisionRules = EntryRowRelation.matchEntryNumber(decisionRuleList, crossEntryRule, entity, mainType, customFuncInfoChain.getIntactFuncValueMap());
            if (!decisionRules.isEmpty()) {
                rowRelationDTO = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule, srcBillObj, entity,startConditionEntry, matchStartConditionEntryIndexList, linkUpBillResults, decision, context.isBillControl());
            }
        }

        // rowRelationDTO is non-null only when the analysis above produced it. A cross-entry rule
        // without a resulting relation also falls to the else branch.
        if(crossEntryRule!=null && rowRelationDTO!=null){
            // Number of compared row pairs reported by the relation. Each matching rule's
            // configured deduction is divided by it, so it must be nonzero whenever a rule
            // matches, because BigDecimal division by zero throws.
            int compareRowSize =  rowRelationDTO.getDataCount();
            // Maps a row of the flagged entry to the rows of the other entry paired with it. The
            // LinkedHashMap keeps the pairing order, which is the order in which results are
            // recorded.
            LinkedHashMap<Integer, Set<Integer>>  entryIdMap = rowRelationDTO.getEntryIdMap();
            for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                Set<Integer> value = entry.getValue();
                Integer keyIndex = entry.getKey();
                for (Integer valueIndex : value) {
                    boolean currentRowAtLeastOneRuleMatch = false;
                    // Analysed rules are tried in order, and the first one that matches wins for
                    // the row pair because of the break below. Later rules are not evaluated for
                    // that pair.
                    for (int ruleIndex=0 ;ruleIndex<decisionRules.size(); ruleIndex++){
                        DecisionRuleAnalysisDTO ruleAnalysisDTO = decisionRules.get(ruleIndex);

                        // The analysis carries the position of its configured rule in the
                        // decision, so the rule used for pass and percent comes from the full rule
                        // list.
                        DecisionRule decisionRule = decisionRuleList.get(ruleAnalysisDTO.getDecisionRuleIndex());
                        String ruleScript = ruleAnalysisDTO.getRuleScript();
                        // Function placeholders in the rule script are replaced by their computed
                        // values, so the contains and indexOf checks below search the substituted
                        // text.
                        if(!customFuncInfoChain.getIntactFuncValueMap().isEmpty()){
                            for(Map.Entry<String, Object> replaceEntry : customFuncInfoChain.getIntactFuncValueMap().entrySet()){
                                ruleScript = ruleScript.replace(replaceEntry.getKey(),replaceEntry.getValue().toString());
                            }
                        }
                        String fieldBelongEntry = ruleAnalysisDTO.getFieldBelongEntry();
                        String fieldProp = ruleAnalysisDTO.getFieldProp();
                        String valueBelongEntry = ruleAnalysisDTO.getValueBelongEntry();
                        String valueProp = ruleAnalysisDTO.getValueProp();

                        // The key index belongs to the entry named by getEntryFlag and the value
                        // index to the other entry, and each side of the rule takes the index of
                        // its own entry. For example, flag entry A and pair 2→5: a field on A
                        // reads row 2 and a field on B reads row 5.
                        int fieldBelongEntryIndex = rowRelationDTO.getEntryFlag().equals(fieldBelongEntry) ? keyIndex : valueIndex;
                        int valueBelongEntryIndex = rowRelationDTO.getEntryFlag().equals(valueBelongEntry) ? keyIndex : valueIndex;

                        boolean matchRule = false;
                        IDICompareType idiCompareType = ruleAnalysisDTO.getIdiCompareType();
                        if(idiCompareType!=null){
                            DynamicObjectCollection sourceEntryCol = null;
                            DynamicObjectCollection targetEntryCol = null;
                            //涉及单表体子分录
                            if(rowRelationDTO.isTrueSubEntry()){
                                Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = rowRelationDTO.getTrueSubEntryCollectionMap();
                                Map<String, String> subParentEntryMap = rowRelationDTO.getSubParentEntryMap();
                                //第一个属性是真子分录属性，第二个属性是表体属性
                                if (StringUtils.isNotEmpty(subParentEntryMap.get(fieldBelongEntry))) {
                                    sourceEntryCol = trueSubEntryCollectionMap.get(valueBelongEntryIndex);
                                    targetEntryCol = rowRelationDTO.getEntryCollectionMap().get(subParentEntryMap.get(fieldBelongEntry));
                                }
                                //第一个属性是表体属性，第二个属性是子分录属性
                                else if (StringUtils.isNotEmpty(subParentEntryMap.get(valueBelongEntry))) {
                                    sourceEntryCol = rowRelationDTO.getEntryCollectionMap().get(subParentEntryMap.get(valueBelongEntry));
                                    targetEntryCol = trueSubEntryCollectionMap.get(fieldBelongEntryIndex);
                                }
                            }
                            //不涉及子分录或单表体子分录
                            else {
                                sourceEntryCol = rowRelationDTO.getEntryCollectionMap().get(fieldBelongEntry);
                                targetEntryCol = rowRelationDTO.getEntryCollectionMap().get(valueBelongEntry);
                            }
                            //按分录行号取出两侧数据，根据规则中出现的先后顺序进行比较
                            if(sourceEntryCol!=null && targetEntryCol!=null && ruleScript.contains(valueBelongEntry) && ruleScript.contains(fieldBelongEntry)){
                                DynamicObject sourceObj = sourceEntryCol.get(fieldBelongEntryIndex);
                                DynamicObject targetObj = targetEntryCol.get(valueBelongEntryIndex);
                                if(sourceObj!=null && targetObj!=null) {
                                    if (ruleScript.indexOf(fieldBelongEntry) < ruleScript.indexOf(valueBelongEntry)) {
                                        matchRule = ObjectValueCompareUtil.valueCompare(sourceObj.get(fieldProp), targetObj.get(valueProp), idiCompareType);
                                    } else {
                                        matchRule = ObjectValueCompareUtil.valueCompare(targetObj.get(valueProp), sourceObj.get(fieldProp), idiCompareType);
                                    }
                                }
                            }
                            //命中规则时扣分并记录检查结果
                            if (matchRule) {
                                currentRowAtLeastOneRuleMatch = true;
                                //每分录行每检查条规则占比扣减分值
                                BigDecimal rowOfEntryPercent = BigDecimal.valueOf(decisionRule.getDeductionGradePercent(), 0).divide(BigDecimal.valueOf(compareRowSize, 0), 6, RoundingMode.HALF_UP);
                                BigDecimal percent = decisionRule.isPass() ? rowOfEntryPercent : DecisionResult.HUNDRED;
                                deductionGrade.deduct(percent);
                                //构建返回的结果对象
                                BillCheckResult billCheckResult = new BillCheckResult();
                                billCheckResult.setSrcObj(srcBillObj);
                                billCheckResult.setSrcEntryName(fieldBelongEntry);
                                billCheckResult.setSrcEntryIndex(fieldBelongEntryIndex);
                                // Source and link object are the same bill here, because only the
                                // entry names and row indexes distinguish the two sides.
                                billCheckResult.setLinkObj(srcBillObj);
                                billCheckResult.setLinkEntryName(valueBelongEntry);
                                billCheckResult.setLinkEntryIndex(valueBelongEntryIndex);
                                billCheckResult.setDeductPercent(percent);

                                // One LinkUpBillResult exists per matched rule index. Later
                                // matches reuse it and add their deduction, so the card lists the
                                // rule once with all its rows.
                                LinkUpBillResult billResult = null;
                                for (LinkUpBillResult existing : linkUpBillResults) {
                                    if (existing.getMatchRule() == ruleIndex) {
                                        billResult = existing;
                                        break;
                                    }
                                }
                                if (billResult == null) {
                                    billResult = new LinkUpBillResult();
                                    billResult.setMatchRule(ruleIndex);
                                    billResult.setPass(decisionRule.isPass());
                                    billResult.setShowText(decisionRule.achieveName());
                                    billResult.setStatus(decisionRule.getDecisionStatus());
                                    linkUpBillResults.add(billResult);//构造检查规则的结果
                                }
                                billResult.addDeductPercent(percent);
                                ruleBillMap.computeIfAbsent(ruleIndex, k -> new ArrayList<>()).add(billCheckResult);
                                break;//当前行命中一条规则后不再校验其他规则
                            }
                        }
                    }
                    // Checked after every row pair so that a limit breach stops the nested loops
                    // early. The thrown CountLimitException reaches execute.
                    isOutOfCount(linkUpBillResults, ruleBillMap, decision.getName());
                    //当前行未命中任何规则时按配置扣分
                    if (!currentRowAtLeastOneRuleMatch ) {
                        noAnyRuleMatchDeduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), compareRowSize);
                    }
                }
            }
            //显示所有满足检查规则的结果
            if (decision.needShowAllCheckTrue()) {
                processShowAllCheckTrue(linkUpBillResults, decision.getRules());
            }

            //处理前端卡片展示
            if(decision.needShowAllEntryCheckTrue()) {
                // The shared utility receives the row relation and the grade so it can filter
                // results per entry row and reverse deductions.
                BillDecisionUtil.processShowAllEntryCheckTrue(rowRelationDTO, linkUpBillResults, ruleBillMap, decision.getRules(), firstEntryNumber, deductionGrade);
            }

            //处理高亮与卡片
            HighLightBuilder highLightBuilder = new HighLightBuilder();
            List<BaseHighLight> highLightList = new ArrayList<>(5);
            // Cards are built only for non-pass results. Highlights need a non-negative rule index
            // and context.isNeedHighLight. Source and target are both the main entity because this
            // is a self relation, and the last flag marks the row-pair mode.
            for (LinkUpBillResult billResult : linkUpBillResults) {
                int matchRule = billResult.getMatchRule();
                List<BillCheckResult> billCheckResultList = ruleBillMap.get(matchRule);
                if (!billResult.isPass()) {
                    LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, billCheckResultList, customFuncInfoChain, mainType, mainType);
                    linkUpBillFront.setRelationDTO(rowRelationDTO);
                    billResult.setFrontEndResult(linkUpBillFront.build());
                }
                if (matchRule > -1) {
                    DecisionRule decisionRule = decision.getRules().get(matchRule);
                    if (context.isNeedHighLight()) {
                        highLightBuilder.buildLinkUpBillDecisionHighLight(
                                matchRule
                                , decisionRule.getRule().getScript()
                                , mainType.getName()
                                , null
                                , mainType
                                , null
                                , billCheckResultList
                                , false
                                , highLightList
                                , customFuncInfoChain.getFuncValueMap()
                                , true);
                    }
                }
            }
            // A new result object carries the rule results and highlights. Its status is set below
            // only when no rule result remains.
            decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            decisionResult.setOneVoteVeto(false);
            decisionResult.setLinkUpBillResults(linkUpBillResults);
            if(CollectionUtils.isNotEmpty(highLightList)){
                decisionResult.setHighLightList(highLightList);
            }
        } else {
            //没有跨分录行关系时的处理
            DynamicObject billObj = ExecutorHelper.getSelfBill(context);
            // Reloads the self bill and relations because this method receives neither. For a self
            // relation getLinkUpBills returns the bill linked to itself.
            List<BillLinkRelation> bills = getLinkUpBills(context, decision, billObj);
            //跨分录校验不存在但与检查规则存在交集，按一一对应
            EntryRowRelationDTO relationDTO = NoEntryRowRelation.checkExecute(context, decision, bills, startConditionEntry, matchStartConditionEntryIndexList, ruleBillMap, linkUpBillResults, deductionGrade, customFuncInfoChain.getIntactFuncValueMap());

            //显示所有满足检查规则的结果
            if (decision.needShowAllCheckTrue()) {
                processShowAllCheckTrue(linkUpBillResults, decision.getRules());
            }

            //处理前端卡片展示
            if(decision.needShowAllEntryCheckTrue()) {
                BillDecisionUtil.processShowAllEntryCheckTrue(relationDTO, linkUpBillResults, ruleBillMap, decision.getRules(), firstEntryNumber, deductionGrade);
            }

            //处理高亮与卡片
            HighLightBuilder highLightBuilder = new HighLightBuilder();
            List<BaseHighLight> highLightList = new ArrayList<>(5);
            for (LinkUpBillResult billResult : linkUpBillResults) {
                int matchRule = billResult.getMatchRule();
                List<BillCheckResult> billCheckResultList = ruleBillMap.get(matchRule);
                if (!billResult.isPass()) {
                    LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, billCheckResultList, customFuncInfoChain, mainType, mainType);
                    linkUpBillFront.setRelationDTO(relationDTO);
                    billResult.setFrontEndResult(linkUpBillFront.build());
                }
                if (matchRule > -1) {
                    DecisionRule decisionRule = decision.getRules().get(matchRule);
                    if (context.isNeedHighLight()) {
                        highLightBuilder.buildLinkUpBillDecisionHighLight(
                                matchRule
                                , decisionRule.getRule().getScript()
                                , mainType.getName()
                                , null
                                , mainType
                                , null
                                , billCheckResultList
                                , false
                                , highLightList
                                , customFuncInfoChain.getFuncValueMap()
                                , true);
                    }
                }
            }
            decisionResult = new DecisionResult();
            decisionResult.setDecision(decision);
            decisionResult.setOneVoteVeto(false);
            decisionResult.setLinkUpBillResults(linkUpBillResults);
            if(CollectionUtils.isNotEmpty(highLightList)){
                decisionResult.setHighLightList(highLightList);
            }
        }
        //没有任何检查结果时状态为空
        if(CollectionUtils.isEmpty(linkUpBillResults)){
            decisionResult.setStatus("empty");
        }
        return decisionResult;
    }

    /**
     * 分录行未命中任何检查规则时，按“未命中规则”扣分项扣分
     * @param deductionGradeConfigList 扣分配置
     * @param compareDataSize 比较的行数，为0时按配置全额扣分
     */
    private void noAnyRuleMatchDeduct(List<DeductionGradeConfig> deductionGradeConfigList, int compareDataSize){
        if (deductionGradeConfigList == null) {
            return;
        }
        // Only the first NO_MATCH_RULE item is applied, because of the break. For example, a
        // configured 30 with 4 compared rows deducts 7.500000 for this row, so four unmatched rows
        // add up to the full 30. A count of zero deducts the whole configured percent.
        for (DeductionGradeConfig deductionGradeConfig : deductionGradeConfigList) {
            if (deductionGradeConfig.getItem() != DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE) {
                continue;
            }
            //行数为0时全额扣分，否则按行数比例扣分
            if(compareDataSize==0) {
                deductionGrade.deduct(deductionGradeConfig.getPercent());
            } else {
                BigDecimal noAnyRuleMatchPercent = BigDecimal.valueOf(deductionGradeConfig.getPercent(), 0).divide(BigDecimal.valueOf(compareDataSize, 0), 6, RoundingMode.HALF_UP);
                deductionGrade.deduct(noAnyRuleMatchPercent);
            }
            break;
        }
    }

    /**
     * 上游单据内容检查
     */
    private DecisionResult checkBillContent(SchemaContext context, Decision decision, List<BillLinkRelation> relations,
                                            String startConditionEntry, List<Integer> matchStartConditionEntryIndexList,
                                            CustomFuncInfoChain customFuncInfoChain, MainEntityType srcEntityType){
        // Expands every source bill, source row and sub-row, and every target bill, row and
        // sub-row into EntryIndexRelation items. Each item carries a per-bill script with index
        // placeholders and a deduction share. batchExeRule then runs them. Afterwards
        // NO_MATCH_RULE and NO_BILL deductions, show-all filters, cards and highlights are
        // applied.
        String srcEntityTypeNumber = context.getEntityType();
        // True when a non-self relation targets the same entity type as the source. The script
        // then names the target "targetisself_<type>" so it stays apart from the source variable.
        boolean targetSelf = false;

        BillInfo billInfo = getTargetEntityBillInfo(decision);

        String linkTypeNumber;
        MainEntityType linkEntityType;
        //自关联
        if (decision.getLinkUpBillConfig().getRelation() == Relation.SELF) {
            linkTypeNumber = context.getEntityType();
            linkEntityType = srcEntityType;
        } else {
            linkTypeNumber = billInfo.getEntityNumber();
            targetSelf = srcEntityTypeNumber.equalsIgnoreCase(linkTypeNumber);
            linkEntityType = billInfo.achieveBIllEntityType();
        }
        List<LinkUpBillResult> linkUpBillResults = new ArrayList<>();
        List<EntryIndexRelation> entryIndexRelationList = new ArrayList<>();

        String script = customFuncInfoChain.getDealScript();
        // Used only for entry validation and variable extraction. Execution uses the
        // function-processed script from billScriptMap instead.
        String removeCustomFuncScript = ScriptUtils.replaceCustomFuncOfScript(script);

        //校验脚本中源单、目标单涉及的分录
        String linkMainVarName = targetSelf ? "targetisself_" + linkTypeNumber : linkTypeNumber;
        String[] billTypes = { srcEntityTypeNumber, linkMainVarName};
        // srcValidator finds the single source entry, and optional sub-entry, that the script
        // references, and rejects a second source entry. linkValidator does the same on the target
        // type, adding the targetisself_ prefix when the target shares the source type.
        MulEntryValidator srcValidator =  ScriptUtils.getEntriesForValidate(srcEntityType, removeCustomFuncScript, billTypes,"");

        if (!srcValidator.validate()) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持配置源单的多个分录。", "LinkUpBillDecisionExecutor_13", "data-idi-core"));
        }
        String sourceBillEntryName =  srcValidator.getEntryName();

        MulEntryValidator linkValidator =  ScriptUtils.getEntriesForValidate(linkEntityType, removeCustomFuncScript, billTypes, targetSelf ? "targetisself_" : "");
        if (!linkValidator.validate()) {
            throw new KDBizException(ResManager.loadKDString("检查规则不支持配置目标单的多个分录。", "LinkUpBillDecisionExecutor_14", "data-idi-core"));
        }
        String linkBillEntryName = linkValidator.getEntryName();
        // A rule that reads only header fields still respects start-condition rows. The
        // start-condition entry becomes the source entry, so only matching rows are expanded.
        if (startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty() && sourceBillEntryName == null){
            sourceBillEntryName = startConditionEntry;
        }
        // True when only start-condition rows of the checked entry are evaluated. The deduction
        // share is then divided by the matched row count. For example, with 10 rows and 4
        // matching, each row's share is HUNDRED/4 = 25.
        boolean recalculateDeduct = startConditionEntry != null && !matchStartConditionEntryIndexList.isEmpty() && startConditionEntry.equals(sourceBillEntryName);

        Map<Integer, List<BillCheckResult>> ruleBillMap = new HashMap<>();

        BigDecimal percent = null;
        //自定义关系指定了源单分录条数时，按该条数计算扣分比例
        int sourceBillEntrySizeDeductGrade = conditionSrcEntrySize;
        // For a custom relation with a known source row count, the per-row share is fixed up
        // front. It is HUNDRED over the matched rows when recalculating, and otherwise over
        // conditionSrcEntrySize. For example, 8 rows give 12.500000.
        if (Relation.CUSTOM == decision.getLinkUpBillConfig().getRelation() && sourceBillEntrySizeDeductGrade != 0){
            if (recalculateDeduct){
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(matchStartConditionEntryIndexList.size(),0), 6, RoundingMode.HALF_UP);
            } else {
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(sourceBillEntrySizeDeductGrade,0), 6, RoundingMode.HALF_UP);
            }
        }

        ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
        // Script per bill after locale, EXACT and custom-function processing. The keys are the
        // source bill and each distinct target bill. collectExeRelations picks the target bill's
        // script, or the source bill's for a self relation.
        Map<DynamicObject, String> billScriptMap = new HashMap<>(10);
        // Must run before the expansion loop, because that loop rewrites and reads the scripts
        // this call stores.
        processFunction(relations, localeFieldHandler, billTypes, decision, customFuncInfoChain, script,
                billScriptMap, linkEntityType, startConditionEntry,  matchStartConditionEntryIndexList, targetSelf);
        //构造执行参数
        for(BillLinkRelation relation: relations) {
            DynamicObject srcBillObj = relation.getSrcBillObj();
            int sourceBillEntrySize = 0;
            //单个分录
            if(StringUtils.isNotEmpty(sourceBillEntryName)) {

                DynamicObjectCollection srcEntryCol = srcBillObj.getDynamicObjectCollection(sourceBillEntryName);
                //分录不存在，源单忽略
                if (!CollectionUtils.isNotEmpty(srcEntryCol)) {
                    continue;
                }
                sourceBillEntrySize = srcEntryCol.size();
                //未指定扣分行数时按源单分录行数计算
                if(sourceBillEntrySizeDeductGrade == 0 && Relation.CUSTOM != decision.getLinkUpBillConfig().getRelation()){
                    sourceBillEntrySizeDeductGrade = sourceBillEntrySize;
                }
            }
            // Each count is compared with the named system parameter. Exceeding srcentrylimitcount
            // aborts the whole decision through CountLimitException, which execute catches.
            BillCountLimitValidator limitCountValidator = BillCountLimitValidator.getInstance();
            if(limitCountValidator.isOutOfCountBySystemParam(sourceBillEntrySize,"srcentrylimitcount")){
                String showText=String.format(ResManager.loadKDString("{%s}：单据涉及的检查分录行数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_19","data-idi-core"),decision.getName());
                throw new CountLimitException(showText);
            }

            // A bill whose rule references no source entry still runs once, at index 0, as a
            // header-level check.
            int srcLoopSize = Math.max(1,sourceBillEntrySize);
            //如果整体扣分没有设置，则根据现在的数量计算一次。
            if (percent == null){
                int matchStartConditionEntryRow = recalculateDeduct ? matchStartConditionEntryIndexList.size() : srcLoopSize;
                percent = DecisionResult.HUNDRED.divide(BigDecimal.valueOf(matchStartConditionEntryRow,0),6, RoundingMode.HALF_UP);
            }
            // Rewrites source entry references in every stored script to read the row from
            // _exerelationtemp_.getSrcEntryIndex(), so one script serves every row item.
            if (sourceBillEntrySize > 0 && sourceBillEntryName != null) {
                //处理源单分录下标
                processSrcEntryIndex(billScriptMap, srcEntityTypeNumber, sourceBillEntryName, "_exerelationtemp_.getSrcEntryIndex()", targetSelf);
            }

            for (int srcIndex=0;srcIndex < srcLoopSize; srcIndex++) {
                // With recalculateDeduct set, only rows listed by the start condition become
                // items. Otherwise every row from 0 to srcLoopSize-1 does.
                if(!recalculateDeduct || matchStartConditionEntryIndexList.contains(srcIndex)) {
                    EntryIndexRelation eirTemplate = new EntryIndexRelation();
                    eirTemplate.setSrcBillObj(srcBillObj);
                    if (sourceBillEntrySize > 0 && sourceBillEntryName != null) {
                        //关联关系指定了源单分录行时，跳过其他行
                        if (sourceBillEntryName.equals(relation.getSrcEntryName()) && relation.getSrcEntryIndex() != -1 && srcIndex != relation.getSrcEntryIndex()) {
                            continue;
                        }
                        eirTemplate.setSrcEntryName(sourceBillEntryName);
                        eirTemplate.setSrcEntryIndex(srcIndex);
                    }
                    eirTemplate.setLinkEntryName(linkBillEntryName);
                    //子分录比较，需每条源单计算扣分，而不是累计算
                    BigDecimal srcSubPercent = percent;
                    // Source sub-entry: each sub-row becomes its own item, and a row with an empty
                    // sub-entry is skipped. When the relation is tied to this source entry, the
                    // row share is split across the sub-rows. For example, 25 over 4 sub-rows
                    // gives 6.250000.
                    if (sourceBillEntrySize > 0 && sourceBillEntryName != null && srcValidator.hasSubEntry()) {
                        DynamicObjectCollection srcEntryCols = (srcBillObj).getDynamicObjectCollection(sourceBillEntryName);
                        DynamicObject srcEntryObj = srcEntryCols.get(srcIndex);
                        String srcSubEntryName = srcValidator.getSubEntryName();
                        DynamicObjectCollection srcSubEntry = srcEntryObj.getDynamicObjectCollection(srcSubEntryName);
                        if (CollectionUtils.isEmpty(srcSubEntry)){
                            continue;
                        }
                        int srcSubEntrySize = srcSubEntry.size();
                        if (sourceBillEntryName.equals(relation.getSrcEntryName()) && srcSubEntrySize != 0) {
                            srcSubPercent = percent.divide(BigDecimal.valueOf(srcSubEntrySize, 0), 6, RoundingMode.HALF_UP);
                        }

                        if (limitCountValidator.isOutOfCountBySystemParam(srcSubEntrySize, "srcchildentrylimitcount")) {
                            String showText=String.format(ResManager.loadKDString("{%s}：单据涉及的检查分录行数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_19","data-idi-core"),decision.getName());
                            throw new CountLimitException(showText);
                        }

                        int srcSubLoopSize = Math.max(1,srcSubEntrySize);
                        //处理源单分录子分录下标
                        if (srcSubEntrySize > 0) {
                            // The entry index expression is passed here in regex-escaped form,
                            // matching the text that processSrcEntryIndex inserted earlier, and
                            // sub-entry references get the sub-row index from the relation item.
                            processSrcSubEntryIndex(billScriptMap, srcEntityTypeNumber, sourceBillEntryName, "_exerelationtemp_\\.getSrcEntryIndex\\(\\)", srcSubEntryName, "_exerelationtemp_.getSubRelation().getSrcSubEntryIndex()", targetSelf);
                        }

                        for (int srcSubIndex = 0; srcSubIndex < srcSubLoopSize; srcSubIndex++) {
                            // A fresh SubRelation is set on the template for each sub-row before
                            // collectExeRelations clones the template, so each item records its
                            // own sub-row.
                            SubRelation sr = new SubRelation();
                            sr.setSrcSubEntryName(srcSubEntryName);
                            sr.setSrcSubEntryIndex(srcSubEntrySize > 0 ? srcSubIndex : -1);
                            eirTemplate.setSubRelation(sr);
                            collectExeRelations(decision, relation, eirTemplate, billScriptMap, srcSubPercent,
                                    linkMainVarName, localeFieldHandler, billTypes, linkValidator,
                                    customFuncInfoChain, entryIndexRelationList);
                        }
                    }
                    else {
                        collectExeRelations(decision, relation, eirTemplate, billScriptMap, srcSubPercent,
                                linkMainVarName, localeFieldHandler, billTypes, linkValidator,
                                customFuncInfoChain, entryIndexRelationList);

                    }
                    // Checked after each source row as well as inside collectExeRelations, so the
                    // item list never grows past resultlimitcount unnoticed.
                    if(limitCountValidator.isOutOfCountBySystemParam(entryIndexRelationList.size(),"resultlimitcount")){
                        String showText=String.format(ResManager.loadKDString("%s：单据涉及的检查结果数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_20","data-idi-core"),decision.getName());
                        throw new CountLimitException(showText);
                    }
                }
            }
            if(limitCountValidator.isOutOfCountBySystemParam(entryIndexRelationList.size(),"resultlimitcount")){
                String showText=String.format(ResManager.loadKDString("%s：单据涉及的检查结果数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_20","data-idi-core"),decision.getName());
                throw new CountLimitException(showText);
            }
        }

        // Runs all collected items and records matches into linkUpBillResults and ruleBillMap.
        // Matched rules are charged through deductionGrade.deductPercent.
        boolean matchedRule= batchExeRule(linkUpBillResults, entryIndexRelationList, srcEntityTypeNumber, linkTypeNumber,decision, ruleBillMap, targetSelf);
        // An empty expansion counts as matched, because batchExeRule returns true for it.
        // NO_MATCH_RULE is therefore charged only when items were evaluated and none hit.
        if(!matchedRule){
            deductionGrade.deduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE);
        }

        //计算未关联上游单据的扣分
        if(Relation.CUSTOM == decision.getLinkUpBillConfig().getRelation() && sourceBillEntrySizeDeductGrade - relations.size() > 0 && percent != null){
            percent = percent.multiply(BigDecimal.valueOf(sourceBillEntrySizeDeductGrade - relations.size(), 0), DecisionResult.DECIMAL4);
            deductionGrade.deduct(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_BILL, percent);
        }

        //显示所有满足检查规则的结果
        if (decision.needShowAllCheckTrue()) {
            processShowAllCheckTrue(linkUpBillResults, decision.getRules());
        }

        //处理显示所有分录满足检查规则的结果
        if(decision.needShowAllEntryCheckTrue()) {
            processShowAllEntryCheckTrue(linkUpBillResults, ruleBillMap,decision.getRules());
        }
        // For other relations, function values are narrowed to target bills that appear in some
        // result, so cards do not show values of unmatched targets.
        if (Relation.SELF != decision.getLinkUpBillConfig().getRelation()) {
            deleteExcessiveFunctionValue(customFuncInfoChain, ruleBillMap);
        }
        EntryRowRelationDTO relationDTO = null;
        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
        //提取脚本中引用的源单属性
        Set<String> vars = ScriptFormIdHandler.extractVariables(removeCustomFuncScript, new String[]{srcEntityTypeNumber});
        String typePrefix = srcEntityTypeNumber + "_billObj.";
        Set<String> varSet = new HashSet<>(3);
        for (String varName : vars) {
            if (varName.startsWith(typePrefix)) {
                varSet.add(varName.substring(typePrefix.length()));
            }
        }

        //自关联且脚本只有函数、没有直接引用源单属性
        boolean onlyFunc = !customFuncInfoChain.getFuncValueMap().isEmpty() && Relation.SELF == decision.getLinkUpBillConfig().getRelation() && CollectionUtils.isEmpty(varSet);
        if(onlyFunc && crossEntryRule!=null && crossEntryRule.getFilterCondition()!=null && !crossEntryRule.getFilterCondition().getFilterRow().isEmpty()){
            relationDTO = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule, context.getSelfBill(), srcEntityTypeNumber, startConditionEntry, matchStartConditionEntryIndexList, null, decision, context.isBillControl());
        }
        //处理高亮与卡片
        HighLightBuilder highLightBuilder = new HighLightBuilder();
        List<BaseHighLight> highLightList = new ArrayList<>(5);
        // Cards are built only for non-pass results. For self relations the target type and number
        // are passed as null so that highlights stay on the source bill.
        for(LinkUpBillResult billResult: linkUpBillResults){
            int matchRule = billResult.getMatchRule();
            List<BillCheckResult> billCheckResultList = ruleBillMap.get(matchRule);
            if (!billResult.isPass()) {
                LinkUpBillFront linkUpBillFront = new LinkUpBillFront(decision, billCheckResultList, customFuncInfoChain, srcEntityType, linkEntityType);
                linkUpBillFront.setRelationDTO(relationDTO);
                linkUpBillFront.setOnlyFunc(onlyFunc);
                billResult.setFrontEndResult(linkUpBillFront.build());
            }
            if(matchRule > -1){
                DecisionRule decisionRule = decision.getRules().get(matchRule);
                if(context.isNeedHighLight()) {
                    highLightBuilder.buildLinkUpBillDecisionHighLight(
                            matchRule
                            , decisionRule.getRule().getScript()
                            , srcEntityTypeNumber
                            , decision.getLinkUpBillConfig().getRelation() == Relation.SELF ? null : linkTypeNumber
                            , srcEntityType
                            , decision.getLinkUpBillConfig().getRelation() == Relation.SELF ? null : linkEntityType
                            , billCheckResultList
                            , targetSelf
                            , highLightList
                            , customFuncInfoChain.getFuncValueMap()
                            , false);
                }
            }
        }
        //设置决策结果
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        decisionResult.setOneVoteVeto(false);
        decisionResult.setLinkUpBillResults(linkUpBillResults);
        if(CollectionUtils.isNotEmpty(highLightList)){
            decisionResult.setHighLightList(highLightList);
        }

        // When nothing matched, the text and status come from the NO_MATCH_RULE item, with pass
        // meaning "empty". When something matched but every result was filtered out, the status is
        // also "empty".
        if(!matchedRule){
            decisionResult.setShowText(ResManager.loadKDString("未命中任何一个检查规则。", "LinkUpBillDecisionExecutor_18", "data-idi-core"));
            boolean isPass = findDeductionGradeConfigPass(decision.getLinkUpBillConfig().getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE);
            decisionResult.setStatus(isPass ? "empty" : "alarming");
        }
        else if(CollectionUtils.isEmpty(linkUpBillResults)){
            decisionResult.setStatus("empty");
        }
        return decisionResult;
    }

    /**
     * 函数值中只保留命中结果涉及的目标单
     * @param customFuncInfoChain
     * @param ruleBillMap
     */
    private void deleteExcessiveFunctionValue(CustomFuncInfoChain customFuncInfoChain, Map<Integer, List<BillCheckResult>> ruleBillMap) {
        // Only map-valued function values are narrowed: for each, the entries keyed by a target
        // bill that appears as link object in some recorded result are kept. Other values stay
        // untouched. With no recorded results nothing is changed.
        if(ruleBillMap.isEmpty() || customFuncInfoChain.getFuncValueMap() == null || customFuncInfoChain.getFuncValueMap().isEmpty()){
            return;
        }
        Set<DynamicObject> linkObjSet = new HashSet<>(10);
        for (List<BillCheckResult> valueList : ruleBillMap.values()) {
            for (BillCheckResult billCheckResult : valueList) {
                linkObjSet.add(billCheckResult.getLinkObj());
            }
        }
        Map<String, Object> funcValueMap = customFuncInfoChain.getFuncValueMap();
        Set<Map.Entry<String, Object>> funcValueEntrySet = funcValueMap.entrySet();
        for(Map.Entry<String, Object> stringObjectEntry : funcValueEntrySet){
            String key = stringObjectEntry.getKey();
            Object funcValue = stringObjectEntry.getValue();
            if(funcValue instanceof Map){
                Map<Object, Object> targetFuncValueMap = (Map<Object, Object>) funcValue;
                Map<Object, Object> newTargetFuncValueMap = new HashMap<>(targetFuncValueMap.size());
                targetFuncValueMap.forEach((linkObj,value) -> {
                    if(linkObjSet.contains(linkObj)) {
                        newTargetFuncValueMap.put(linkObj, value);
                    }
                });
                funcValueMap.put(key, newTargetFuncValueMap);
            }
        }
    }

    private void processSrcSubEntryIndex(Map<DynamicObject, String> billScriptMap,
                                                      String entityTypeNumber,
                                                      String entryName, String indexStr,
                                                      String subEntryName, String subIndexStr, boolean targetSelf){
        // Applies ScriptUtils.setSubEntryIndexSingle to every stored script, so the source
        // sub-entry references read the sub-row index from the current relation item.
        Set<Map.Entry<DynamicObject, String>> billScriptEntrySet = billScriptMap.entrySet();
        for(Map.Entry<DynamicObject, String> dynamicObjectStringEntry :billScriptEntrySet){
            DynamicObject bill = dynamicObjectStringEntry.getKey();
            String script = dynamicObjectStringEntry.getValue();
            String subEntryScript = ScriptUtils.setSubEntryIndexSingle(script, entityTypeNumber, entryName, indexStr, subEntryName, subIndexStr, targetSelf);
            billScriptMap.put(bill, subEntryScript);
        }
    }

    private void processSrcEntryIndex(Map<DynamicObject, String> billScriptMap,
                                                      String entityTypeNumber,
                                                      String entryName, String indexStr, boolean targetSelf){
        // Applies ScriptUtils.setEntryIndexSingle to every stored script, so source entry
        // references read the row index supplied by the relation item instead of a fixed row.
        Set<Map.Entry<DynamicObject, String>> billScriptEntrySet = billScriptMap.entrySet();
        for(Map.Entry<DynamicObject, String> dynamicObjectStringEntry :billScriptEntrySet){
            DynamicObject bill = dynamicObjectStringEntry.getKey();
            String script = dynamicObjectStringEntry.getValue();
            String entryScript = ScriptUtils.setEntryIndexSingle(script, entityTypeNumber, entryName, indexStr, targetSelf);
            billScriptMap.put(bill, entryScript);
        }
    }

    private void processFunction(List<BillLinkRelation> relations,
                                 ScriptLocaleFieldHandler localeFieldHandler,
                                 String[] billTypes,
                                 Decision decision,
                                 CustomFuncInfoChain customFuncInfoChain,
                                 String script,
                                 Map<DynamicObject, String> billScriptMap,
                                 MainEntityType targetEntityType,
                                 String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, boolean targetSelf){
        // Builds the per-bill scripts. Locale fields are resolved first against the source bill,
        // then against the target bill type unless targetSelf is set. EXACT functions follow, over
        // all targets, then custom functions per target bill. The source bill used is the one from
        // the last relation.
        Set<DynamicObject> linkBillObjSet = new HashSet<>(10);
        DynamicObject srcBillObj = null;
        for(BillLinkRelation relation: relations) {
            srcBillObj = relation.getSrcBillObj();
            //非自关联时收集目标单
            if (Relation.SELF != decision.getLinkUpBillConfig().getRelation()) {
                List<DynamicObject> linkBillObjs = relation.getLinkBillObjs();
                if (CollectionUtils.isNotEmpty(linkBillObjs)) {
                    for (DynamicObject linkBillObj : linkBillObjs) {
                        linkBillObjSet.add(linkBillObj);
                    }
                }
            }
        }
        String firstHandleLocaleField = script;
        if(srcBillObj != null){
            firstHandleLocaleField = localeFieldHandler.processLocaleField(script, billTypes, srcBillObj);
        }
        String secondHandleLocaleField = firstHandleLocaleField;
        List<DynamicObject> linkBillObjList = null;
        if(CollectionUtils.isNotEmpty(linkBillObjSet)) {
            linkBillObjList = new ArrayList<>(linkBillObjSet.size());
            linkBillObjList.addAll(linkBillObjSet);
            // Locale processing of target fields uses the type of the first collected target bill.
            DynamicObjectType linkBillType = linkBillObjList.get(0).getDynamicObjectType();
            //目标单不是源单自身时，再按目标单类型处理多语言字段
            if(srcBillObj == null || !targetSelf){
                secondHandleLocaleField = localeFieldHandler.processLocaleField(firstHandleLocaleField, billTypes, linkBillType);
            }
        }

        //处理EXACT函数
        CustomFuncInfoChain currentChain = new CustomFuncInfoChain(secondHandleLocaleField, null);
        // EXACT functions are evaluated once over the whole target list. Their values are merged
        // into the caller's chain so cards and highlights can display them.
        ExactFunc.dealFunc(currentChain, srcBillObj, linkBillObjList,  startConditionEntry, matchStartConditionEntryIndexList, null, targetEntityType);
        customFuncInfoChain.merge(currentChain);
        String thirdHandleExactFunc = currentChain.getDealScript();

        // The source bill first receives the post-EXACT script. With targets present, each target
        // gets its own custom-function result. Otherwise the source entry is overwritten with its
        // custom-function result.
        billScriptMap.put(srcBillObj, thirdHandleExactFunc);
        //处理自定义函数
        if(CollectionUtils.isNotEmpty(linkBillObjSet)){
            for(DynamicObject linkBillObj: linkBillObjList){
                String linkLocaleScript = getCurrentLoopScriptAfterDealCustomFunc(customFuncInfoChain, srcBillObj, linkBillObj, thirdHandleExactFunc, targetEntityType, startConditionEntry, matchStartConditionEntryIndexList);
                billScriptMap.put(linkBillObj, linkLocaleScript);
            }
        } else if(srcBillObj != null){
            String srcLocaleScript = getCurrentLoopScriptAfterDealCustomFunc(customFuncInfoChain, srcBillObj, null, thirdHandleExactFunc, targetEntityType, startConditionEntry, matchStartConditionEntryIndexList);
            billScriptMap.put(srcBillObj, srcLocaleScript);
        }
    }



    private boolean batchExeRule(List<LinkUpBillResult> linkUpBillResults, List<EntryIndexRelation> entryIndexRelationList, String srcEntityTypeNumber, String linkTypeNumber,
                                 Decision decision, Map<Integer, List<BillCheckResult>> ruleBillMap, boolean targetSelf) {

        // Items are grouped by script so that each distinct script runs once with its whole group
        // placed in ctx under "_exerelation_". Afterwards each item's getMatchRuleIndex is read,
        // and a negative index means no rule matched. An empty list returns true.
        if(CollectionUtils.isEmpty(entryIndexRelationList)){
            return true;
        }
        Map<String, List<EntryIndexRelation>> entryIndexRelationMap = entryIndexRelationList.stream().collect(Collectors.groupingBy(eir-> eir.getScript(), Collectors.toList()));

        if (entryIndexRelationMap.isEmpty()) {
            return true;
        }

        // Exceeding resultlimitcount in the number of distinct scripts is only logged here. The
        // hard limits are enforced elsewhere.
        int resultLimitCount = (int)SystemParamHelper.getParam("resultlimitcount");
        if(entryIndexRelationMap.size() > resultLimitCount){
            SchemaExecutorLogger.info("classify RESULT_LIMIT_COUNT "+resultLimitCount);
        }
        boolean matchRule= false;
        entryIndexRelationMap.forEach((script,exeParamList) ->{
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("_exerelation_", exeParamList);
            ctx.put(srcEntityTypeNumber+"_billObj",exeParamList.get(0).getSrcBillObj());
            // The target variable is bound unless source and target share the same type without
            // the targetisself_ naming, which is the self-relation case.
            boolean hasLink = (srcEntityTypeNumber.equals(linkTypeNumber) && targetSelf) || !srcEntityTypeNumber.equals(linkTypeNumber);
            String linkMainVarName = targetSelf ? "targetisself_" + linkTypeNumber : linkTypeNumber;
            if(hasLink){
                // ctx holds the first item's bills. For groups larger than one, the prepended
                // assignments rebind both variables from each looped item, so the script sees the
                // bills of the row being evaluated.
                ctx.put(linkMainVarName+"_billObj",exeParamList.get(0).getLinkBillObj());
            }
            String forScript;
            if(exeParamList.size() > 1) {
                String srcEntityParam= srcEntityTypeNumber + "_billObj = _exerelationtemp_.getSrcBillObj();\n";
                String linkEntityParam="";
                if(hasLink){
                    linkEntityParam = linkMainVarName + "_billObj = _exerelationtemp_.getLinkBillObj();\n";
                }
                String runScript = srcEntityParam + linkEntityParam + script;
                forScript = buildScriptFor(runScript);

            } else {
                forScript = buildScriptFor(script);
            }
            //将占位关键字替换为continue语句
            forScript = forScript.replaceAll("continuekeyword;", "continue;");
            ScriptFormIdHandler.runScript(srcEntityTypeNumber, linkTypeNumber, ctx, forScript);
        });

        for(EntryIndexRelation entryIndexRelation : entryIndexRelationList){
            int matchRuleIndex = entryIndexRelation.getMatchRuleIndex();
            if(matchRuleIndex > -1){
                //命中规则即扣分
                matchRule = true;
                BillCheckResult billCheckResult = new BillCheckResult();
                billCheckResult.setSrcObj(entryIndexRelation.getSrcBillObj());
                billCheckResult.setSrcEntryName(entryIndexRelation.getSrcEntryName());
                billCheckResult.setSrcEntryIndex(entryIndexRelation.getSrcEntryIndex());
                //目标单可能不存在
                DynamicObject linkObj = entryIndexRelation.getLinkBillObj();
                // Items without a target bill produce a source-only check result.
                if(linkObj != null) {
                    billCheckResult.setLinkObj(linkObj);
                    billCheckResult.setLinkEntryName(entryIndexRelation.getLinkEntryName());
                    billCheckResult.setLinkEntryIndex(entryIndexRelation.getLinkEntryIndex());
                }
                SubRelation sr = entryIndexRelation.getSubRelation();
                billCheckResult.setSubRelation(sr == null ? null : sr);

                // One LinkUpBillResult exists per matched rule index. Pass flag, name and status
                // come from the rule on first creation, and later matches add to its deduction.
                LinkUpBillResult billResult = null;
                for (LinkUpBillResult existing : linkUpBillResults) {
                    if (existing.getMatchRule() == matchRuleIndex) {
                        billResult = existing;
                        break;
                    }
                }
                DecisionRule decisionRule = decision.getRules().get(matchRuleIndex);
                if (billResult == null) {
                    billResult = new LinkUpBillResult();
                    billResult.setMatchRule(matchRuleIndex);
                    billResult.setPass(decisionRule.isPass());
                    billResult.setShowText(decisionRule.achieveName());
                    billResult.setStatus(decisionRule.getDecisionStatus());
                    linkUpBillResults.add(billResult);//构造检查规则的结果
                }
                // The rule's configured percent is combined with the item's share, for example 25
                // for one of four source rows. The same value is added to the rule result and
                // stored on the check result so show-all passes can reverse it.
                BigDecimal deductPercent = deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), entryIndexRelation.getDeductionPercent());
                billResult.addDeductPercent(deductPercent);
                billCheckResult.setDeductPercent(deductPercent);

                ruleBillMap.computeIfAbsent(matchRuleIndex, k -> new ArrayList<>()).add(billCheckResult);
                // Checked after every match so an oversized result set stops evaluation as soon as
                // it crosses resultlimitcount.
                isOutOfCount(linkUpBillResults, ruleBillMap, decision.getName());
            }
        }

        return matchRule;
    }

    private void collectExeRelations(Decision decision, BillLinkRelation relation, EntryIndexRelation eir,
                                       Map<DynamicObject, String> billScriptMap, BigDecimal srcSubPercent,
                                       String linkMainVarName, ScriptLocaleFieldHandler localeFieldHandler,
                                       String[] billTypes, MulEntryValidator linkValidator, CustomFuncInfoChain customFuncInfoChain,
                                       List<EntryIndexRelation> exeRelationList){
        // Self relation: a single item per source position, carrying the source bill's script.
        // Otherwise each target bill, target row and target sub-row becomes an item. The share is
        // divided by the target count, then by the pinned target rows, then by the sub-rows. For
        // example, 25 over 2 targets gives 12.5, and over 5 pinned rows 2.5.
        DynamicObject srcBillObj = relation.getSrcBillObj();
        BillCountLimitValidator limitCountValidator = BillCountLimitValidator.getInstance();
        //自关联时直接按源单执行
        if (Relation.SELF == decision.getLinkUpBillConfig().getRelation()) {
            EntryIndexRelation srcParam = eir.clone();
            srcParam.setScript(billScriptMap.get(srcBillObj));
            srcParam.setDeductionPercent(srcSubPercent);
            exeRelationList.add(srcParam);
        }
        //不是自关联
        else {
            //按目标单数量分摊扣分比例
            int linkBillIndex = -1;
            String linkBillEntryName = eir.getLinkEntryName();
            List<DynamicObject> linkBillObjList = relation.getLinkBillObjs();
            // The division uses the relation's linked-bill count, so every relation reaching this
            // point is expected to have at least one target bill.
            BigDecimal targetBillPercent = srcSubPercent.divide(BigDecimal.valueOf(linkBillObjList.size(), 0), 6, RoundingMode.HALF_UP);
            for (DynamicObject linkObj : linkBillObjList) {
                //处理目标单分录
                linkBillIndex++;
                int linkEntrySize = 0;
                if(linkBillEntryName!=null) {
                    DynamicObjectCollection linkEntryCol = linkObj.getDynamicObjectCollection(linkBillEntryName); //分录集合
                    // A target without the referenced entry is skipped. linkBillIndex is already
                    // incremented, so it stays aligned with the relation's per-bill row lists.
                    if (linkEntryCol == null  || linkEntryCol.isEmpty()) {
                        continue;
                    }
                    linkEntrySize = linkEntryCol.size();
                }

                String srcExecuteScript = billScriptMap.get(linkObj);
                String linkExeScript = srcExecuteScript;
                // Rewrites target entry references to read the row index from
                // _exerelationtemp_.getLinkEntryIndex().
                if (linkEntrySize > 0 && linkBillEntryName != null) {
                    //处理目标单分录下标
                    linkExeScript = ScriptUtils.setEntryIndexSingle(srcExecuteScript, linkMainVarName,
                            linkBillEntryName, "_exerelationtemp_.getLinkEntryIndex()", false);
                }
                int linkLoopSize = Math.max(1, linkEntrySize);
                BigDecimal targetEntryPercent = targetBillPercent;
                boolean passLimitCount = false;
                // When the relation pins rows for this target, the loop runs over the pinned list
                // instead of all rows, and the limit check uses the pinned count.
                if(linkBillEntryName != null && linkBillEntryName.equals(relation.getLinkEntryName())) {
                    if(relation.getLinkEntryIndexList() != null && linkBillIndex < relation.getLinkEntryIndexList().size()) {
                        List<Integer> linkEntryIndexes = relation.getLinkEntryIndexList().get(linkBillIndex);
                        if (CollectionUtils.isNotEmpty(linkEntryIndexes)) {
                            if (limitCountValidator.isOutOfCountBySystemParam(linkEntryIndexes.size(), "tarentrylimitcount")) {
                                String showText=String.format(ResManager.loadKDString("{%s}：单据涉及的检查分录行数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_19","data-idi-core"),decision.getName());
                                throw new CountLimitException(showText);
                            }
                            passLimitCount = true;
                            linkLoopSize = Math.max(1,linkEntryIndexes.size());
                        }
                    }
                }
                // Without pinned rows, the limit applies to the target's full entry row count.
                if(!passLimitCount && limitCountValidator.isOutOfCountBySystemParam(linkEntrySize, "tarentrylimitcount")){
                    String showText=String.format(ResManager.loadKDString("{%s}：单据涉及的检查分录行数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_19","data-idi-core"),decision.getName());
                    throw new CountLimitException(showText);
                }
                for (int linkLoopIndex = 0; linkLoopIndex < linkLoopSize; linkLoopIndex++) {
                    int linkIndex = linkLoopIndex;
                    // Maps the loop position to the pinned row index and divides the share by the
                    // pinned count. Positions beyond the list, or targets with no list, are
                    // skipped.
                    if (linkEntrySize > 0 && linkBillEntryName != null && linkBillEntryName.equals(relation.getLinkEntryName())) {
                        if(relation.getLinkEntryIndexList() == null || linkBillIndex >= relation.getLinkEntryIndexList().size()){
                            continue;
                        }
                        List<Integer> linkEntryIndexes = relation.getLinkEntryIndexList().get(linkBillIndex);
                        if(!CollectionUtils.isNotEmpty(linkEntryIndexes) || linkLoopIndex >= linkEntryIndexes.size()) {
                            continue;
                        }
                        linkIndex = linkEntryIndexes.get(linkLoopIndex);
                        targetEntryPercent = targetBillPercent.divide(BigDecimal.valueOf(linkEntryIndexes.size(), 0), 6, RoundingMode.HALF_UP);
                    }
                    BigDecimal linkSubPercent = targetEntryPercent;
                    String linkEntryExecuteScript = linkExeScript;
                    // Target sub-entry: a row with an empty sub-entry is skipped. Each sub-row
                    // becomes an item, and the share is split across sub-rows when the relation is
                    // tied to this entry.
                    if (linkEntrySize > 0 && linkBillEntryName != null && linkValidator.hasSubEntry()) {
                        DynamicObjectCollection linkEntryCol = linkObj.getDynamicObjectCollection(linkBillEntryName);
                        DynamicObject linkEntryObj = linkEntryCol.get(linkIndex);
                        String linkSubEntryName = linkValidator.getSubEntryName();
                        DynamicObjectCollection linkSubEntry = linkEntryObj.getDynamicObjectCollection(linkSubEntryName);
                        if (CollectionUtils.isEmpty(linkSubEntry)){
                            continue;
                        }
                        int linkSubEntrySize = linkSubEntry.size();
                        if (linkBillEntryName.equals(relation.getLinkEntryName()) && linkSubEntrySize != 0) {
                            linkSubPercent = targetEntryPercent.divide(BigDecimal.valueOf(linkSubEntrySize, 0), 6, RoundingMode.HALF_UP);
                        }
                        if (limitCountValidator.isOutOfCountBySystemParam(linkSubEntrySize, "tarchildentrylimitcount")) {
                            String showText=String.format(ResManager.loadKDString("{%s}：单据涉及的检查分录行数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_19","data-idi-core"),decision.getName());
                            throw new CountLimitException(showText);
                        }
                        int linkSubLoopSize = Math.max(1, linkSubEntrySize);
                        if (linkSubEntrySize > 0) {
                            linkExeScript = ScriptUtils.setSubEntryIndexSingle(linkEntryExecuteScript, linkMainVarName, linkBillEntryName, "_exerelationtemp_\\.getLinkEntryIndex\\(\\)", linkSubEntryName, "_exerelationtemp_.getSubRelation().getLinkSubEntryIndex()", false);
                        }
                        for (int linkSubIndex = 0; linkSubIndex < linkSubLoopSize; linkSubIndex++) {
                            EntryIndexRelation linkParam = eir.clone();
                            linkParam.setLinkBillObj(linkObj);
                            linkParam.setLinkEntryIndex(linkIndex);
                            // Any source sub-row already on the cloned template is kept, and the
                            // target sub-row is added to it.
                            SubRelation sr = linkParam.getSubRelation() == null ? new SubRelation() : linkParam.getSubRelation();
                            linkParam.setSubRelation(sr);
                            sr.setLinkSubEntryName(linkSubEntryName);
                            sr.setLinkSubEntryIndex(linkSubEntrySize > 0 ? linkSubIndex : -1);
                            linkParam.setScript(linkExeScript);
                            linkParam.setDeductionPercent(linkSubPercent);
                            exeRelationList.add(linkParam);
                            if (limitCountValidator.isOutOfCountBySystemParam(exeRelationList.size(), "resultlimitcount")) {
                                String showText=String.format(ResManager.loadKDString("%s：单据涉及的检查结果数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_20","data-idi-core"),decision.getName());
                                throw new CountLimitException(showText);
                            }
                        }
                    }
                    else {
                        // Without a target sub-entry, target sub-row fields are reset on an
                        // inherited SubRelation, leaving -1 as the "no sub-row" marker.
                        SubRelation sr=null;
                        EntryIndexRelation linkParam = eir.clone();
                        linkParam.setLinkBillObj(linkObj);
                        linkParam.setLinkEntryIndex(linkIndex);
                        if (linkParam.getSubRelation() != null) {
                            sr = linkParam.getSubRelation();
                            sr.setLinkSubEntryName(null);
                            sr.setLinkSubEntryIndex(-1);
                        }
                        linkParam.setScript(linkExeScript);
                        linkParam.setDeductionPercent(targetEntryPercent);
                        exeRelationList.add(linkParam);
                        if (limitCountValidator.isOutOfCountBySystemParam(exeRelationList.size(), "resultlimitcount")) {
                            String showText=String.format(ResManager.loadKDString("%s：单据涉及的检查结果数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_20","data-idi-core"),decision.getName());
                            throw new CountLimitException(showText);
                        }
                    }
                }
            }
        }
    }

    private String getCurrentLoopScriptAfterDealCustomFunc(CustomFuncInfoChain totalChain, DynamicObject srcBillObj,
                                                             DynamicObject linkObj, String currentLoopScript,
                                                             MainEntityType targetEntityType, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList) {
        // Custom functions for one source–target pair are processed on a private chain. Its
        // collected values are merged into the total chain, and the pair's script is returned.
        CustomFuncInfoChain currentChain = new CustomFuncInfoChain(currentLoopScript, null);
        dealCustomFuncWhenExistTarget(srcBillObj, linkObj, currentChain, targetEntityType, startConditionEntry, matchStartConditionEntryIndexList);
        totalChain.merge(currentChain);
        return currentChain.getDealScript();
    }

    private void processShowAllCheckTrue(List<LinkUpBillResult> linkUpBillResults, List<DecisionRule> ruleList) {
        // Results are grouped by the rule they matched. Only when they cover more than one
        // distinct rule are the results of rules flagged isShowAllCheckTrue dropped and their
        // deductions reversed. Results of a single rule are left as they are.
        if(CollectionUtils.isEmpty(linkUpBillResults) || CollectionUtils.isEmpty(ruleList)){
            return;
        }
        Map<DecisionRule, List<LinkUpBillResult>> map = new HashMap<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int index = linkUpBillResult.getMatchRule();
            if (index > -1) {
                DecisionRule rule = ruleList.get(index);
                List<LinkUpBillResult> list = map.computeIfAbsent(rule, k -> new ArrayList<>(linkUpBillResults.size()));
                list.add(linkUpBillResult);
            }
        }
        if (map.size() > 1) {
            map.forEach((ruleKey, dataList) -> {
                if (ruleKey.isShowAllCheckTrue()) {
                    for (LinkUpBillResult showAllResult : dataList) {
                        deductionGrade.deductNegate(showAllResult.getDeductPercent());
                    }
                    linkUpBillResults.removeAll(dataList);
                }
            });
        }
    }

    private void processShowAllEntryCheckTrue(List<LinkUpBillResult> linkUpBillResults, Map<Integer, List<BillCheckResult>> ruleBillMap, List<DecisionRule> ruleList) {
        // For rules flagged isShowAllEntryCheckTrue, results are grouped by source row and then by
        // target bill. A group is shown only when each target bill in it matched on every row of
        // its target entry. If every group fails, the rule's result is removed; otherwise
        // ruleBillMap keeps only the shown results.
        List<LinkUpBillResult> removeList = new ArrayList<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int ruleIndex = linkUpBillResult.getMatchRule();
            if (ruleIndex < 0) {
                continue;
            }
            DecisionRule decisionRule = ruleList.get(ruleIndex);
            if (!decisionRule.isShowAllEntryCheckTrue()) {
                continue;
            }
            List<BillCheckResult> billCheckResults = ruleBillMap.get(ruleIndex);
            Map<Integer, Map<DynamicObject, List<BillCheckResult>>> classifyMap = new HashMap<>(10);
            for (BillCheckResult billCheckResult : billCheckResults) {
                //检查结果没有源单分录时不按分录分组
                if (StringUtils.isEmpty(billCheckResult.getSrcEntryName())) {
                    // Grouping stops at the first result without a source entry. If that is the
                    // first result, classifyMap stays empty and the rule is left untouched.
                    break;
                }
                Integer srcEntryIndex = billCheckResult.getSrcEntryIndex();
                //按源单分录行、目标单分组
                Map<DynamicObject, List<BillCheckResult>> groupMap = classifyMap.computeIfAbsent(srcEntryIndex, key -> new HashMap<>(10));
                DynamicObject linkObj = billCheckResult.getLinkObj();
                List<BillCheckResult> linkEntryList = groupMap.computeIfAbsent(linkObj, key -> new ArrayList<>(10));
                linkEntryList.add(billCheckResult);
            }
            if (classifyMap.isEmpty()) {
                continue;
            }
            int errorGroupCount = 0;
            List<BillCheckResult> showBillCheckResults = new ArrayList<>(billCheckResults.size());
            Collection<Map<DynamicObject, List<BillCheckResult>>> groupCol = classifyMap.values();
            for (Map<DynamicObject, List<BillCheckResult>> value : groupCol) {
                boolean allCheckTrue = true;
                Set<Map.Entry<DynamicObject, List<BillCheckResult>>> entrySet = value.entrySet();
                List<BillCheckResult> entryBillCheckResults = new ArrayList<>(10);
                for (Map.Entry<DynamicObject, List<BillCheckResult>> dynamicObjectListEntry : entrySet) {
                    DynamicObject linkObj = dynamicObjectListEntry.getKey();
                    List<BillCheckResult> bcr = dynamicObjectListEntry.getValue();
                    String linkEntryName = bcr.get(0).getLinkEntryName();

                    if (StringUtils.isEmpty(linkEntryName)) {//目标单没有分录时直接展示检查结果
                        entryBillCheckResults.addAll(bcr);
                        continue;
                    }
                    if (StringUtils.isNotEmpty(linkEntryName)) {
                        DynamicObjectCollection entryCols = linkObj.getDynamicObjectCollection(linkEntryName);
                        int entrySize = entryCols.size();
                        //目标单每条分录都通过检查时，显示检查结果，否则取消扣分
                        if (entrySize == bcr.size()) {
                            entryBillCheckResults.addAll(bcr);
                            continue;
                        }
                        // Only the failing bill's deductions are reversed, and the break stops
                        // checking the group's remaining bills.
                        allCheckTrue = false;
                        //一个单据有一条分录不满足，就不显示源单对应该单据的检查成功结果
                        for (BillCheckResult billCheckResult : bcr) {
                            deductionGrade.deductNegate(billCheckResult.getDeductPercent());
                        }
                        break;
                    }
                }
                if (allCheckTrue) {
                    showBillCheckResults.addAll(entryBillCheckResults);
                } else {
                    errorGroupCount++;
                }
            }
            if (errorGroupCount == classifyMap.size()) {
                removeList.add(linkUpBillResult);
            } else {
                ruleBillMap.put(ruleIndex, showBillCheckResults);
            }
        }
        linkUpBillResults.removeAll(removeList);
    }

    private void isOutOfCount(List<LinkUpBillResult> results, Map<Integer, List<BillCheckResult>> ruleBillMap, String decisionName){
        // Compares the larger of two counts with resultlimitcount: non-pass rule results and all
        // recorded check results. For example, 2 failing rules and 600 check rows are judged on
        // 600.
        int count = 0;
        for(LinkUpBillResult billResult: results){
            if(!billResult.isPass()){
                count++;
            }
        }
        int resultCount = 0;
        for(List<BillCheckResult> list : ruleBillMap.values()){
            resultCount += list.size();
        }
        BillCountLimitValidator limitCountValidator = BillCountLimitValidator.getInstance();
        if(limitCountValidator.isOutOfCountBySystemParam(Math.max(count, resultCount),"resultlimitcount")){
            String showText=String.format(ResManager.loadKDString("%s：单据涉及的检查结果数已超出系统支持的范围，请人工检查。","LinkUpBillDecisionExecutor_20","data-idi-core"),decisionName);
            throw new CountLimitException(showText);
        }
    }


    /**
     * 获取匹配的单据
     */
    private List<BillLinkRelation> getLinkUpBills(SchemaContext context, Decision decision, DynamicObject billObj) {
        // BOTP and LINKDOWN load across tenants when the configured target belongs to another
        // tenant. Otherwise they load local links by bill id, with a cross-tenant lookup as
        // fallback when none are found. CUSTOM uses CustomizedRelationBillChecker, with the same
        // fallback. Any other relation returns the bill linked to itself.
        List<BillLinkRelation> bills = new ArrayList<>();
        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
        BillInfo matchBill = getTargetEntityBillInfo(decision);

        boolean isOtherTenant = isOtherTenant(decision);

        if (Relation.BOTP == linkUpBillConfig.getRelation()) {
            String targetEntity = matchBill.getEntityNumber();
            if(isOtherTenant){
                crossTenantGetBill(targetEntity, billObj, context, decision, linkUpBillConfig.getRelation(), bills);
            }else {
                Map<String, HashSet<Long>> linkUpBills = ExecutorHelper.getLinkUpBills(billObj.getLong("id"), context.getEntityType());
                HashSet<Long> matchBillIds = linkUpBills.get(targetEntity);
                if (matchBillIds != null && matchBillIds.size() > 0) {
                    BillLinkRelation relation = new BillLinkRelation();
                    relation.setSrcBillObj(billObj);
                    // The selectors limit loaded fields to those the rules and front-end config
                    // read from the target bill.
                    Set<String> selectors = getTargetBillSelectors(targetEntity, context.getEntityType(), decision);
                    List<DynamicObject> linkBills = ExecutorHelper.getBillBatch(targetEntity, matchBillIds, selectors);
                    relation.setLinkBillObjs(linkBills);
                    bills.add(relation);
                } else {
                    crossTenantGetBill(targetEntity, billObj, context, decision, linkUpBillConfig.getRelation(), bills);
                }
            }
        } else if (Relation.LINKDOWN == linkUpBillConfig.getRelation()) {
            String targetEntity = matchBill.getEntityNumber();
            if(isOtherTenant){
                crossTenantGetBill(targetEntity, billObj, context, decision, linkUpBillConfig.getRelation(), bills);
            }else {
                // Downstream links are looked up by the context's bill id, which must be a Long
                // for this cast.
                Map<String, HashSet<Long>> linkDownBills = ExecutorHelper.loadLinkDownBillIds((Long)context.getBillId(), context.getEntityType());
                HashSet<Long> matchBillIds = linkDownBills.get(targetEntity);
                if (matchBillIds != null && matchBillIds.size() > 0) {
                    BillLinkRelation relation = new BillLinkRelation();
                    relation.setSrcBillObj(billObj);
                    Set<String> selectors = getTargetBillSelectors(targetEntity, context.getEntityType(), decision);
                    List<DynamicObject> linkBills = ExecutorHelper.getBillBatch(targetEntity, matchBillIds, selectors);

                    relation.setLinkBillObjs(linkBills);
                    bills.add(relation);
                } else {
                    crossTenantGetBill(targetEntity, billObj, context, decision, linkUpBillConfig.getRelation(), bills);
                }
            }
        } else if(Relation.CUSTOM == linkUpBillConfig.getRelation()){
            if(isOtherTenant){
                CustomizedRelationBillResult result = null;
                // When getBotpInterface is on, no cross-tenant query is made and the result stays
                // null, leaving bills empty.
                if(!ParamFactory.getBotpInterface()){
                    result = ExecutorHelper.getCustomizedRelationBillByCrossTenant(billObj, (MulTenantBillInfo) matchBill, decision, linkUpBillConfig, context);
                }
                if (result!=null){
                    bills = result.getBillLinkRelationList();
                    this.conditionSrcEntrySize = result.getConditionSrcEntrySize();
                    decision.setCrossTenant(true);
                }
            }else {
                CustomizedRelationBillChecker customizedRelationBillChecker = new CustomizedRelationBillChecker(billObj, matchBill, decision, linkUpBillConfig);
                bills = customizedRelationBillChecker.queryBills();
                // The checker's conditions supply the source entry size used for the deduction
                // share in checkBillContent.
                this.conditionSrcEntrySize = customizedRelationBillChecker.getConditions().getSrc_entry_size();
                //当前租户无目标单时查询跨租户单据
                if (countLinkUp(bills) == 0 && !ParamFactory.getBotpInterface()){
                    CustomizedRelationBillResult result = ExecutorHelper.getCustomizedRelationBillByCrossTenant(billObj, matchBill, decision, linkUpBillConfig, context);
                    if (result != null) {
                        bills = result.getBillLinkRelationList();
                        this.conditionSrcEntrySize = result.getConditionSrcEntrySize();
                        decision.setCrossTenant(true);
                    }
                }
            }
        } else {
            // A self relation links the bill to itself, so countLinkUp returns 1 and the
            // target-missing branch never applies.
            BillLinkRelation relation = new BillLinkRelation();
            relation.setSrcBillObj(billObj);
            List<DynamicObject> linkBills = new ArrayList<>();
            linkBills.add(billObj);
            relation.setLinkBillObjs(linkBills);
            bills.add(relation);
        }
        return bills;
    }

    private void crossTenantGetBill(String entityNumber, DynamicObject billObj, SchemaContext context, Decision decision, Relation relation, List<BillLinkRelation> bills){
        // Skipped when getBotpInterface is on. With no matching ids it throws only when the target
        // is configured for another tenant. Otherwise it returns quietly and leaves bills
        // unchanged.
        if(!ParamFactory.getBotpInterface()){
            SchemaExecutorLogger.info("start load cross_tenant.");
            Set<String> selectors = getTargetBillSelectors(entityNumber, context.getEntityType(), decision);
            CrossTenantInfo tenantInfo = ExecutorHelper.loadBillLinkUpNodes(context.getEntityType(), billObj.getLong("id"), entityNumber, relation);
            if(tenantInfo == null || tenantInfo.getMatchBillIds() == null || tenantInfo.getMatchBillIds().isEmpty()){
                if (isOtherTenant(decision)) {
                    throw new KDBizException(ResManager.loadKDString("未找到任何一张目标单。", "LinkUpBillDecisionExecutor_21", "data-idi-core"));
                }
                return;
            }
            BillDecisionQueryParamApi param = new BillDecisionQueryParamApi(selectors, entityNumber, tenantInfo.getMatchBillIds());
            List<DynamicObject> linkBills = ExecutorHelper.loadCrossTenantLinkBills(param, tenantInfo, false);
            if (linkBills != null && !linkBills.isEmpty()){
                BillLinkRelation billLinkRelation = new BillLinkRelation();
                billLinkRelation.setSrcBillObj(billObj);
                billLinkRelation.setLinkBillObjs(linkBills);
                bills.add(billLinkRelation);
                // Marks the decision as cross-tenant only when bills were actually loaded.
                decision.setCrossTenant(true);
            }
        }
    }

    private Set<String> getTargetBillSelectors(String targetBillType, String sourceBillType, Decision decision) {
        // When target and source share a type, rule variables use the targetisself_ prefix, while
        // front-end extraction uses the plain target type. The result is a union, so properties
        // repeated across rules appear once.
        Set<String> varSet = new HashSet<>();
        List<DecisionRule> ruleList = decision.getRules();
        if (ruleList != null) {
            boolean targetIsSelf = targetBillType.equals(sourceBillType);
            String targetBillVar = targetIsSelf ? "targetisself_" + targetBillType : targetBillType;
            for (DecisionRule decisionRule : ruleList) {
                decisionRule.extractProperties(varSet, targetBillVar, new String[]{sourceBillType, targetBillVar});
            }
        }
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        if (frontEndConfig != null){
            frontEndConfig.extractProperties(varSet, targetBillType, false);
        }
        return varSet;
    }

    /**
     * 根据规则启动条件，判断是否给出规则结果。
     *
     * @param decision                        规则参数
     * @param ctx                             运行时变量
     * @param mainType                        源单数据类型
     * @param matchStartConditionEntryIndexList 匹配到启动条件的分录行下标
     * @param entryName                       启动条件所在分录，为空表示表头
     * @return 返回是否需要给出规则结果，如果返回true，需要给出规则结果。
     */
    private boolean canStart(Decision decision, Map<String, Object> ctx, DynamicObjectType mainType, List<Integer> matchStartConditionEntryIndexList, String entryName) {

        // Builds a loop script of the form "for(var i=0; i<rowSize; i++){ if(cond){
        // __matchEntryIndexList__.add(i); } }", with entry properties indexed by i. A header-only
        // condition runs once with rowSize 1, and the list is then cleared so only the boolean
        // result remains.
        if (decision.getStartCondition() != null && StringUtils.isNotEmpty(decision.getStartCondition().getScript())) {
            String entityType = mainType.getName();
            IDICondition condition = decision.getStartCondition();

            String script = condition.getScript();
            DynamicObject bizObj = (DynamicObject) ctx.get(entityType + "_billObj");
            //获取分录行数
            int sourceEntrySize =  StringUtils.isEmpty(entryName) ? 1 : bizObj.getDynamicObjectCollection(entryName).size();
            ctx.put("rowSize", sourceEntrySize);
            ctx.put("__matchEntryIndexList__", matchStartConditionEntryIndexList);
            //处理多语言字段
            ScriptLocaleFieldHandler scriptLocaleFieldHandler = new ScriptLocaleFieldHandler();
            String localeScript = scriptLocaleFieldHandler.processLocaleField(script, new String[]{entityType}, bizObj);
            String entryScript = ScriptUtils.supportEntryPropertyStringIndex(mainType, localeScript,"i");
            String ifStem = "if(%s){\n  __matchEntryIndexList__.add(i);\n}";
            String ifScript = String.format(ifStem, entryScript);
            String forStem = "for(var i=0; i<rowSize; i++){\n%s}";
            String forScript = String.format(forStem, ifScript);
            //逐行执行启动条件，记录匹配的行号
            ScriptFormIdHandler.runScript(entityType, null, ctx, forScript);
            boolean matchData =  !matchStartConditionEntryIndexList.isEmpty();
            //启动条件不在分录上时清空匹配行
            if(StringUtils.isEmpty(entryName)){
                matchStartConditionEntryIndexList.clear();
            }
            return matchData;
        }
        return true;
    }

    /**
     * 源单自关联时预先处理自定义函数和EXACT函数
     *
     * @param decision
     * @param srcObj
     * @param startConditionEntry
     * @param matchStartConditionEntryIndexList
     */
    private void dealCustomFuncIfSelfRelation(Decision decision, DynamicObject srcObj,
                                              String startConditionEntry, List<Integer> matchStartConditionEntryIndexList,
                                              CustomFuncInfoChain customFuncInfoChain, SchemaContext context) {
        // Acts only for self relations. A row relation is built when a cross-entry filter exists
        // and its entries appear in the rules. Custom functions are resolved first and EXACT
        // second, both against the source bill alone.
        String srcEntity = srcObj.getDataEntityType().getName();
        if (Relation.SELF == decision.getLinkUpBillConfig().getRelation()) {
            EntryRowRelationDTO rowRelationDto = null;
            IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
            List<DecisionRule> decisionRuleList = decision.getRules();
            String entity = context.getEntityType();
            if(crossEntryRule!=null && crossEntryRule.getFilterCondition()!=null && !crossEntryRule.getFilterCondition().getFilterRow().isEmpty()){
                //校验跨分录规则中的分录与检查规则是否存在关联（跨分录规则中的分录出现在了检查规则中）
                List<DecisionRuleAnalysisDTO> matchRelation = EntryRowRelation.matchEntryNumber(decisionRuleList, crossEntryRule, entity, EntityMetadataCache.getDataEntityType(entity), customFuncInfoChain.getIntactFuncValueMap());
                if(!matchRelation.isEmpty()){
                    rowRelationDto = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule, srcObj, srcEntity, startConditionEntry, matchStartConditionEntryIndexList, null, decision, context.isBillControl());
                }
            }
            loopDealFuncByCustomEnum(customFuncInfoChain, srcObj, null, startConditionEntry, matchStartConditionEntryIndexList, rowRelationDto, null);
            //处理EXACT函数
            ExactFunc.dealFunc(customFuncInfoChain, srcObj, null, startConditionEntry, matchStartConditionEntryIndexList, rowRelationDto, null);
        }
    }

    private void dealCustomFuncWhenExistTarget(DynamicObject srcObj, DynamicObject targetObj,
                                               CustomFuncInfoChain customFuncInfoChain,
                                               MainEntityType targetEntityType, String startConditionEntry,
                                               List<Integer> matchStartConditionEntryIndexList) {
        // Resolves custom functions for a source–target pair, without a row relation.
        loopDealFuncByCustomEnum(customFuncInfoChain, srcObj, targetObj, startConditionEntry, matchStartConditionEntryIndexList, null, targetEntityType);
    }

    /**
     * 自定义函数枚举集中处理方法
     */
    private void loopDealFuncByCustomEnum(CustomFuncInfoChain customFuncInfoChain, DynamicObject srcObj, DynamicObject targetObj, String startConditionEntry, List<Integer> matchStartConditionEntryIndexList, EntryRowRelationDTO entryRowIndexRelationDto, MainEntityType targetEntityType) {
        // Each CustomFuncEnum value is handled once, in declaration order. Only ARRAY_DIFF,
        // SUM_ENTRY and SUB_SET have handlers; other values are ignored. SUM_ENTRY alone receives
        // the row relation.
        for (CustomFuncEnum value : CustomFuncEnum.values()) {
            switch (value) {
                case ARRAY_DIFF:
                    ArrayDiffFunc.dealFunc(customFuncInfoChain, srcObj, targetObj, startConditionEntry, matchStartConditionEntryIndexList, targetEntityType);
                    break;
                case SUM_ENTRY:
                    SumEntryFunc.dealFunc(customFuncInfoChain, srcObj, targetObj, startConditionEntry, matchStartConditionEntryIndexList, entryRowIndexRelationDto, targetEntityType);
                    break;
                case SUB_SET:
                    SubsetFunc.dealFunc(customFuncInfoChain, srcObj, targetObj, startConditionEntry, matchStartConditionEntryIndexList, targetEntityType);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 查找扣分项中的配置规则，找不到取默认值
     */
    private boolean findDeductionGradeConfigPass(List<DeductionGradeConfig> deductionGradeConfigList, DeductionGradeConfig.DeductionGradeItem item) {
        // Items are matched by type, and the first match decides. Without a match, only
        // STARTCONDITION_NOTMATCH defaults to pass. For example, an unconfigured NO_BILL yields
        // false, so the status becomes alarming.
        if (CollectionUtils.isNotEmpty(deductionGradeConfigList)) {
            for (DeductionGradeConfig config : deductionGradeConfigList) {
                if (config.getItem().getType().equals(item.getType())) {
                    return config.isPass();
                }
            }
        }
        return DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH == item ? true : false;
    }

    private boolean isOtherTenant(Decision decision){
        MulTenantBillInfo mulTenantMatchBill = decision.getLinkUpBillConfig().getMulTenantMatchBill();
        // Only a multi-tenant target explicitly flagged as not the current tenant counts as
        // another tenant.
        return mulTenantMatchBill != null && !mulTenantMatchBill.isCurrentTenant();
    }

    private BillInfo getTargetEntityBillInfo(Decision decision){
        MulTenantBillInfo mulTenantMatchBill = decision.getLinkUpBillConfig().getMulTenantMatchBill();
        // The multi-tenant target takes precedence over the decision's plain match bill.
        return mulTenantMatchBill != null ? mulTenantMatchBill : decision.getMatchBill();
    }
}

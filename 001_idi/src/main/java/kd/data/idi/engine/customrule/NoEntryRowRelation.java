/*
 * Evaluates a decision's rule script over pairs of entry rows within a single bill, recording
 * which rule each row pair matched and charging deductions. checkExecute builds one script from
 * the decision rules with buildScript and finds the entries the script touches. When exactly two
 * entries are involved, it gets row-index pairs from getEntryRowRelationDTO or from
 * EntryRowRelation. For every link relation it localizes the script, substitutes function values
 * and row indexes, and hands each pair to executeRule, which runs the script and appends to the
 * shared ruleBillMap and linkUpBillResults. The per-pair share of the deduction is fixed once from
 * the pair count, and isOutOfCount is checked after each pair so processing can stop early.
 */
package kd.data.idi.engine.customrule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.BillLinkRelation;
import kd.data.idi.engine.DeductionGrade;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptLocaleFieldHandler;
import kd.data.idi.engine.ScriptUtils;

/**
 * 无关联分录规则类
 */
public class NoEntryRowRelation {

    /**
     * 源单据使用单据操作的分录行数的合理大小，当前分录行数*目标分录行数
     */
    private static final int MAX_SRC_ENTRY_SIZE = 2000;

    /**
     * Returns null without evaluating anything when the script touches fewer than two entries, so
     * callers must handle that. ruleBillMap, linkUpBillResults and deductionGrade are changed in
     * place and carry the results back.
     */
    public static EntryRowRelationDTO checkExecute(SchemaContext context,
        Decision decision, List<BillLinkRelation> relations, String startConditionEntry,
        List<Integer> matchStartConditionEntryIndexList, Map<Integer, List<BillCheckResult>> ruleBillMap,
        List<LinkUpBillResult> linkUpBillResults, DeductionGrade deductionGrade,
        Map<String, Object> funcValueMap) {
        EntryRowRelationDTO relationDTO = null;
        final String srcEntityTypeNumber = context.getEntityType();
        final MainEntityType srcEntityType =
            EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);

        // 2）获取条件规则脚本
        IDICondition crossEntryRule = decision.getLinkUpBillConfig().getCrossEntryRule();
        // 生成决策规则脚本
        String script = NoEntryRowRelation.buildScript(decision.getRules());

        // The number of entry names that ScriptUtils.getLeastLevelEntries returns for the combined
        // script decides the path: more than two throws, exactly two evaluates row pairs, and
        // fewer skips straight to returning null.
        Set<String> srcEntryNumberSet = ScriptUtils.getLeastLevelEntries(srcEntityType,
            script,
            new String[] {srcEntityTypeNumber});
        if (srcEntryNumberSet.size() > 2) {
            // Rejects the rule set with a localized business exception, so no results are recorded
            // for this decision.
            throw new KDBizException(ResManager.loadKDString("\u6700\u591a\u652f\u6301\u8de82\u4e2a\u5206\u5f55\u3001\u5b50\u5206\u5f55\uff0c\u8bf7\u4fee\u6539\u68c0\u67e5\u89c4\u5219\u3002",
                "NoEntryRowRelation_0", "data-idi-core", new Object[0]));
        }
        DynamicObject srcBillObj = context.getSelfBill();
        String entity = context.getEntityType();
        if (srcEntryNumberSet.size() == 2) {
            ArrayList<String> entryNumberList = new ArrayList<>(srcEntryNumberSet);
            // The cross-entry path is taken only when a cross-entry rule is configured and
            // function values were supplied. Otherwise the row pairs are built here from the two
            // entries, in the set's iteration order.
            if (crossEntryRule != null && !funcValueMap.isEmpty()) {
                relationDTO = EntryRowRelation.getEntryRowIndexRelation(crossEntryRule,
                    srcBillObj, entity, startConditionEntry, matchStartConditionEntryIndexList,
                    linkUpBillResults, decision, context.isBillControl());
            } else {
                // Outside bill control, the context bill is replaced by a copy loaded from the
                // database by its id and type name. This reloaded object is the one later passed
                // to executeRule.
                if (!context.isBillControl()) {
                    srcBillObj = BusinessDataServiceHelper.loadSingle(srcBillObj.get("id"),
                        srcBillObj.getDynamicObjectType().getName());
                }
                relationDTO = getEntryRowRelationDTO(entryNumberList.get(0),
                    entryNumberList.get(1),
                    srcBillObj, entity, startConditionEntry, matchStartConditionEntryIndexList);
            }

            // 按行数分摊每行的扣分比例，行数最多按MAX_SRC_ENTRY_SIZE计算
            int totalCount = relationDTO.getDataCount();
            // Clamps the divisor to 1..MAX_SRC_ENTRY_SIZE, so a count of zero cannot divide by
            // zero and a huge count cannot shrink each share without limit. For example, 0 gives
            // 1, 3 gives 3 and 5000 gives 2000.
            final int matchRulesIndexRow = Math.min(Math.max(1, totalCount), MAX_SRC_ENTRY_SIZE);
            // Each pair's share is HUNDRED divided by that count, to six decimals, rounding half
            // up. With 3 pairs every share is a third of HUNDRED, and the same value is used for
            // both matched-rule and no-match deductions.
            final BigDecimal percent = DecisionResult.HUNDRED.divide(
                BigDecimal.valueOf(matchRulesIndexRow, 0), 6, RoundingMode.HALF_UP);

            for (BillLinkRelation relation : relations) {
                // 1）处理脚本中的多语言字段
                ScriptLocaleFieldHandler localeFieldHandler = new ScriptLocaleFieldHandler();
                // Localization is done per relation against relation.getSrcBillObj(), while rule
                // execution still uses the context bill.
                String[] billTypes = {srcEntityTypeNumber};
                String srcLocaleScript = localeFieldHandler.processLocaleField(script,
                    billTypes,
                    relation.getSrcBillObj());
                // Drops every space that does not sit between two word characters, so "a = b"
                // becomes "a=b" while "return x" keeps its space. This normalizes the text before
                // the literal replacements below.
                srcLocaleScript = srcLocaleScript.replaceAll("(?<!\\w) | (?!\\w)", "");

                if (!funcValueMap.isEmpty()) {
                    // Each key is replaced as plain text by its value's toString, in the map's
                    // iteration order. A key that occurs inside an earlier replacement value is
                    // therefore replaced again.
                    for (Map.Entry<String, Object> replaceEntry : funcValueMap.entrySet()) {
                        srcLocaleScript = srcLocaleScript.replace(replaceEntry.getKey(),
                            replaceEntry.getValue().toString());
                    }
                }

                SchemaExecutorLogger.info(
                    "process localeString in srcbill. Decision Rule Script  : %s",
                    srcLocaleScript);
                Map<Integer, Set<Integer>> entryIdMap = relationDTO.getEntryIdMap();
                String entryFlag = relationDTO.getEntryFlag();
                String targetEntryFlag = relationDTO.getTargetEntryFlag();
                boolean notEntryFlag = false;
                boolean notTargetEntryFlag = false;
                // The two flags record whether the localized script still names each entry, and
                // they decide whether every pair or a reduced set is evaluated.
                if (!srcLocaleScript.contains(entryFlag)) {
                    notEntryFlag = true;
                }
                if (!srcLocaleScript.contains(targetEntryFlag)) {
                    notTargetEntryFlag = true;
                }
                // When neither entry name appears in the script, every recorded pair is run.
                if (notEntryFlag && notTargetEntryFlag) {
                    for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                        Set<Integer> value = entry.getValue();
                        Integer keyIndex = entry.getKey();
                        for (Integer valueIndex : value) {
                            // 3）替换分录行变量为对应的行号，并执行脚本
                            String srcExecuteScript = ScriptUtils.replaceEntryIndex(srcLocaleScript,
                                entryFlag, keyIndex, targetEntryFlag, valueIndex);
                            // 4）执行单据对单据检查规则
                            boolean matchedEntry = NoEntryRowRelation.executeRule(srcBillObj,
                                srcEntityTypeNumber,
                                relationDTO.getEntryFlag(), entryIdMap.size(), keyIndex,
                                relationDTO.getTargetEntryFlag(),
                                value.size(), valueIndex, srcExecuteScript, percent, ruleBillMap,
                                linkUpBillResults,
                                decision, deductionGrade);
                            // executeRule returns false when the script set no rule index. That
                            // happens when no conditional rule held and buildScript added no
                            // default rule, and the pair then takes the NO_MATCH_RULE deduction at
                            // the same share.
                            if (!matchedEntry) {
                                deductionGrade.deduct(
                                    decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                                    DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE,
                                    percent);
                            }
                            // 5）判断符合的单据是否已超过100条，超过不再处理
                            if (NoEntryRowRelation.isOutOfCount(linkUpBillResults, ruleBillMap)) {
                                // Stops at once, skipping the remaining pairs and relations; the
                                // DTO built so far is still returned.
                                return relationDTO;
                            }
                        }
                    }
                } else {
                    // These sets fill only for an entry the script does not name: once a key row
                    // (or value row) has been used, later pairs sharing it are skipped. For
                    // example, with pairs (0,0),(0,1),(1,0) and only the first entry unnamed, just
                    // (0,0) and (1,0) run. If both names are present, the sets stay empty and
                    // every pair runs.
                    Set<Integer> keyIndexSet = new HashSet<>(10);
                    Set<Integer> valueIndexSet = new HashSet<>(10);
                    for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                        Set<Integer> value = entry.getValue();
                        Integer keyIndex = entry.getKey();
                        for (Integer valueIndex : value) {
                            if (keyIndexSet.contains(keyIndex) || valueIndexSet.contains(
                                valueIndex)) {
                                continue;
                            }
                            if (notEntryFlag) {
                                keyIndexSet.add(keyIndex);
                            }
                            if (notTargetEntryFlag) {
                                valueIndexSet.add(valueIndex);
                            }

                            // 3）替换分录行变量为对应的行号，并执行脚本
                            String srcExecuteScript = ScriptUtils.replaceEntryIndex(srcLocaleScript,
                                entryFlag, keyIndex, targetEntryFlag, valueIndex);
                            // 4）执行单据对单据检查规则
                            boolean matchedEntry = NoEntryRowRelation.executeRule(srcBillObj,
                                srcEntityTypeNumber,
                                relationDTO.getEntryFlag(), entryIdMap.size(), keyIndex,
                                relationDTO.getTargetEntryFlag(),
                                value.size(), valueIndex, srcExecuteScript, percent, ruleBillMap,
                                linkUpBillResults,
                                decision, deductionGrade);
                            if (!matchedEntry) {
                                deductionGrade.deduct(
                                    decision.getLinkUpBillConfig().getDeductionGradeConfigList(),
                                    DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE,
                                    percent);
                            }
                            // 5）判断符合的单据是否已超过100条，超过不再处理
                            if (NoEntryRowRelation.isOutOfCount(linkUpBillResults, ruleBillMap)) {
                                return relationDTO;
                            }
                        }
                    }
                }
            }
        }
        // Reached with null when fewer than two entries were found, or after all relations and
        // pairs were processed.
        return relationDTO;
    }

    /**
     * 不通过的结果或匹配的单据是否超过100条
     *
     * @return true：是
     */
    public static boolean isOutOfCount(List<LinkUpBillResult> results,
        Map<Integer, List<BillCheckResult>> ruleBillMap) {
        // Counts results whose rule is not a passing rule. executeRule reuses one result per rule
        // index, so this counts failing rules that matched rather than matched rows.
        int count = 0;
        for (LinkUpBillResult billResult : results) {
            if (!billResult.isPass()) {
                count++;
            }
        }
        int resultCount = 0;
        for (List<BillCheckResult> list : ruleBillMap.values()) {
            resultCount += list.size();
        }

        // Both limits are strict, so a hundred of either is still allowed and the
        // hundred-and-first stops processing.
        return count > 100 || resultCount > 100;
    }

    /**
     * 执行单据与单据对应行数据的检查规则
     *
     * @param exeScript    当前行对应的行号的执行脚本
     * @param percent      当前每条上游单据充许的扣分
     * @param ruleBillMap  检查成功规则对应的单据集合数据
     * @param decision     检查规则集合
     * @return true表示检查成功
     */
    public static boolean executeRule(
        DynamicObject srcBill, String srcEntityTypeNumber,
        String srcEntryName, int srcEntrySize, int srcIndex,
        String secondEntryName, int secondEntrySize, int secondIndex,
        String exeScript, BigDecimal percent,
        Map<Integer, List<BillCheckResult>> ruleBillMap,
        List<LinkUpBillResult> linkUpBillResults,
        Decision decision, DeductionGrade deductionGrade) {

        // The script sees the bill under the key "<entity type number>_billObj" and reports back
        // through this same map.
        Map<String, Object> ctx = new HashMap<>();
        SchemaExecutorLogger.info("Decision Rule Script : %s", exeScript);
        ctx.put(srcEntityTypeNumber + "_billObj", srcBill);

        // Runs the script; a match is read afterwards from the __MatchRuleIndex__ entry that the
        // code generated by buildScript assigns.
        ScriptFormIdHandler.runScript(srcEntityTypeNumber, null, ctx, exeScript);
        boolean matched = false;
        // 有匹配结果则为匹配的第几条规则（从0开始）
        Object matchRuleIndexObj = ctx.get("__MatchRuleIndex__");
        if (matchRuleIndexObj != null) {
            BillCheckResult billCheckResult = new BillCheckResult();
            billCheckResult.setSrcObj(srcBill);
            billCheckResult.setSrcEntryName(srcEntryName);
            // An entry index of -1 marks an entry reported as empty. Source and link object are
            // both the same bill, because this rule compares rows within one bill.
            billCheckResult.setSrcEntryIndex(srcEntrySize > 0 ? srcIndex : -1);
            billCheckResult.setLinkObj(srcBill);
            billCheckResult.setLinkEntryName(secondEntryName);
            billCheckResult.setLinkEntryIndex(secondEntrySize > 0 ? secondIndex : -1);

            // The index is the position in decision.getRules(), counting rules with empty
            // conditions too, so it can be used directly with get below.
            int matchRuleIndex = Integer.parseInt(matchRuleIndexObj.toString());
            // 获取检查结果规则
            LinkUpBillResult billResult = null;
            // Reuses the result already created for this rule index, so deductions from many pairs
            // accumulate on one result. A new result is appended only on a rule's first match.
            for (LinkUpBillResult result : linkUpBillResults) {
                if (result.getMatchRule() == matchRuleIndex) {
                    billResult = result;
                    break;
                }
            }
            // 获取当前匹配规则
            DecisionRule decisionRule = decision.getRules().get(matchRuleIndex);
            if (billResult == null) {
                billResult = new LinkUpBillResult();
                billResult.setMatchRule(matchRuleIndex);
                billResult.setPass(decisionRule.isPass());
                billResult.setShowText(decisionRule.achieveName());
                billResult.setStatus(decisionRule.getDecisionStatus());
                linkUpBillResults.add(billResult);
            }
            // 扣分计算
            BigDecimal deductPercent =
                deductionGrade.deductPercent(decisionRule.getDeductionGradePercent(), percent);
            billResult.addDeductPercent(deductPercent);
            billCheckResult.setDeductPercent(deductPercent);
            // ruleBillMap collects every matched pair under its rule index, and its total size
            // feeds isOutOfCount.
            ruleBillMap.computeIfAbsent(matchRuleIndex, k -> new ArrayList<>())
                .add(billCheckResult);
            matched = true;
        }
        return matched;
    }

    /**
     * 获取嵌套的分录关系
     *
     * @param firstEntryNumber          第一个分录
     * @param secondEntryNumber         第二个分录
     * @param srcBillObj                源单据
     * @param entityType                源单据类型
     * @param startConditionEntry       条件规则所属分录
     * @param matchStartConditionEntryIndexList 条件范围内的行数
     * @return entryFlag:表示父分录或分录，targetFlag:表示子或第二个分录，relationMap：表示对应的索引号
     */
    public static EntryRowRelationDTO getEntryRowRelationDTO(String firstEntryNumber,
        String secondEntryNumber, DynamicObject srcBillObj, String entityType,
        String startConditionEntry,
        List<Integer> matchStartConditionEntryIndexList) {
        // Builds the row-index pairs to evaluate, either parent-row/sub-row pairs or the full
        // cross product of two entries. The pairs are filtered by the rows that met the start
        // condition.
        EntryRowRelationDTO relationDTO = new EntryRowRelationDTO();
        // Both entry names must exist in this metadata, since their parents are read without a
        // check.
        Map<String, EntityType> allEntities =
            EntityMetadataCache.getDataEntityType(entityType).getAllEntities();
        boolean trueSubEntry = false;
        String parentEntryNumber = null;
        String subEntryNumber = null;
        // The entries count as a true parent and sub entry only when one is the direct parent of
        // the other. Whichever one is a SubEntryType becomes the sub entry.
        if (secondEntryNumber.equals(
            allEntities.get(firstEntryNumber).getParent().getName())
            || firstEntryNumber.equals(
            allEntities.get(secondEntryNumber).getParent().getName())) {
            trueSubEntry = true;
            parentEntryNumber =
                allEntities.get(firstEntryNumber) instanceof SubEntryType ? secondEntryNumber
                    : firstEntryNumber;
            subEntryNumber =
                allEntities.get(firstEntryNumber) instanceof SubEntryType ? firstEntryNumber
                    : secondEntryNumber;
        }
        if (trueSubEntry) {
            // 真正的顺向子分录,只会对父分录的分录行进行循环
            DynamicObjectCollection parentEntry =
                srcBillObj.getDynamicObjectCollection(parentEntryNumber);
            relationDTO.setEntryFlag(parentEntryNumber);
            relationDTO.setTargetEntryFlag(subEntryNumber);
            relationDTO.addSubParentEntryMap(subEntryNumber, parentEntryNumber);
            relationDTO.setTrueSubEntry(true);
            relationDTO.addEntryCollectionMap(parentEntryNumber, parentEntry);
            // Pairs each parent row only with its own sub rows. Each parent's sub collection is
            // recorded by parent index even when its rows are filtered out.
            for (int parentIndex = 0; parentIndex < parentEntry.size(); parentIndex++) {
                DynamicObject parentObj = (DynamicObject) parentEntry.get(parentIndex);
                DynamicObjectCollection subEntry =
                    parentObj.getDynamicObjectCollection(subEntryNumber);
                relationDTO.addTrueSubEntryCollection(parentIndex, subEntry);
                for (int subIndex = 0; subIndex < subEntry.size(); subIndex++) {
                    // Filtering applies only when a start-condition entry is given and the index
                    // list is non-empty; an empty list means no filtering, not no rows.
                    if (startConditionEntry != null
                        && !matchStartConditionEntryIndexList.isEmpty()) {
                        if (startConditionEntry.equals(parentEntryNumber)
                            && !matchStartConditionEntryIndexList.contains(parentIndex)) {
                            // A parent row outside the condition rows contributes no pairs at all,
                            // because the inner loop ends on its first sub row.
                            break;
                        }
                        // Sub rows are checked by their index within their own parent. So with
                        // condition rows [0,2], each parent keeps its first and third sub rows.
                        if (startConditionEntry.equals(subEntryNumber) && !matchStartConditionEntryIndexList.contains(subIndex)) {
                            continue;
                        }
                    }
                    relationDTO.addEntryIdMap(parentIndex, subIndex);
                }
            }
        } else {
            // 其他所有场景
            relationDTO.setEntryFlag(firstEntryNumber);
            relationDTO.setTargetEntryFlag(secondEntryNumber);
            DynamicObjectCollection firstEntry = null;
            DynamicObjectCollection secondEntry = null;
            // A sub entry is gathered through relationDTO.gatherSubEntryData from its parent
            // entry, while an ordinary entry is read straight from the bill.
            if (allEntities.get(firstEntryNumber) instanceof SubEntryType) {
                String fieldParentName = allEntities.get(firstEntryNumber).getParent().getName();
                firstEntry =
                    relationDTO.gatherSubEntryData(srcBillObj, fieldParentName, firstEntryNumber,
                        firstEntry);
            } else {
                firstEntry = srcBillObj.getDynamicObjectCollection(firstEntryNumber);
            }
            if (allEntities.get(secondEntryNumber) instanceof SubEntryType) {
                String valueParentName = allEntities.get(secondEntryNumber).getParent().getName();
                secondEntry =
                    relationDTO.gatherSubEntryData(srcBillObj, valueParentName, secondEntryNumber,
                        secondEntry);
            } else {
                secondEntry = srcBillObj.getDynamicObjectCollection(secondEntryNumber);
            }
            relationDTO.addEntryCollectionMap(firstEntryNumber, firstEntry);
            relationDTO.addEntryCollectionMap(secondEntryNumber, secondEntry);
            // These maps are read after gathering, so rows of a gathered sub entry can be tested
            // against the condition through their parent row index.
            Map<String, String> subParentEntryMap = relationDTO.getSubParentEntryMap();
            Map<String, Map<Integer, Integer>> parentEntryIndexMap = relationDTO.getParentEntryIndexMap();
            // If either collection is null, no pairs are recorded. Otherwise every first row is
            // paired with every second row, so 3 and 4 rows give up to 12 pairs.
            if (firstEntry != null && secondEntry != null) {
                for (int firstIndex = 0; firstIndex < firstEntry.size(); firstIndex++) {
                    for (int secondIndex = 0; secondIndex < secondEntry.size(); secondIndex++) {
                        if (startConditionEntry != null
                            && !matchStartConditionEntryIndexList.isEmpty()) {
                            if ((startConditionEntry.equals(firstEntryNumber) && !matchStartConditionEntryIndexList.contains(
                                firstIndex)) ||
                                //非条件分录需要通过属分录的行号判断是否在条件行内，否则不执行非条件分录
                                (startConditionEntry.equals(subParentEntryMap.get(firstEntryNumber)) && parentEntryIndexMap.get(startConditionEntry) != null && !matchStartConditionEntryIndexList.contains(
                                    parentEntryIndexMap.get(startConditionEntry).get(firstIndex)))) {
                                // Failing the check on the first entry, directly or through its
                                // parent row, drops every pair for that first row.
                                break;
                            }
                            if ((startConditionEntry.equals(secondEntryNumber) && !matchStartConditionEntryIndexList.contains(
                                secondIndex)) ||
                                //非条件分录需要通过属分录的行号判断是否在条件行内，否则不执行非条件分录
                                (startConditionEntry.equals(subParentEntryMap.get(secondEntryNumber)) && parentEntryIndexMap.get(startConditionEntry) != null && !matchStartConditionEntryIndexList.contains(
                                    parentEntryIndexMap.get(startConditionEntry).get(secondIndex)))) {
                                // Failing the check on the second entry drops only this one pair.
                                continue;
                            }
                        }
                        relationDTO.addEntryIdMap(firstIndex, secondIndex);
                    }
                }
            }
        }
        return relationDTO;
    }

    /**
     * 生成检查规则规则脚本（表单名称，是真正的单据标识）
     *
     * @param ruleList 检查规则集合
     */
    public static String buildScript(List<DecisionRule> ruleList) {
        // A null rule list yields an empty script, which leaves nothing for the caller to match.
        if (ruleList == null) {
            return "";
        }
        StringBuilder scriptBuilder = new StringBuilder();
        // defaultScore stays negative until a rule without a condition supplies a non-negative
        // deduction value. In effect, the first condition-less rule with such a value becomes the
        // default.
        int defaultScore = -1;
        int defaultRuleIndex = -1;
        int ruleIndex = -1;
        for (DecisionRule rule : ruleList) {
            // ruleIndex advances for every rule, including condition-less ones, so it always
            // equals the rule's position in the list.
            ruleIndex++;
            String expr = buildExpr(rule.getRule());

            if (StringUtils.isEmpty(expr)) {
                if (defaultScore < 0) {
                    defaultScore = rule.getDeductionGradePercent();
                    defaultRuleIndex = ruleIndex;
                }
                continue;
            }
            // On a match, the generated code stores the rule index and, for veto rules, also sets
            // __OneVoteVeto__ before returning. For example, rule 2 with veto yields if (expr) {
            // __MatchRuleIndex__=2;__OneVoteVeto__="true"; return ""; }.
            String preScript = String.format("__MatchRuleIndex__=%d;", ruleIndex);
            if (rule.isCheckVote()) {
                preScript += "__OneVoteVeto__=\"true\";";
            }
            String ifStm =
                String.format("if (%s) {\n  %s return \"\";\n}\n", expr, preScript,
                    rule.getDeductionGradePercent());
            scriptBuilder.append(ifStm);
        }
        //第一条没有条件的规则作为默认结果
        if (defaultScore >= 0) {
            scriptBuilder.append("__MatchRuleIndex__=")
                .append(defaultRuleIndex).append(";\n");
            scriptBuilder.append("return ").append(defaultScore)
                .append(';');
        }

        // Without a default rule, a script where no condition holds sets no rule index, which
        // executeRule treats as no match.
        return scriptBuilder.toString();
    }

    /**
     * 生成条件规则脚本（表单名称，是真正的单据标识）
     *
     * @param condition 条件规则集合
     */
    public static String buildExpr(IDICondition condition) {
        // A rule without a condition yields an empty expression, which buildScript treats as a
        // candidate for the default rule.
        if (condition == null) {
            return "";
        }
        return condition.getScript();
    }
}

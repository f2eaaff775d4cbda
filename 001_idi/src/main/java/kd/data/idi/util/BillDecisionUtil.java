/*
 * Filters cross-entry check results for rules that show a row only when every related entry row
 * passes. For each linked-bill result whose matched rule has that flag, the rule's bill results
 * are grouped by row of the first entry. Each group is checked against the number of rows the
 * relation DTO links to that row. Groups that fall short have their deductions reversed on the
 * shared DeductionGrade. ruleBillMap and linkUpBillResults are both rewritten in place.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.DeductionGrade;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;

/**
 * 单据检查结果处理
 */
public class BillDecisionUtil {

    private BillDecisionUtil() {
    }

    /**
     * 跨分录检查中“分录全部满足才显示”的规则：按首个分录的行分组，一行关联的分录行全部满足规则时才显示该行的检查结果，
     * 否则取消该行的扣分；没有任何行显示时去掉该规则的结果
     */
    public static void processShowAllEntryCheckTrue(EntryRowRelationDTO relationDTO, List<LinkUpBillResult> linkUpBillResults,
            Map<Integer, List<BillCheckResult>> ruleBillMap, List<DecisionRule> ruleList, String firstEntryNumber,
            DeductionGrade deductionGrade) {
        if (relationDTO == null) {
            return;
        }
        // True when the DTO's entry map is keyed by rows of the first entry; this decides how
        // relatedRowCount counts.
        boolean firstIsFlag = relationDTO.getEntryFlag() != null && relationDTO.getEntryFlag().equals(firstEntryNumber);
        List<LinkUpBillResult> removeList = new ArrayList<>(linkUpBillResults.size());
        for (LinkUpBillResult linkUpBillResult : linkUpBillResults) {
            int ruleIndex = linkUpBillResult.getMatchRule();
            // A negative index means no rule matched, so it is skipped, as are rules without the
            // flag and rules with no stored results.
            if (ruleIndex < 0 || !ruleList.get(ruleIndex).isShowAllEntryCheckTrue() || ruleBillMap.get(ruleIndex) == null) {
                continue;
            }
            Map<Integer, List<BillCheckResult>> rowGroups = new LinkedHashMap<>(16);
            for (BillCheckResult billCheckResult : ruleBillMap.get(ruleIndex)) {
                // A result whose source entry is the first entry is grouped by its source row; any
                // other result is grouped by its linked row.
                int rowIndex = firstEntryNumber != null && firstEntryNumber.equals(billCheckResult.getSrcEntryName())
                        ? billCheckResult.getSrcEntryIndex() : billCheckResult.getLinkEntryIndex();
                rowGroups.computeIfAbsent(rowIndex, k -> new ArrayList<>(8)).add(billCheckResult);
            }
            List<BillCheckResult> showResults = new ArrayList<>(10);
            for (Map.Entry<Integer, List<BillCheckResult>> group : rowGroups.entrySet()) {
                // A row linked to three rows but holding only two passing results falls short, so
                // none of its results are shown.
                if (group.getValue().size() >= relatedRowCount(relationDTO, group.getKey(), firstIsFlag)) {
                    showResults.addAll(group.getValue());
                } else {
                    for (BillCheckResult billCheckResult : group.getValue()) {
                        // Gives back the deduction that each hidden result had added.
                        deductionGrade.deductNegate(billCheckResult.getDeductPercent());
                    }
                }
            }
            if (showResults.isEmpty()) {
                removeList.add(linkUpBillResult);
            } else {
                ruleBillMap.put(ruleIndex, showResults);
            }
        }
        // Removal happens after the loop so the list is not changed while it is being iterated.
        linkUpBillResults.removeAll(removeList);
    }

    private static int relatedRowCount(EntryRowRelationDTO relationDTO, int rowIndex, boolean firstIsFlag) {
        // When keyed by the first entry, the count is the size of that row's set; a missing key
        // gives 0.
        if (firstIsFlag) {
            Set<Integer> related = relationDTO.getEntryIdMap().get(rowIndex);
            return related == null ? 0 : related.size();
        }
        // Otherwise the row belongs to the other entry, so the count is the number of keys whose
        // sets contain it; {0:{1,2},1:{2}} gives 2 for row 2.
        int count = 0;
        for (Set<Integer> related : relationDTO.getEntryIdMap().values()) {
            if (related.contains(rowIndex)) {
                count++;
            }
        }
        return count;
    }
}

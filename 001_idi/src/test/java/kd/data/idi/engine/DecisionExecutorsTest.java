/*
 * Tests decision types that the engine evaluates from bill data alone: duplicate alarms, keyword
 * matching, statistics, bill flow, upstream entry tables, and linked-bill rules on the bill itself
 * or on a custom-matched upstream bill. Each test starts from loadData, and some add rows or
 * metadata with DataStore.load. run then executes a one-decision schema on a bill id, and the
 * assertions read the status, show text or front-end structure of the result.
 */
package kd.data.idi.engine;

import static kd.data.idi.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.DataStore;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.NodeStatusEnum;
import kd.data.idi.data.StatisticsResult;
import kd.data.idi.data.TableDataResult;
import kd.data.idi.data.TableLineNode;

/**
 * 不依赖外部系统的各类检查项，由单据数据得出结果
 */
class DecisionExecutorsTest {

    @BeforeEach
    void load() {
        loadData();
    }

    @Test
    void alarmFindsSameAmountAndGroupsBrackets() {
        // Flags bills that share the amount; the hover adds each duplicate's description under the
        // title 事由.
        JSONObject duplicate = decision("重复报销", "alarm", 10, "alarm", o("filterCondition", filter("amount", "1", null),
                "failText", "疑似重复", "successText", "无重复", "hoverSetting", a(o("propName", "description", "displayName", "事由"))));
        DecisionResult found = run(1, duplicate);
        assertEquals("alarming", found.getStatus());
        assertEquals("疑似重复", found.getShowText());
        // The head titles begin with a fixed column for the duplicate bill number, followed by the
        // configured hover columns.
        assertEquals(Arrays.asList("疑似重复单据编号", "事由"), found.getFrontEndResult().getHeadTitleList());
        // Bill 1's duplicate is B2, whose description is 红包封面采购.
        assertEquals(Arrays.asList("B2", "红包封面采购"), texts(found.getFrontEndResult().getHoverContent().get(0)));

        // No other bill shares bill 3's amount, so the success text is shown.
        DecisionResult none = run(3, duplicate);
        assertEquals("green", none.getStatus());
        assertEquals("无重复", none.getShowText());

        // 状态为 C 并且 (金额相同 或者 单号不同)：括号内先算，只有 B3（不按括号则 B2、B3）
        JSONObject grouped = decision("同状态", "alarm", 10, "alarm", o("hoverSetting", a(), "filterCondition", o("filterRow", a(
                o("fieldName", "billstatus", "compareType", "1", "logic", "0", "value", a(o("value", "C"))),
                o("leftBracket", "(", "fieldName", "amount", "compareType", "1", "logic", "1", "value", a()),
                o("fieldName", "billno", "compareType", "2", "rightBracket", ")", "logic", "0", "value", a())))));
        // Each hover row is reduced to its list of texts, giving a single row that holds only B3.
        assertEquals(List.of(List.of("B3")), run(1, grouped).getFrontEndResult().getHoverContent().stream()
                .map(EngineTestSupport::texts).collect(Collectors.toList()));
    }

    @Test
    void alarmComparesEntryDatesWhenARowHasNoDate() {
        // 分录日期重复检查：X1 的第二行未填日期
        DataStore.load("{\"$metadata\": [{\"number\": \"test_idialarm\", \"type\": \"bill\", \"fields\": [{\"key\": \"billno\","
                + " \"type\": \"text\"}], \"entries\": [{\"key\": \"entryentity\", \"fields\": [{\"key\": \"edate\", \"type\": \"date\"}]}]}],"
                + " \"test_idialarm\": [{\"id\": 1, \"billno\": \"X1\", \"entryentity\": [{\"edate\": \"2024-03-01\"}, {}]},"
                + " {\"id\": 2, \"billno\": \"X2\", \"entryentity\": [{\"edate\": \"2024-03-01\"}]}]}");
        JSONObject sameDate = decision("同日重复", "alarm", 10, "alarm", o("filterCondition", filter("edate", "1", null),
                "failText", "疑似重复", "hoverSetting", a()));
        DecisionResult found = new SchemaExecutor().execute(schema(null, area("A", null, sameDate)), "test_idialarm", 1L,
                null, null, true).getAreaResults().get(0).getDecisionResults().get(0);
        assertEquals("疑似重复", found.getShowText());
        // The undated row neither breaks the check nor matches anything; X2 is found through X1's
        // dated row.
        assertEquals(List.of("X2"), texts(found.getFrontEndResult().getHoverContent().get(0)));
    }

    @Test
    void keywordHitUnlessInWhitelist() {
        DecisionResult hit = run(1, keyword(10));
        assertEquals("alarming", hit.getStatus());
        // The hover row lists the field title and the matched word, which is followed by a
        // semicolon.
        assertEquals(Arrays.asList("事由", "回扣;"), texts(hit.getFrontEndResult().getHoverContent().get(0)));
        // “红包”在白名单“红包封面”之内
        DecisionResult whitelisted = run(2, keyword(10));
        assertEquals("green", whitelisted.getStatus());
        assertEquals("无敏感词", whitelisted.getShowText());
    }

    @Test
    void statisticsSumsAndCountsTheFilteredBills() {
        // Two bills pass the amount filter, giving a sum of 1000.00 and a count of 2.
        StatisticsResult result = run(3, decision("大额统计", "statistics", 0, "statisticsConfig", o("targetBillType", BILL,
                "condition", o("filterCondition", filter("amount", "3", "100")), "dimFieldType", "HEADER",
                "processConfigList", a(o("method", "SUM", "propName", "amount"), o("method", "COUNT", "propName", "id",
                        "displayName", "单数"))))).getStatisticsResult();
        // The title list has one more entry than each data row: a leading null, then the field
        // title for SUM and the displayName for COUNT.
        assertEquals(Arrays.asList(null, "金额", "单数"), result.getTitleList());
        assertEquals(1, result.getDataTable().size());
        assertEquals("[1000.00, 2]", result.getDataTable().get(0).toString());
    }

    @Test
    void statisticsKeepsEmptyValuesInTheirColumns() {
        // B4 未填业务日期：最近事由为空，单数仍在自己一列
        DataStore.load("{\"test_idibill\": [{\"id\": 4, \"billno\": \"B4\", \"billstatus\": \"B\", \"description\": \"无日期\"}]}");
        StatisticsResult result = run(1, decision("暂存统计", "statistics", 0, "statisticsConfig", o("targetBillType", BILL,
                "condition", o("filterCondition", filter("billstatus", "1", "B")), "dimFieldType", "HEADER",
                "processConfigList", a(o("method", "LAST", "propName", "description", "lastTimePropName", "bizdate"),
                        o("method", "COUNT", "propName", "id", "displayName", "单数"))))).getStatisticsResult();
        assertEquals(Arrays.asList(null, "事由", "单数"), result.getTitleList());
        // With no bizdate on B4, the LAST column holds null instead of disappearing, so the count
        // of 1 stays in the second column.
        assertEquals(Arrays.asList(null, 1), result.getDataTable().get(0));
    }

    @Test
    void billFlowShowsSourceBillAndDeadline() {
        // The deadline comes from the source bill's bizdate, which adds a third node after the two
        // bill nodes.
        List<TableLineNode> nodes = run(1, decision("单据流", "billflow", 0, "billFlowConfig", o(
                "billTypeNumberOfDeadline", SRC, "dateFieldOfDeadline", "bizdate", "detailList", a(
                        o("billTypeNumber", SRC, "dateFieldName", "bizdate", "displayFieldList", a("billno")),
                        o("billTypeNumber", BILL, "dateFieldName", "bizdate", "displayFieldList", a("billno"))))))
                .getBillFlowResult().getNodeList();
        assertEquals(Arrays.asList("上游测试单", "检查测试单", "上游测试单申请日期"),
                nodes.stream().map(TableLineNode::getTitle).collect(Collectors.toList()));
        assertEquals(Arrays.asList(NodeStatusEnum.PAST, NodeStatusEnum.NOW, NodeStatusEnum.FUTURE),
                nodes.stream().map(TableLineNode::getStatus).collect(Collectors.toList()));
        // The current node shows the gap to the source bill: S1 on 2024-03-05 and this bill on
        // 2024-03-10 are 5 days apart.
        assertEquals(Arrays.asList("相距", "5", "天", "2024-03-10"), texts(nodes.get(1).getTitleDescrpt()));
        // 本单日期晚于上游单的截止日期，截止日期标红
        assertEquals("#FB2323", nodes.get(2).getTitleDescrpt().get(0).getData().get("color"));
    }

    @Test
    void billFlowCardOfSourceBillWithoutDate() {
        // 本单有两张上游单，S3 未填申请日期：日期一栏为空，单号仍在单据编号一栏
        DataStore.load("{\"test_idisrc\": [{\"id\": 13, \"billno\": \"S3\"}], \"botp_billtracker\": [{\"sbilltype\": \"test_idisrc\","
                + " \"sbillid\": 13, \"tbilltype\": \"test_idibill\", \"tbillid\": 1}]}");
        TableLineNode source = run(1, decision("单据流", "billflow", 0, "billFlowConfig", o("detailList", a(
                o("billTypeNumber", SRC, "dateFieldName", "bizdate", "displayFieldList", a("billno")),
                o("billTypeNumber", BILL, "dateFieldName", "bizdate", "displayFieldList", a("billno"))))))
                .getBillFlowResult().getNodeList().get(0);
        // Each card's right-hand texts are joined per item: S1 carries its date and bill number,
        // and S3 carries an empty date string before its number.
        assertEquals(Arrays.asList(Arrays.asList("2024-03-05", "S1"), Arrays.asList("", "S3")), source.getCardList().stream()
                .map(card -> card.getRightText().stream().map(t -> String.join("", texts(t))).collect(Collectors.toList()))
                .collect(Collectors.toList()));
    }

    @Test
    void futureListsTheSourceBillEntries() {
        // Lists the source bill's entry item and quantity per row, with the head field billno as
        // the remark.
        TableDataResult table = run(1, decision("上游明细", "future", 0, "matchBill", o("entityNumber", SRC),
                "timeLine", o("rowFields", a("entryentity.item", "entryentity.qty"), "remark", "billno")))
                .getTableDataResult();
        // Rows of S1: item a with quantity 2 and item b with quantity 3.
        assertEquals(Arrays.asList(Arrays.asList("a", "2"), Arrays.asList("b", "3")),
                table.getData().stream().map(EngineTestSupport::texts).collect(Collectors.toList()));
        // 备注为单头字段，只在第一行
        assertEquals(Arrays.asList("S1", " "), texts(table.getPopover()));
    }

    @Nested
    class LinkUpBill {

        private LinkUpBillResult only(DecisionResult result) {
            assertEquals(1, result.getLinkUpBillResults().size());
            return result.getLinkUpBillResults().get(0);
        }

        @Test
        void selfRelationRuleFailsOrPasses() {
            // Two rules on the bill itself: the over-300 rule fails with a full deduction, and the
            // rule for 300 or less passes.
            JSONObject amount = selfCheck("金额检查", 10, rule("金额超过300", OBJ + "amount > 300", 100, false),
                    rule("金额正常", OBJ + "amount <= 300", 0, true));
            LinkUpBillResult over = only(run(1, amount));
            assertFalse(over.isPass());
            assertEquals("金额超过300", over.getShowText());

            LinkUpBillResult normal = only(run(3, amount));
            assertTrue(normal.isPass());
            // The match index counts from 0, so 1 refers to the second rule.
            assertEquals(1, normal.getMatchRule());
        }

        @Test
        void customRelationComparesEntriesWithArrayDiffAndSumEntry() {
            String src = SRC + "_billObj.";
            // The custom match pairs the upstream bill whose billno equals this bill's srcno, and
            // the rule then compares items with arrayDiff and quantity totals with sum_entry.
            JSONObject entries = decision("明细核对", "linkup_bill", 10, "matchBill", o("entityNumber", SRC, "billDisplayName", "上游测试单"),
                    "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", "CUSTOM", "matchCondition",
                            o("filterCondition", o("filterRow", a(o("fieldName", "billno", "compareType", "41",
                                    "value", a(o("value", "srcno"))))))),
                    "rules", a(rule("明细一致", "arrayDiff(" + OBJ + "entryentity.item, " + src + "entryentity.item) && sum_entry("
                            + OBJ + "entryentity.qty) == sum_entry(" + src + "entryentity.qty)", 0, true),
                            rule("明细不一致", null, 100, false)));
            // B1 与 S1 的项目、数量合计相同
            assertTrue(only(run(1, entries)).isPass());
            // B2 的项目少于 S2
            LinkUpBillResult differs = only(run(2, entries));
            assertFalse(differs.isPass());
            assertEquals("明细不一致", differs.getShowText());
        }
    }
}

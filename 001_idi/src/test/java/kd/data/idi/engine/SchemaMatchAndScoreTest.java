/*
 * Engine tests that build schemas in memory through the EngineTestSupport helpers and run them
 * against bills that are reloaded before every test. They check which schema
 * SchemaSearcher.matchCore picks for a bill, and how area and item start conditions decide whether
 * items run. They also check how deductions, a one-vote-veto item and items of unstarted areas add
 * up to the total score and its grade label, and what a decision that fails while running reports.
 */
package kd.data.idi.engine;

import static kd.data.idi.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.TextItemModel;
import kd.data.idi.dataconverter.IDISchemaResultPCDataConvert;

/**
 * 方案、分区、检查项的启动条件，评分、一票否决与总分等级，检查项异常
 */
class SchemaMatchAndScoreTest {

    @BeforeEach
    void load() {
        // Reloads the shared bill data so each test starts from the same records.
        loadData();
    }

    @Test
    void schemaStartConditionPicksTheSchemaTheBillMeets() {
        Schema large = schema(OBJ + "amount > 100");
        // 分录字段取第一行
        Schema itemC = schema(OBJ + "entryentity.item == \"c\"");
        List<Schema> schemas = Arrays.asList(large, itemC);
        SchemaSearcher searcher = new SchemaSearcher();
        // Bill 1 meets only the amount condition and bill 3 only the first-entry-row condition, so
        // each call returns a single schema.
        assertEquals(Arrays.asList(large), searcher.matchCore(bill(1), schemas, new HashSet<>()));
        assertEquals(Arrays.asList(itemC), searcher.matchCore(bill(3), schemas, new HashSet<>()));
    }

    @Test
    void areaAndItemStartConditions() {
        JSONObject flow = decision("单据流", "billflow", 0, "startCondition", cond(OBJ + "amount > 300"),
                "billFlowConfig", o("detailList", a(o("billTypeNumber", BILL, "dateFieldName", "bizdate",
                        "displayFieldList", a("billno")))));
        Schema schema = schema(null, area("已审核", OBJ + "billstatus == \"C\"", flow),
                area("暂存", OBJ + "billstatus == \"A\"", keyword(0)));
        // 执行前按分区、检查项的条件与配置抽取要加载的单据字段
        assertEquals(Set.of("id", "billstatus", "amount", "description"), schema.extractProperties(BILL));

        SchemaResult started = execute(schema, 1);
        // Bill 1 starts the first area and passes the item's amount > 300 condition; the second
        // area does not start, so its decision list is null, not empty.
        assertEquals("green", started.getAreaResults().get(0).getDecisionResults().get(0).getStatus());
        assertNull(started.getAreaResults().get(1).getDecisionResults());

        // Bill 3 still starts the first area but fails the item condition, which gives status
        // empty and a text of the item name plus a fixed reason.
        DecisionResult notStarted = execute(schema, 3).getAreaResults().get(0).getDecisionResults().get(0);
        assertEquals("empty", notStarted.getStatus());
        assertEquals("单据流 : 启动条件不满足", notStarted.getShowText());
    }

    @Test
    void scoreOneVoteVetoAndGrade() {
        JSONObject overLimit = selfCheck("超额", 40, rule("金额超过300", OBJ + "amount > 300", 50, false));
        JSONObject duplicate = decision("重复", "alarm", 30, "alarm",
                o("checkVote", true, "filterCondition", filter("amount", "1", null), "hoverSetting", a()));
        Schema schema = schema(null, area("检查", null, overLimit, duplicate),
                area("未启动", OBJ + "amount < 0", decision("未执行", "billflow", 10)));

        SchemaResult result = execute(schema, 1);
        // 40 分扣一半得 20，一票否决项全扣，未启动分区的检查项得满分 10；不到 40 分取“其他”等级
        assertEquals(30, result.getScore());
        assertTrue(result.getAreaResults().get(0).getDecisionResults().get(1).isOneVoteVeto());

        // The PC converter turns the result into display models; the first header row shows the
        // score with its unit, then the grade label.
        List<CardRowModel> header = (List<CardRowModel>) new IDISchemaResultPCDataConvert().convertObject(result, schema)
                .get("headerList");
        assertEquals(Arrays.asList("30分", "高风险"), header.get(0).getMainDesc().stream()
                .map(item -> ((TextItemModel) item).getContent()).collect(Collectors.toList()));
    }

    @Test
    void decisionThatThrowsGivesNone() {
        // An alarm item with an empty configuration fails while running, yet execute still returns
        // a result: the item is reported as none with a full 100 percent deduction.
        SchemaResult result = execute(schema(null, area("A", null, decision("查重", "alarm", 20, "alarm", o()))), 1);
        DecisionResult failed = result.getAreaResults().get(0).getDecisionResults().get(0);
        assertEquals("none", failed.getStatus());
        assertEquals("查重:未能筛选出历史对比单据", failed.getShowText());
        assertEquals(100, failed.getDeductPercent().intValue());
    }
}

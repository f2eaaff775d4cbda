/*
 * Tests that the converters for the different front ends each turn one schema result into the JSON
 * that front end expects. Each test executes a schema or casts a JSON literal into a SchemaResult
 * and passes it through a converter. The converter output is serialized with IDIJSONUtils and
 * parsed back with fastjson into the shared json field, and check then reads values from that
 * field by JSONPath. Every group of checks therefore needs its own convert call first, and each
 * call replaces the previous output.
 */
package kd.data.idi.dataconverter;

import static kd.data.idi.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 同一方案结果经各前端（PC、移动、共享中心、操作控制、统计面板、JF）的转换
 */
class ResultConvertersTest {

    /**
     * Holds the output of the last convert call, so each check sees only the most recent
     * converter's output.
     */
    private Object json;

    private void convert(IIDIDataConverter<SchemaResult, ?, Schema> converter, SchemaResult result, Schema schema) {
        // The round trip through a JSON string leaves JSONPath working on plain maps and lists
        // rather than on the converter's own objects.
        json = JSON.parse(IDIJSONUtils.toJsonString(converter.convertObject(result, schema)));
    }

    private void check(Object expected, String path) {
        // A path that selects several nodes evaluates to a list, which is why some expectations,
        // such as the header content or result statuses, are lists.
        assertEquals(expected, JSONPath.eval(json, path), path);
    }

    @Test
    void eachConverterShowsTheSameResult() {
        loadData();
        // 规则不通过（确认控制）扣一半，敏感词命中（不控制）全扣，另一分区未启动：50 分，中风险
        Schema schema = schema(null, area("检查", null,
                        selfCheck("超额", 40, rule("金额超过300", OBJ + "amount > 300", 50, false)).fluentPut("billControl", "CONFIREM"),
                        keyword(30)),
                area("未启动", OBJ + "amount < 0", decision("未执行", "billflow", 30)));
        // Runs on bill 1, whose amount of 500 exceeds 300 and whose text contains a sensitive
        // word, so both items in the first area fail.
        SchemaResult result = execute(schema, 1);

        // The PC, mobile and statistic converters share the header and card layout; of the values
        // checked here, only isPC differs, and it is false for mobile alone.
        for (IDISchemaResultDataConvert converter : Arrays.asList(new IDISchemaResultPCDataConvert(),
                new IDISchemaResultMobileDataConvert(), new IDISchemaResultStatisticDataConvert())) {
            convert(converter, result, schema);
            check(!(converter instanceof IDISchemaResultMobileDataConvert), "$.isPC");
            check(Arrays.asList("50分", "中风险"), "$.headerList[0].mainDesc.content");
            check("金额超过300", "$.cardModelList[0].entity[0].mainDesc[1].content");
            check("含敏感词", "$.cardModelList[0].entity[1].mainDesc[1].content");
            check("回扣;", "$.cardModelList[0].entity[1].secondDesc[0].popover.popoverItemList[0].popoverRow[1].content");
        }
        // After the loop, json still holds the statistic converter's output, so these AI-result
        // paths are checked on that output only.
        check(2, "$.aiResult.statistic.alarm");
        check(false, "$.aiResult.isPass");
        check("0000", "$.aiAuditElement.code");
        check("智审建议：", "$.favts.constant");

        // Both items failed, so the shared service center marks the result as not passing, with
        // both texts as not-detected items and a score of 50.
        convert(new IDISchemaResultSSCDataConverter(), result, schema);
        check(false, "$.isPass");
        check(Arrays.asList("金额超过300", "含敏感词"), "$.notDetectedItem");
        check(50, "$.score");
        check("中风险", "$.headDesc");
        check(Arrays.asList("nopass", "nopass"), "$.result.status");
        check("1", "$.result[0].controlStatus");

        // 只有要控制的检查项进入提示
        convert(new IDISchemaResultOpDataConvert(), result, schema);
        check("1", "$.controlStatus");
        // Each prompt line carries a fixed prefix in front of the rule text.
        check(Arrays.asList("【智能数据洞察】金额超过300"), "$.content");

        // JF 只输出上游单据检查项
        convert(new IDISchemaResultJFDataConvert(), result, schema);
        check("succeed", "$.status");
        check("超额", "$.arearesults[0].decisionresults[0].decision");
        // The keyword item is left out, so only one decision result remains in the first area.
        check(1, "$.arearesults[0].decisionresults.size()");
        check("金额超过300", "$.arearesults[0].decisionresults[0].resultdescripts[0].showtext");
    }

    @Test
    void sscDoesNotPassABillWhoseExtensionItemFailed() {
        // 扩展检查项返回异常与不控制告警两条结果：共享中心不通过，两条都列为未检测项
        SchemaResult result = IDIJSONUtils.cast(o("status", "success", "areaResults", a(o("area", o("pk", "A", "title", "扩展"),
                "decisionResults", a(o("decision", decision("外部检查", "61", 10), "status", "none", "apiDecisionResultItems", a(
                        o("status", "none", "showText", "服务调用失败"),
                        o("status", "nocontrolbillcontrolalarming", "showText", "金额超限"))))))).toJSONString(), SchemaResult.class);
        // The two result entries of the extension item map in order to exception and nopass: the
        // entry with status none counts as an exception, and the uncontrolled alarm counts as a
        // failure.
        convert(new IDISchemaResultSSCDataConverter(), result, schema(null));
        check(false, "$.isPass");
        check(Arrays.asList("服务调用失败", "金额超限"), "$.notDetectedItem");
        check(Arrays.asList("exception", "nopass"), "$.result.status");
    }

    @Test
    void invoiceCardShowsTheFailedRules() {
        // pcDataConvert 服务收到的结果 JSON：发票检查项一张发票跨年报销
        JSONObject rule = o("ruleNo", "A001", "text", "跨年报销", "status", "alarming", "pass", false);
        SchemaResult result = IDIJSONUtils.cast(o("areaResults", a(o("area", o("pk", "A"), "decisionResults", a(o(
                "decision", decision("发票", "invoice", 10), "status", "alarming", "invoiceImageRuleResults", a(rule),
                "invoiceImageResults", a(o("invoiceNo", "00009001", "ruleResults", a(rule)))))))).toJSONString(), SchemaResult.class);
        // The first card entity shows the failed rule's text, not the decision name.
        convert(new IDISchemaResultPCDataConvert(), result, schema(null));
        check("跨年报销", "$.cardModelList[0].entity[0].mainDesc[1].content");
    }
}

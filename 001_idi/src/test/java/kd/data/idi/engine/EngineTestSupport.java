/*
 * Static helpers build scoring schemas from nested fastjson objects and run them against bills
 * loaded from engine-data.json. The builders nest from the inside out: decision, rule, selfCheck
 * and keyword make check items, and area groups items under an optional start condition. schema
 * then wraps the areas with three grade bands, converts the JSON to a Schema and sets its id,
 * number and name. execute runs a Schema on test_idibill through SchemaExecutor, and run builds a
 * one-area, one-item schema and returns that item's result. loadData must come first, since it
 * resets the shared DataStore before the bills are loaded.
 */
package kd.data.idi.engine;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 方案执行测试的公共部分：测试单据（engine-data.json）、规则 JSON 的拼装，
 * 以及与服务在许可检查之后相同的匹配、执行方式。
 */
public final class EngineTestSupport {

    public static final String BILL = "test_idibill";
    public static final String SRC = "test_idisrc";
    /** 脚本中本单的变量前缀 */
    public static final String OBJ = BILL + "_billObj.";

    private EngineTestSupport() {
    }

    public static void loadData() {
        // Resetting first keeps rows saved by an earlier test out of the next test's data.
        DataStore.reset();
        DataStore.loadResource("engine-data.json");
    }

    public static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    /** JSON 对象，参数为键、值交替 */
    public static JSONObject o(Object... kv) {
        // The true flag makes the object keep insertion order, so built schemas serialize their
        // keys in the order given.
        JSONObject obj = new JSONObject(true);
        // An odd argument count throws ArrayIndexOutOfBoundsException on the last key, a
        // non-String key throws ClassCastException, and a repeated key keeps the later value.
        for (int i = 0; i < kv.length; i += 2) {
            obj.put((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    public static JSONArray a(Object... items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.add(item);
        }
        return array;
    }

    public static JSONObject cond(String script) {
        return o("script", script);
    }

    /** 只有一行的过滤条件：字段、比较符、值（可为空） */
    public static JSONObject filter(String field, String compareType, String value) {
        // A null value becomes an empty value array, not an array holding null. For example,
        // filter("amount", "1", "5") gives {filterRow:[{fieldName:amount, compareType:1, logic:0,
        // value:[{value:5}]}]}.
        return o("filterRow", a(o("fieldName", field, "compareType", compareType, "logic", "0",
                "value", value == null ? a() : a(o("value", value)))));
    }

    public static List<String> texts(List<HoverContent> contents) {
        // Keeps the order of the contents; a null element makes getContent throw
        // NullPointerException.
        return contents.stream().map(HoverContent::getContent).collect(Collectors.toList());
    }

    /** 检查项：名称（兼作 pk）、类型、分值，其余配置键值交替 */
    public static JSONObject decision(String name, String matchType, int mark, Object... kv) {
        // The name doubles as pk, so two items with the same name in one schema get the same key.
        JSONObject d = o("name", name, "pk", name, "matchType", matchType, "mark", mark);
        // Extra pairs are merged after the fixed keys, so a pair named name, pk, matchType or mark
        // overrides the fixed value.
        d.putAll(o(kv));
        return d;
    }

    public static JSONObject rule(String name, String script, int percent, boolean pass) {
        // A null script leaves rule null rather than making an empty condition. pass also chooses
        // the status: green when passing and alarming otherwise.
        return o("name", name, "rule", script == null ? null : cond(script), "deductionGradePercent", percent,
                "pass", pass, "decisionStatus", pass ? "green" : "alarming");
    }

    /** 本单规则检查（上游单据检查项的本单关系） */
    public static JSONObject selfCheck(String name, int mark, JSONObject... rules) {
        // The (Object[]) cast spreads the rules as separate varargs elements instead of adding the
        // whole array as one item.
        return decision(name, "linkup_bill", mark, "linkUpBillConfig", o("checkType", "CheckBillContent", "relation", "SELF"),
                "rules", a((Object[]) rules));
    }

    /** 事由的敏感词检查，词库 21：回扣、红包，白名单“红包封面” */
    public static JSONObject keyword(int mark) {
        return decision("敏感词", "keyword", mark, "keywordConfig", o("items",
                a(o("itemId", "k1", "propertyName", "description", "keywordLibraryIds", a(21L))),
                "detectedText", "含敏感词", "notDetectedText", "无敏感词"));
    }

    public static JSONObject area(String title, String startScript, JSONObject... decisions) {
        return o("title", title, "pk", title, "startCondition", startScript == null ? null : cond(startScript),
                "decision", a((Object[]) decisions));
    }

    /** 评分模式的方案：总分 ≥80 低风险（不控制），≥40 中风险（确认），其余高风险（强控） */
    public static Schema schema(String startScript, JSONObject... areas) {
        // The bands are listed from the highest threshold down, with other last as the catch-all
        // for any total below both thresholds.
        JSONObject s = o("analysisMode", "0", "startCondition", startScript == null ? null : cond(startScript),
                "grade", a(o("condition", "morethan", "grade", 80, "showScript", "低风险", "billControl", "NOCONTROL"),
                        o("condition", "morethan", "grade", 40, "showScript", "中风险", "billControl", "CONFIREM"),
                        o("condition", "other", "showScript", "高风险", "billControl", "FORCE")),
                "area", a((Object[]) areas));
        // Round-trips through a JSON string so IDIJSONUtils maps the nested objects into Schema's
        // own types. The id, number and name are not in the JSON, so they are set afterwards.
        Schema schema = IDIJSONUtils.cast(s.toJSONString(), Schema.class);
        schema.setId(900L);
        schema.setNumber("test_schema");
        schema.setName("测试方案");
        return schema;
    }

    /** 与服务相同：许可检查通过之后执行已匹配的方案（后台执行，不保存结果） */
    public static SchemaResult execute(Schema schema, long billId) {
        // The two nulls and the true flag go straight to SchemaExecutor.execute, and the entity is
        // always test_idibill.
        return new SchemaExecutor().execute(schema, BILL, billId, null, null, true);
    }

    /** 只含一个检查项的方案在单据上的检查结果 */
    public static DecisionResult run(long billId, JSONObject decision) {
        // Both get(0) calls rely on the schema having exactly one area with one item, which the
        // construction on this line guarantees.
        SchemaResult result = execute(schema(null, area("A", null, decision)), billId);
        return result.getAreaResults().get(0).getDecisionResults().get(0);
    }
}

/*
 * Tests ScriptFormIdHandler by running script text against a bill loaded from DataStore JSON and
 * bound in a shared context map under the name BILL. Some tests call runScript and
 * extractVariables directly. Others first build a filter condition, have TranFormulaHelper turn it
 * into a script, and run that script. The last test checks which areas' start conditions
 * SchemaExecutor reports as matched for two bills.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.idi.data.Area;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.TranFormulaHelper;

class ScriptFormIdHandlerTest {

    /**
     * Variable name that scripts use to reach the bill, for example
     * test_scriptbill_billObj.entryentity[i].amount.
     */
    private static final String BILL = "test_scriptbill_billObj";

    private final Map<String, Object> ctx = new HashMap<>();

    @BeforeEach
    void loadBill() {
        // Reset before loading so that rows added by one test, such as bill 2, do not leak into
        // the next.
        DataStore.reset();
        // Shared prefix for both base-data metadata entries; each use is closed by appending its
        // number and a closing brace.
        String baseData = "{\"type\": \"basedata\", \"fields\": [{\"key\": \"number\", \"type\": \"text\"},"
                + " {\"key\": \"name\", \"type\": \"multilang\"}], \"number\": ";
        // The bill points to org 100000 and, on entry row 0 only, to material 7. Entry amounts are
        // 5, 20.5 and 11, and items are a, b and a.
        DataStore.load("{\"$metadata\": [" + baseData + "\"bos_org\"}, " + baseData + "\"test_material\"}],"
                + "\"bos_org\": [{\"id\": 100000, \"number\": \"O1\", \"name\": {\"zh_CN\": \"总部\"}}],"
                + "\"test_material\": [{\"id\": 7, \"number\": \"M7\", \"name\": {\"zh_CN\": \"螺丝\"}}],"
                + "\"test_scriptbill\": [{\"id\": 1, \"billno\": \"B1\", \"description\": {\"zh_CN\": \"差旅报销\"},"
                + " \"bizdate\": \"2024-01-31\", \"org\": 100000, \"entryentity\": ["
                + "{\"amount\": 5, \"item\": \"a\", \"material\": 7}, {\"amount\": 20.5, \"item\": \"b\"},"
                + "{\"amount\": 11, \"item\": \"a\"}]}]}");
        ctx.put(BILL, BusinessDataServiceHelper.loadSingle(1L, "test_scriptbill"));
    }

    @Test
    void entryIndexesAndReturnValues() {
        List<Integer> matchList = new ArrayList<>();
        ctx.put("rowSize", 3);
        ctx.put("__matchEntryIndexList__", matchList);
        // The script adds each row index whose amount is over 10 to the list held in ctx. Row 0
        // (5) is skipped and rows 1 (20.5) and 2 (11) are added, so the same list object reads [1,
        // 2].
        ScriptFormIdHandler.runScript("test_scriptbill", null, ctx, "for(var i=0; i<rowSize; i++){\n"
                + "if(" + BILL + ".entryentity[i].amount > 10){\n  __matchEntryIndexList__.add(i);\n}}");
        assertEquals(Arrays.asList(1, 2), matchList);

        // Row 2's item is a, so the branch runs. The assignment to __MatchRuleIndex__ shows up in
        // ctx, and 40 is returned instead of 0.
        Object score = ScriptFormIdHandler.runScript("test_scriptbill", null, ctx, "if (" + BILL
                + ".entryentity[2].item == \"a\") {\n  __MatchRuleIndex__=1; return 40;\n}\nreturn 0;");
        assertEquals(40, score);
        assertEquals(1, ctx.get("__MatchRuleIndex__"));
    }

    @Test
    void baseDataDatesAndMultiLanguageFields() {
        // org 100000 resolves to base data numbered O1, and material 7's multilang name is read
        // through valueToString. Row 1 has no material, so it compares equal to null.
        assertEquals(true, ScriptFormIdHandler.runScript("test_scriptbill", null, ctx, BILL + ".org.number == \"O1\" && "
                + "valueToString(" + BILL + ".entryentity[0].material.name) == \"螺丝\" && " + BILL + ".entryentity[1].material == null"));
        assertEquals(true, ScriptFormIdHandler.runScript("test_scriptbill", null, ctx, "valueToString(" + BILL
                + ".description).contains(\"差旅\") && " + BILL + ".bizdate == parseDate(\"2024-01-31\")"));
        // Row indexes such as [i] are dropped from the paths. The bill path written inside a
        // string literal is not reported as a variable.
        assertEquals(new java.util.LinkedHashSet<>(Arrays.asList(BILL + ".entryentity.material.name", BILL + ".org.number")),
                ScriptFormIdHandler.extractVariables("valueToString(" + BILL + ".entryentity[i].material.name).contains(\"x\")"
                        + " || " + BILL + ".org.number == \"" + BILL + ".billno\"", "test_scriptbill"));
    }

    @Test
    void syntaxErrorIsReported() {
        KDBizException ex = assertThrows(KDBizException.class,
                () -> ScriptFormIdHandler.runScript("test_scriptbill", null, ctx, "if (" + BILL + ".billno == ) {"));
        assertTrue(ex.getMessage().startsWith("脚本语法错误"), ex.getMessage());
    }

    /** 条件编辑生成的脚本在单据上的结果 */
    private Object condition(String field, String compareType, String... values) {
        List<Object> valueList = new ArrayList<>();
        for (String value : values) {
            valueList.add(EngineTestSupport.o("value", value));
        }
        // Builds a filterCondition JSON with one filterRow whose value list holds each argument,
        // then casts it to IDICondition.
        IDICondition condition = IDIJSONUtils.cast(EngineTestSupport.o("filterCondition", EngineTestSupport.o("filterRow",
                EngineTestSupport.a(EngineTestSupport.o("fieldName", field, "compareType", compareType, "logic", "0",
                        "value", valueList)))).toJSONString(), IDICondition.class);
        // The generated script is evaluated on whichever bill ctx currently holds.
        String script = TranFormulaHelper.tranFormula(condition, "test_scriptbill", new FormShowParameter()).getScript();
        return ScriptFormIdHandler.runScript("test_scriptbill", null, ctx, script);
    }

    @Test
    void conditionValuesWithQuotesAndBackslashes() {
        // 条件值中的双引号、反斜杠按原文比较：等于、包含、等于任一
        DataStore.load("{\"test_scriptbill\": [{\"id\": 2, \"billno\": \"B\\\"2\\\\\"}]}");
        // Once the JSON and Java escapes are undone, bill 2's billno is B"2\, which is exactly the
        // Java value passed on the next lines.
        ctx.put(BILL, BusinessDataServiceHelper.loadSingle(2L, "test_scriptbill"));
        assertEquals(true, condition("billno", "1", "B\"2\\"));
        // "2\ is a substring of B"2\.
        assertEquals(true, condition("billno", "59", "\"2\\"));
        // B1 does not match, but the second value does, so equals-any holds.
        assertEquals(true, condition("billno", "9", "B1", "B\"2\\"));
    }

    @Test
    void dateConditionsCountingDaysFromToday() {
        // 早于或等于N天前、晚于或等于N天后：业务日期为5天前
        DynamicObject bill = (DynamicObject) ctx.get(BILL);
        // With bizdate five days back, a limit of 5 days is met and 6 is not. The after-or-equal
        // check with 0 days fails.
        bill.set("bizdate", KDDateUtils.addDays(KDDateUtils.today(), -5));
        assertEquals(true, condition("bizdate", "30", "5"));
        assertEquals(false, condition("bizdate", "30", "6"));
        assertEquals(false, condition("bizdate", "31", "0"));
        // Three days ahead meets a limit of 3 days but not 4.
        bill.set("bizdate", KDDateUtils.addDays(KDDateUtils.today(), 3));
        assertEquals(true, condition("bizdate", "31", "3"));
        assertEquals(false, condition("bizdate", "31", "4"));
    }

    @Test
    void multiLanguageFieldBesideLongerFieldNames() {
        // 多语言字段 description 与文本字段 descriptionex 同在启动条件中；事由为空时“包含”不成立
        DataStore.load("{\"$metadata\": [{\"type\": \"bill\", \"number\": \"test_localebill\", \"fields\": ["
                + "{\"key\": \"description\", \"type\": \"multilang\"}, {\"key\": \"descriptionex\", \"type\": \"text\"}]}],"
                + "\"test_localebill\": [{\"id\": 1, \"descriptionex\": \"EX\"},"
                + "{\"id\": 2, \"description\": {\"zh_CN\": \"差旅\"}, \"descriptionex\": \"EX\"}]}");
        String var = "test_localebill_billObj.";
        // Area A needs both the text field and the multilang field to match; area B only needs
        // description to contain a character. The result is the set of list positions of the
        // matching areas.
        List<Area> areas = EngineTestSupport.schema(null,
                EngineTestSupport.area("A", var + "descriptionex == \"EX\" && " + var + "description == \"差旅\""),
                EngineTestSupport.area("B", var + "description.contains(\"差\")")).getArea();
        // Bill 2 satisfies both areas, giving positions 0 and 1.
        assertEquals(Set.of(0, 1), new SchemaExecutor().matchAreaStartCondition(areas, "test_localebill",
                BusinessDataServiceHelper.loadSingle(2L, "test_localebill")));
        // Bill 1 has no description, so A's equality and B's contains both fail and no area
        // matches.
        assertEquals(Set.of(), new SchemaExecutor().matchAreaStartCondition(areas, "test_localebill",
                BusinessDataServiceHelper.loadSingle(1L, "test_localebill")));
    }
}

/*
 * Opens the schema editor without its licence check, picks the expense bill test_bx and opens the
 * start condition editor from it. One filter row (amount >= 1000) is paired with a series of
 * expressions. Each refused save adds one message, so messages are read by index. The accepted
 * save must write both the display text and the combined script back to the schema editor.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormView;

/** F5 条件编辑器（IDIConditionEdit），从方案的启动条件打开 */
class ConditionEditTest extends FormsTestBase {

    @Test
    void filterRowAndExpressionBecomeOneScript() {
        FormView ed = past("idi_schema_config", params());
        ed.setValue("sourceentitynumber", "test_bx");
        ed.click("start_condition");
        FormView c = ed.lastChild();
        filterRows(c, "ffiltergrid", "[{\"fieldName\":\"amount\",\"compareType\":\"4\",\"value\":[{\"value\":\"1000\"}]}]");
        // exact on a header field is refused.
        c.setValue("fexpression", "exact(1, 1)");
        c.click("btnok");
        assertEquals("error: exact函数仅支持检查分录字段和子分录字段。", c.getMessages().get(0));
        // 不完整的表达式不能保存
        c.setValue("fexpression", "test_bx_billObj.amount <");
        c.click("btnok");
        assertTrue(c.getMessages().get(1).startsWith("error: 表达式有语法错误："), c.getMessages().get(1));
        // 多一个右括号、缺运算符同样不能保存，提示解析器的说明
        c.setValue("fexpression", "test_bx_billObj.amount > 0)");
        c.click("btnok");
        assertTrue(c.getMessages().get(2).startsWith("error: 表达式有语法错误：script:1:26 Expected ; but found )"),
                c.getMessages().get(2));
        c.setValue("fexpression", "test_bx_billObj.amount > 0 test_bx_billObj.amount < 8000");
        c.click("btnok");
        assertTrue(c.getMessages().get(3).startsWith("error: 表达式有语法错误：script:1:27 Expected ; but found test_bx_billObj"),
                c.getMessages().get(3));

        c.setValue("fexpression", "test_bx_billObj.description != ''");
        c.click("btnok");
        // The display text joins the filter row and the expression with 且; the script wraps each
        // part in parentheses and joins them with &&.
        assertEquals("金额 大于或等于 1000 且 test_bx_billObj.description != ''", ed.getModel().getValue("start_condition"));
        assertEquals("(test_bx_billObj.amount >= 1000) && (test_bx_billObj.description != '')",
                JSON.parseObject((String) ed.getModel().getValue("start_condition_json")).getString("script"));
    }
}

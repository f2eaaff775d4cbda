/*
 * Tests the forms that show insight results while a bill is in use: the float layer opened over a
 * bill and the example page that runs a chosen schema on a chosen bill. Before each test, bill
 * 2001 of type test_bx is added, so both forms have a saved bill to work on.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.list.ListView;
import kd.bos.standin.DataStore;

/** F10 单据上的洞察结果浮层（IDIFloatLayerFormPlugin），F12 测试页面（IDILogisticsExampleFormPlugin） */
class RuntimeFormsTest extends FormsTestBase {
    @BeforeEach
    void bill() {
        DataStore.load("{\"test_bx\": [{\"id\": 2001, \"billno\": \"BX1\", \"amount\": 3000, \"description\": \"回扣\"}]}");
    }

    /** 服务拒绝执行（没有 PRO_IDI 许可）：页面不显示结果卡片，改为显示文字和图片面板 */
    @Test
    void floatLayerAsksTheServiceWhichRefuses() {
        FormView layer = FormView.open("idi_highlighting", params("entityNumber", "test_bx", "bizDataId", "2001", "pageId", "p1"));
        layer.customEvent("customcontrolap", "refreshResult", "");
        // refreshResult sends exactly one payload to the custom control. The refusal then hides
        // that control and shows the text-and-image panel.
        assertEquals(1, ((CustomControl) layer.getControl("customcontrolap")).getSentData().size());
        assertFalse(layer.getVisibleStates().get("customcontrolap"));
        assertTrue(layer.getVisibleStates().get("wordsandimage"));
        // 高亮单据字段后关闭浮层：推送给单据页面的是取消高亮
        layer.customEvent("customcontrolap", "highLight", "area1_kw1");
        layer.close();
        // $[0].p.method reads the method of the first action that the layer pushed to the bill
        // page.
        assertEquals("canelHighLight", JSONPath.eval(layer.getActionResult(), "$[0].p.method"));

        // bizDataId "0" means the bill is not yet saved, so the layer only prompts the user to
        // save it.
        FormView unsaved = FormView.open("idi_highlighting", params("entityNumber", "test_bx", "bizDataId", "0", "pageId", "p2"));
        unsaved.customEvent("customcontrolap", "refreshResult", "");
        assertEquals("保存单据，即可查看洞察内容", ((Label) unsaved.getControl("message")).getText());
    }

    @Test
    void harnessPicksABillAndRunsTheSchema() {
        FormView harness = FormView.open("idi_logisticsexample", params());
        // Running the schema before any bill is chosen only shows a tip.
        harness.click("originresult");
        assertEquals("tip: 请选择单据。", harness.getMessages().get(0));
        harness.setValue("billtype", "test_bx");
        // With a bill type set, clicking billno opens a bill list. Returning row 2001 fills billno
        // with BX1.
        harness.click("billno");
        ListView bills = (ListView) harness.lastChild();
        bills.selectListRows(2001L);
        bills.returnSelected();
        assertEquals("BX1", harness.getModel().getValue("billno"));
        harness.setValue("idischema", 12L);
        harness.click("originresult");
        // Running schema 12 without the licence stores a raw result whose status is nolicense.
        assertEquals("nolicense", JSON.parseObject((String) harness.getModel().getValue("schemaresulttxt_tag")).getString("status"));
        harness.click("pcconvert");
        // pcconvertresult shows a short marker, while the full converted JSON goes to
        // pcconvertresult_tag.
        assertEquals("have data", harness.getModel().getValue("pcconvertresult"));
        // PC 端转换保留执行结果的状态
        JSONObject pc = JSON.parseObject((String) harness.getModel().getValue("pcconvertresult_tag"));
        assertEquals("nolicense true", pc.getString("status") + " " + pc.getBoolean("isPC"));
    }
}

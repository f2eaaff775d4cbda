/*
 * Drives the schema editor and the detail pages of each check item type through form views opened
 * without licence checks. detail builds an area row and an item row of the given match type on a
 * schema for test_bx and opens the item's detail page. Each test first triggers a validation
 * message, read by index from the page's message list, then fills the page and confirms. returned
 * reads the JSON that the page wrote back to the item row.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListView;
import kd.bos.standin.DataStore;

/**
 * F4：从方案编辑的“详细配置”打开各类检查项的详细设置页面，先出现页面自己的一条校验提示，再把配置 JSON 返回到检查项行
 */
class DetailFormsTest extends FormsTestBase {
    /**
     * Schema editor of the current test, kept so returned and reopening can read and click the
     * item row.
     */
    private FormView editor;

    /** 报销单 test_bx 上的方案中新增该类检查项的详细设置页面（分析模式 0 评分，1 不评分） */
    private FormView detail(String matchType, String analysisMode) {
        editor = past("idi_schema_config", params());
        editor.setValue("sourceentitynumber", "test_bx");
        editor.setValue("analysis_mode", analysisMode);
        editor.itemClick("bar_c", "c_btnadd");
        editor.selectRows("c_panel", 0);
        editor.itemClick("bar_d", "d_btnadd");
        editor.setValue("match_type", matchType, 0);
        // The detail page opens as a child of the editor, and lastChild returns it.
        editor.click("detailconfig");
        return editor.lastChild();
    }

    /** 详细设置页面返回到检查项行的 JSON */
    private JSONObject returned() {
        // The item row shows 已填写 once a configuration is returned; the JSON itself sits in
        // detailconfig_json.
        assertEquals("已填写", editor.getModel().getValue("detailconfig", 0));
        return JSON.parseObject((String) editor.getModel().getValue("detailconfig_json", 0));
    }

    private static int rowOf(FormView form, String entry, String field, String value) {
        // Linear search for the first row whose field equals value; the test fails if no row does.
        for (int i = 0; i < form.getModel().getEntryRowCount(entry); i++) {
            if (value.equals(form.getModel().getValue(field, i))) {
                return i;
            }
        }
        throw new AssertionError(value + " not in " + entry);
    }

    @Test
    void alarm() {
        FormView d = detail("alarm", "1");
        // Analysis mode 1 does not score, so the one-vote-veto option is hidden.
        assertFalse(d.getVisibleStates().get("checkvote"));
        d.click("btnok");
        // Confirming with no filter row is refused; after one row is added, the JSON keeps it
        // under filterCondition.filterRow.
        assertEquals("error: “条件配置”不能为空。", d.getMessages().get(0));
        filterRows(d, "filtergridap", "[{\"fieldName\":\"amount\",\"compareType\":\"1\",\"value\":[{\"value\":\"100\"}]}]");
        d.click("btnok");
        assertEquals("amount", returned().getJSONObject("filterCondition").getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
    }

    @Test
    void keyword() {
        FormView d = detail("keyword", "0");
        d.invokeOperation("newentry");
        d.setValue("field", "description", 0);
        // A field row alone is not enough: confirming without a keyword library is refused.
        d.click("btnok");
        assertEquals("error: 请选择“敏感词库”。", d.getMessages().get(0));
        // Choosing library 501 makes it the first id in the item's keywordLibraryIds.
        d.f7Select("keyword", 0, 501L);
        d.click("btnok");
        assertEquals(501, returned().getJSONArray("items").getJSONObject(0).getJSONArray("keywordLibraryIds").get(0));
    }

    @Test
    void billFlowWithTheDateFieldPicker() {
        FormView d = detail("billflow", "0");
        d.click("buttonconfirm");
        // The bill type list must contain a row for the source bill test_bx.
        assertEquals("error: “单据类型”中需要有一行单据是“报销单”。", d.getMessages().get(0));
        d.invokeOperation("newentry");
        d.setValue("billtypenumber", "test_bx", 0);
        d.click("propdisplayname");
        FormView picker = d.lastChild();
        // Finds bizdate in the field picker by its row instead of assuming its position.
        int bizdate = rowOf(picker, "entryentity", "propname", "bizdate");
        picker.selectRows("entryentity", bizdate);
        picker.click("btnok");
        d.click("propdisplayname");
        picker = d.lastChild();
        // Reopening the picker preselects the field chosen before.
        assertEquals(bizdate, ((EntryGrid) picker.getControl("entryentity")).getSelectRows()[0]);
        picker.click("btnok");
        d.click("buttonconfirm");
        assertEquals("bizdate", returned().getJSONArray("detailList").getJSONObject(0).getString("dateFieldName"));
    }

    @Test
    void generalLedger() {
        FormView d = detail("general_ledger", "0");
        // The account picker is refused with a tip while the dimension is still empty; f7Select
        // reports the refusal as false.
        assertFalse(d.f7Select("accountview", -1, 1L));
        assertEquals("tip: 请先选择“核算维度”。", d.getMessages().get(0));
        d.setValue("srcfield", "org");
        d.click("btn_ok");
        // Choosing org as srcfield comes back as fieldNumber.
        assertEquals("org", returned().getString("fieldNumber"));
    }

    @Test
    void statisticsWithTheTargetCondition() {
        FormView d = detail("statistics", "0");
        d.click("btnok");
        // Without a target bill type and a target filter the page only shows a tip.
        assertEquals("tip: 请录入“目标单类型”，“目标单过滤条件”。", d.getMessages().get(0));
        d.setValue("targetbilltype", "test_bx");
        d.click("condition");
        FormView target = d.lastChild();
        filterRows(target, "filtergridap", "[{\"fieldName\":\"amount\",\"compareType\":\"4\",\"value\":[{\"value\":\"100\"}]}]");
        target.click("btnok");
        // A target condition without a date filter row is refused.
        assertEquals("error: 请在“目标单过滤条件”处填写日期类过滤条件。", target.getMessages().get(0));
        // Replacing the rows with a one-month date range is accepted and shown as text on the
        // statistics page.
        filterRows(target, "filtergridap", "[{\"fieldName\":\"bizdate\",\"compareType\":\"IDI_BETWEEN_1M\"}]");
        target.click("btnok");
        assertEquals("业务日期 为 1个月内 ", d.getModel().getValue("condition"));
        // One header dimension using COUNT, labelled 次数.
        d.setValue("dimfieldtype", "HEADER");
        d.invokeOperation("dimnewentry");
        d.setValue("method", "COUNT", 0);
        d.setValue("displaynamedim", "次数", 0);
        d.click("btnok");
        JSONObject config = returned();
        assertEquals("test_bx", config.getString("targetBillType"));
        assertEquals("IDI_BETWEEN_1M", config.getJSONObject("condition").getJSONObject("filterCondition")
                .getJSONArray("filterRow").getJSONObject(0).getString("compareType"));
    }

    @Test
    void invoiceWithItsInterfaceParametersAndDeductions() {
        FormView d = detail("invoice", "0");
        d.click("btnok");
        // The company field is checked first.
        assertEquals("tip: 请录入源单”费用承担公司“。", d.getMessages().get(0));
        d.setValue("companyfield", "org");
        d.setValue("noinvoicetip", "无发票");
        d.setValue("is_enable", true, 0);
        d.setValue("usecustominvoiceparam", true);
        // The custom page takes bill field keys as invoice interface parameters and refuses to
        // close while secret is empty.
        d.click("custominvoiceparam");
        FormView custom = d.lastChild();
        custom.setValue("clientid", "billno");
        custom.click("btnok");
        assertEquals("tip: “secret”参数值为空，请检查票据检查的参数配置。", custom.getMessages().get(0));
        custom.setValue("secret", "description");
        custom.setValue("bxd_key", "billno");
        custom.click("btnok");
        d.click("point_deduct_config");
        FormView deduct = d.lastChild();
        // Deduction row 0 at 50 percent is returned as percent 50 in deductionGradeConfigList.
        deduct.setValue("deduct_proportion", 50, 0);
        deduct.click("save");
        d.click("btnok");
        JSONObject config = returned();
        assertEquals("description", config.getJSONObject("customInvoiceParam").getString("secret"));
        assertEquals(50, config.getJSONArray("deductionGradeConfigList").getJSONObject(0).getIntValue("percent"));
        assertTrue(config.getBooleanValue("certifiedOfInvoice"));
    }

    @Test
    void invoiceCustomRuleOnAnInvoiceType() {
        FormView d = detail("invoice", "1");
        d.setValue("companyfield", "org");
        // 两项火车票规则，第二项有自己的名称；切回第一项后第一项的规则仍在
        for (String name : new String[] {"", "第二项"}) {
            d.click("additem");
            d.setValue("invoicetype", "idi_traininvoice");
            d.setValue("checkname", name);
            // Rule row 0 of the current item is selected before its condition editor opens.
            d.selectRows("rulelist", 0);
            d.click("rule");
            FormView rule = d.lastChild();
            // totalamount of the train ticket comes back translated to its caption in exprTran, as
            // the assertion below shows.
            rule.setValue("fexpression", "idi_traininvoice_billObj.totalamount > 500");
            rule.click("btnok");
            d.setValue("title", "火车票金额", 0);
            d.setValue("showwords", "火车票超过500元", 0);
        }
        d.selectRows("itementry", 0);
        d.click("btnok");
        JSONObject custom = returned().getJSONArray("customList").getJSONObject(0);
        assertEquals("idi_traininvoice", custom.getString("invoiceType"));
        assertEquals("价税合计 > 500", custom.getJSONArray("ruleList").getJSONObject(0).getJSONObject("condition").getString("exprTran"));
        // 再次打开时各行显示自己的名称
        editor.click("detailconfig");
        // The item with an empty name is shown by its invoice type name, 火车票; the second item
        // shows its own name.
        assertEquals("火车票 第二项", editor.lastChild().getModel().getValue("invoicetype_txt", 0) + " "
                + editor.lastChild().getModel().getValue("invoicetype_txt", 1));
    }

    @Test
    void linkupBillRuleFromTheConditionEditor() {
        FormView d = detail("linkup_bill", "0");
        d.click("btnok");
        assertEquals("tip: 请录入“检查目标”。", d.getMessages().get(0));
        d.setValue("checktype", "CheckBillContent");
        d.setValue("relation", "self");
        d.invokeOperation("newentry");
        d.setValue("multitle", "金额超限", 0);
        d.click("rule");
        FormView condition = d.lastChild();
        condition.setValue("fexpression", "test_bx_billObj.amount > 5000");
        condition.click("btnok");
        // 两条规则的脚本以分号拼接后做分录校验
        d.invokeOperation("newentry");
        d.setValue("multitle", "金额过小", 1);
        d.click("rule");
        condition = d.lastChild();
        condition.setValue("fexpression", "test_bx_billObj.amount < 10");
        condition.click("btnok");
        d.click("btnok");
        // detailconfig_json holds one object per rule row; index 1 is the second rule.
        assertEquals("test_bx_billObj.amount < 10", JSON.parseArray((String) editor.getModel().getValue("detailconfig_json", 0))
                .getJSONObject(1).getJSONObject("rule").getString("script"));
        // relation self is stored in upper case.
        assertEquals("SELF", JSON.parseObject((String) editor.getModel().getValue("linkupbillconfig_json", 0)).getString("relation"));
    }

    /** 没有自定义描述的规则（如引入的方案）再次打开时显示翻译后的表达式 */
    @Test
    void linkupRuleWithoutDescriptionReopens() {
        // The detail page is closed without confirming, and the rule JSON is then written straight
        // into the item row.
        detail("linkup_bill", "0").close();
        editor.setValue("detailconfig_json", "[{\"name\":\"金额超限\",\"rule\":{\"expression\":\"test_bx_billObj.amount > 5000\","
                + "\"exprTran\":\"金额 > 5000\",\"script\":\"test_bx_billObj.amount > 5000\"}}]", 0);
        editor.click("detailconfig");
        // With no description the rule column shows exprTran rather than the raw expression.
        assertEquals("金额 > 5000", editor.lastChild().getModel().getValue("rule", 0));
    }

    @Test
    void linkupTargetQueryRule() {
        FormView d = detail("linkup_bill", "0");
        d.setValue("checktype", "CheckBillExists");
        d.setValue("relation", "custom");
        // Even with the target bill chosen, confirming still needs a query rule.
        d.f7Select("target", -1, "test_bx");
        d.click("btnok");
        assertEquals("tip: 请录入“目标单查找规则”。", d.getMessages().get(0));
        d.click("targetqueryrule");
        FormView rule = d.lastChild();
        // With compareType 41 and value amount the page shows amount = amount, and the code 41 is
        // kept in matchCondition.
        filterRows(rule, "filtergridap", "[{\"fieldName\":\"amount\",\"compareType\":\"41\",\"value\":[{\"value\":\"amount\"}]}]");
        rule.click("btnok");
        assertEquals("amount = amount", d.getModel().getValue("targetqueryrule"));
        d.click("btnok");
        assertEquals("41", JSON.parseObject((String) editor.getModel().getValue("linkupbillconfig_json", 0))
                .getJSONObject("matchCondition").getJSONObject("filterCondition").getJSONArray("filterRow").getJSONObject(0).getString("compareType"));
    }

    /** 其他租户的目标单从单据类型列表中选取 */
    @Test
    void linkupCrossTenantBillTypePicker() {
        FormView d = detail("linkup_bill", "0");
        d.setValue("relation", "custom");
        d.click("targetbill");
        // The bill picker needs a tenant first.
        assertEquals("message: 请先选择“租户”。", d.getMessages().get(0));
        // Adds tenant row 901 to the data store so it can be picked.
        DataStore.load("{\"ctsy_tenant\": [{\"id\": 901, \"number\": \"T2\", \"tenantid\": \"t2\", \"accountid\": \"a2\"}]}");
        d.f7Select("tenant", -1, 901L);
        d.click("targetbill");
        ListView picker = (ListView) d.lastChild();
        picker.selectListRows("test_bx");
        picker.returnSelected();
        // Picking test_bx fills both the number field and the name field, 报销单.
        assertEquals("test_bx 报销单", d.getModel().getValue("targetbillnum") + " " + d.getModel().getValue("targetbill"));
    }

    /** 模板在视觉识别许可之后（许可被拒绝）；文件名规则不需要许可 */
    @Test
    void attachmentFileNameRule() {
        FormView d = detail("attachment", "0");
        // The template picker is refused without the visual recognition subscription; confirming
        // in template mode then asks for a template.
        assertFalse(d.f7Select("validtemplate", -1, 1L));
        assertEquals("tip: 如需使用预置模板，请先订阅AI服务云-视觉识别服务。", d.getMessages().get(0));
        d.click("btnok");
        assertEquals("tip: 请选择预置模板。", d.getMessages().get(1));
        // Check type 2 is the file name mode used below.
        d.setValue("checktype", "2");
        d.invokeOperation("newentry");
        d.setValue("multitle", "发票附件", 0);
        d.click("rule");
        FormView condition = d.lastChild();
        condition.click("addcondition");
        condition.setValue("value", "发票", 0);
        condition.click("btnok");
        d.click("btnok");
        // A contains row for 发票 becomes a null check plus a contains test on filename, with a
        // trailing space.
        assertEquals("!isNull(filename) && filename.contains(\"发票\") ", returned().getJSONArray("ruleList").getJSONObject(0)
                .getJSONObject("rule").getString("script"));
    }

    /** 文件名条件：未填值的行提示填值；“为空”的行不需要值，保存后再次打开详细设置仍能显示 */
    @Test
    void attachmentFileNameRowsWithoutValue() {
        FormView d = detail("attachment", "0");
        d.setValue("checktype", "2");
        d.invokeOperation("newentry");
        d.setValue("multitle", "无附件", 0);
        d.click("rule");
        FormView c = d.lastChild();
        c.click("addcondition");
        c.click("btnok");
        // A row added without a value is refused, and the message names its row number.
        assertEquals("error: 请填写基础条件第1行值。", c.getMessages().get(0));
        // Compare type 11 (为空) needs no value, so confirming adds no second message.
        c.setValue("comparetype", "11", 0);
        c.click("btnok");
        assertEquals(1, c.getMessages().size(), c.getMessages().toString());
        d.click("btnok");
        assertEquals("isNull(filename) ", returned().getJSONArray("ruleList").getJSONObject(0)
                .getJSONObject("rule").getString("script"));
        editor.click("detailconfig");
        // Reopening shows the rule as the empty-check text.
        assertEquals("附件名称 为空", editor.lastChild().getModel().getValue("rule", 0).toString().trim());
    }

    @Test
    void aiAttachmentWithATemplateOfTheSourceBill() {
        FormView d = detail("aiattachment", "0");
        d.click("btnok");
        // The template is required first.
        assertEquals("tip: 请选择“附件模板”。", d.getMessages().get(0));
        // Template 801 comes back as its number T1 in fgptasTemplate.
        d.f7Select("fgptastemplate", -1, 801L);
        d.click("gptrule");
        FormView rule = d.lastChild();
        // The rule text is kept as written, as gptRule of the first risk tip.
        rule.setValue("textareafield", "发票金额不得超过报销金额");
        rule.click("btnok");
        d.setValue("gpttip", "金额风险", 0);
        d.click("btnok");
        JSONObject config = returned();
        assertEquals("T1", config.getJSONArray("fgptasTemplate").getJSONObject(0).getString("number"));
        assertEquals("发票金额不得超过报销金额", config.getJSONArray("gptRiskTipList").getJSONObject(0).getString("gptRule"));
        assertEquals("P1", config.getJSONObject("gptRiskTip").getString("number"));
    }
}

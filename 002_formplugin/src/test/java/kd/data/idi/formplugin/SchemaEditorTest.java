/*
 * Tests the schema editor. The first test builds a schema with two categories and two items, fills
 * the grade configuration, moves an item to the other category, and saves through the disclaimer.
 * It then checks the rule_tag JSON of the saved row. The second test checks that picking a rule
 * repository is licence-gated, and that a picked repository becomes an AI attachment item.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** F3 方案编辑（IDISchemaFormPlugin），含评级（IDIGradeFormPlugin）、移动检查项（IDIMoveDecisionFormPlugin）和免责声明（IDIDisclaimerFormPlugin） */
class SchemaEditorTest extends FormsTestBase {
    /**
     * Item i1 checks the description field against keyword library 501. Both items use this same
     * configuration.
     */
    static final String KEYWORD_CONFIG = "{\"items\":[{\"itemId\":\"i1\",\"propertyName\":\"description\",\"keywordLibraryIds\":[501]}]}";

    @Test
    void twoCategoriesGradedItemMovedAndSaved() {
        FormView ed = past("idi_schema_config", params());
        ed.setValue("number", "S9");
        ed.setValue("name", "报销检查");
        ed.setValue("sourceentitynumber", "test_bx");
        ed.itemClick("bar_c", "c_btnadd");
        ed.itemClick("bar_c", "c_btnadd");
        ed.setValue("c_name", "分类一", 0);
        ed.setValue("c_name", "分类二", 1);
        // Selecting the first category makes the items below be added to it.
        ed.selectRows("c_panel", 0);
        // Row 0 becomes a keyword item scored 60, and row 1 a news item scored 40 (60 - 20 * 1).
        for (int row = 0; row < 2; row++) {
            ed.itemClick("bar_d", "d_btnadd");
            ed.setValue("d_multiname", "敏感词" + row, row);
            ed.setValue("match_type", row == 0 ? "keyword" : "news", row);
            ed.setValue("decisionremark", 60 - 20 * row, row);
            ed.setValue("detailconfig_json", KEYWORD_CONFIG, row);
        }
        ed.itemClick("bar_main", "btnsave");
        // The first save is refused until the grade configuration is filled in.
        assertEquals("tip: 请填写“总分配置”。", ed.getMessages().get(0));

        ed.click("gradeconfig");
        ed.lastChild().click("btnok");
        assertEquals("已填写", ed.getModel().getValue("gradeconfig"));

        // Moves the news item (row 1) to the second category, which leaves one item under the
        // first category.
        ed.selectRows("d_panel", 1);
        ed.invokeOperation("move");
        FormView move = ed.lastChild();
        move.setValue("area", ed.getModel().getValue("c_id", 1));
        move.click("btnok");
        assertEquals(1, ed.getModel().getEntryRowCount("d_panel"));

        ed.itemClick("bar_main", "btnsave");
        // 含新闻检查项：接受免责声明后保存
        ed.lastChild().click("btnok");
        ed.answerConfirm(MessageBoxResult.Yes);
        DynamicObject saved = QueryServiceHelper.queryOne("idi_schema", "enable,rule_tag", new QFilter("number", "=", "S9").toArray());
        assertEquals("1", saved.getString("enable"));
        JSONObject rule = JSON.parseObject(saved.getString("rule_tag"));
        JSONArray areas = rule.getJSONArray("area");
        // In rule_tag, area index 1 is the second category, now holding the moved item. Area index
        // 0 keeps the keyword item with library 501.
        assertEquals("分类二", areas.getJSONObject(1).getJSONObject("localeTitle").getString("zh_CN"));
        assertEquals("敏感词1", areas.getJSONObject(1).getJSONArray("decision").getJSONObject(0).getString("name"));
        assertEquals(501, areas.getJSONObject(0).getJSONArray("decision").getJSONObject(0)
                .getJSONObject("keywordConfig").getJSONArray("items").getJSONObject(0).getJSONArray("keywordLibraryIds").get(0));
        assertEquals(2, rule.getJSONArray("grade").size());
    }

    /** IDIAISchemaFormPlugin：规则库在 AI 许可检查之后；许可检查之后，选中的每个规则库成为一个检查项 */
    @Test
    void ruleRepositoryBecomesAnAiAttachmentItem() {
        FormView ed = past("idi_schema_config", params());
        ed.setValue("sourceentitynumber", "test_bx");
        ed.itemClick("bar_c", "c_btnadd");
        ed.selectRows("c_panel", 0);
        ed.itemClick("bar_d", "rulerepo");
        // The rule-repository button fails the AI licence check, so only a message appears and no
        // picker opens.
        assertEquals("message: 当前环境没有许可分组618的许可，请联系管理员。", ed.getMessages().get(0));
        assertNull(ed.lastChild());

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(901L));
        // Calls the second plugin's closed callback directly with action setRuleRepo and
        // repository 901, as if the picker had returned that selection.
        ed.getPlugins().get(1).closedCallBack(new ClosedCallBackEvent(ed, "setRuleRepo", picked));
        assertEquals("差旅规则库", ed.getModel().getValue("d_multiname", 0).toString());
        assertEquals("aiattachment", ed.getModel().getValue("match_type", 0));
        JSONObject config = JSON.parseObject((String) ed.getModel().getValue("detailconfig_json", 0));
        // The repository's template list is carried into fgptasTemplate of the new item's detail
        // configuration.
        assertEquals("T1", config.getJSONArray("fgptasTemplate").getJSONObject(0).getString("number"));
    }
}

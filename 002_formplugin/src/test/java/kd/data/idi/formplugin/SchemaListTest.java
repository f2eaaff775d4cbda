/*
 * Tests the schema list. Opening the list normally is refused. Enabling a news schema waits until
 * the disclaimer is accepted and records the acceptance. Editing operations open the editor, which
 * the licence then refuses. Results can be cleared, and a schema can be exported and imported
 * back. Most tests open the list through pastList so that they start after the licence check.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;

/** F1 检查方案列表（IDISchemaListPlugin） */
class SchemaListTest extends FormsTestBase {
    /**
     * Licence refusal text. It is asserted both as the list's refusal and, with an "error: "
     * prefix, as an editor message.
     */
    private static final String NO_LICENCE = "当前环境没有许可分组“PRO_IDI”的许可，请联系管理员。";

    @Test
    void openingTheListTheNormalWayIsRefused() {
        // Opened without PastLicence, the list is refused with the licence message.
        FormView list = FormView.open(listOf("idi_schema"));
        assertEquals(NO_LICENCE, list.getRefusal());
    }

    @Test
    void enablingANewsSchemaWaitsForTheDisclaimer() {
        ListView list = pastList("idi_schema");
        assertEquals("旧描述", list.getRows().get(0).getString("multidesc"));
        // Enabling schema 11 opens the disclaimer first and leaves enable at 0 until the user
        // accepts.
        list.selectListRows(11L);
        list.invokeOperation("enable");
        FormView disclaimer = list.lastChild();
        assertEquals("idi_disclaimer", disclaimer.getFormShowParameter().getFormId());
        assertEquals("0", stored("idi_schema", 11).getString("enable"));

        assertEquals("新闻数据来自第三方，仅供参考。", ((Label) disclaimer.getControl("content")).getText());
        // 接受免责声明后再次启用
        disclaimer.click("btnok");
        assertEquals("1", stored("idi_schema", 11).getString("enable"));
        // 接受记录：参数编码、接受人、接受方式、声明内容
        DynamicObject log = QueryServiceHelper.queryOne("idi_accept_log", "number,acceptor,accepttype,content", null);
        assertEquals("data_disclaimer 1 1 新闻数据来自第三方，仅供参考。", log.getString("number") + " " + log.getLong("acceptor")
                + " " + log.getString("accepttype") + " " + log.getString("content"));
    }

    @Test
    void listOperationsOpenTheEditorWhichTheLicenceRefuses() {
        ListView list = pastList("idi_schema");
        // new opens the editor, whose licence check fails, so an error is shown and no child view
        // remains.
        list.invokeOperation("new");
        assertEquals("error: " + NO_LICENCE, list.getMessages().get(0));
        assertNull(list.lastChild());

        // copy accepts only one row. Two selected rows produce the batch error as the second
        // message.
        list.selectListRows(11L, 12L);
        list.invokeOperation("copy");
        assertEquals("error: 不支持批量操作，请重新选择数据。", list.getMessages().get(1));

        // Holding schema 11 open in an editor locks it. modify therefore asks for confirmation
        // first, and after Yes the editor is refused as with new. Closing the editor releases the
        // lock.
        FormView editing = past("idi_schema_config", params("billId", 11L));
        list.selectListRows(11L);
        list.invokeOperation("modify");
        assertTrue(list.getConfirms().get(0).message.startsWith("数据已被锁定"));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("error: " + NO_LICENCE, list.getMessages().get(2));
        editing.close();

        DataStore.load("{\"idi_schemaexeresult\": [{\"id\": 90}]}");
        // deleteresult removes every execution-result row, including the one just loaded.
        list.invokeOperation("deleteresult");
        assertEquals(0, QueryServiceHelper.query("idi_schemaexeresult", "id", null).size());
    }

    /** F2 从列表引出后删除的方案，由引出的文件引入，规则一并恢复 */
    @Test
    void exportThenImport() {
        // Keeps the rule before export so the imported row can be compared with it.
        String rule = stored("idi_schema", 12).getString("rule_tag");
        ListView list = pastList("idi_schema");
        list.selectListRows(12L);
        list.invokeOperation("schemaexport");
        String url = list.getDownloads().get(0);
        // Deletes schema 12 directly in the store, so only the exported file can bring it back.
        DataStore.get().delete("idi_schema", 12L);

        list.upload("toolbarap", url);
        assertEquals("success: 导入数据成功。", list.getMessages().get(0));
        DynamicObject back = QueryServiceHelper.queryOne("idi_schema", "name,rule_tag", new QFilter("number", "=", "S2").toArray());
        assertEquals("敏感词检查", back.getString("name"));
        assertEquals(rule, back.getString("rule_tag"));
    }
}

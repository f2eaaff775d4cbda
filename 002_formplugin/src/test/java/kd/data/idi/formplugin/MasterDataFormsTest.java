/*
 * Tests the master-data forms. A keyword library that a schema references cannot be deleted. A
 * system parameter is range-checked and its cached value is refreshed on save. A custom check-item
 * type keeps its parameter entries and is enabled on save. The AI-audit customisation and
 * URL-frame forms take their settings from custom parameters. Each test drives the forms the way a
 * user would and then asserts on the messages and on the rows stored afterwards.
 */
package kd.data.idi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.IFrame;
import kd.bos.list.ListView;
import kd.bos.standin.DataStore;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;

/** F6 敏感词库，F7 系统参数，F8 自定义检查项类型，F9 AI审核定制，F11 在框架中显示地址 */
class MasterDataFormsTest extends FormsTestBase {

    /**
     * A BillShowParameter with a primary key opens the stored record, so the model starts from the
     * saved row instead of a new blank one.
     */
    private static FormView openStored(String formId, long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormView.open(p);
    }

    @Test
    void keywordLibraryUsedByASchemaIsNotDeleted() {
        ListView list = (ListView) FormView.open(listOf("idi_keyword_library"));
        list.selectListRows(501L);
        list.invokeOperation("delete");
        assertEquals("tip: 存在引用，不允许删除。", list.getMessages().get(0));
        assertNotNull(stored("idi_keyword_library", 501));
        list.selectListRows(502L);
        list.invokeOperation("delete");
        assertNull(stored("idi_keyword_library", 502));
    }

    @Test
    void parameterIsValidatedAndItsCacheFlushedOnSave() {
        // Sets row 2 so that numb_all starts at 300. The cached entry is then dropped so that
        // getNumbAll reads this stored value and not one cached by an earlier test.
        DataStore.load("{\"idi_param_config\": [{\"id\": 2, \"param_key\": \"numb_all\", \"param_val\": \"300\"}]}");
        CacheManager.del("param", "numb_all");
        assertEquals(300, ParamFactory.getNumbAll());
        FormView form = openStored("idi_param_config", 2);
        // 5000 is outside (0,4000], so the save is refused and the cached value stays at 300.
        form.setValue("param_val", "5000");
        form.invokeOperation("save");
        assertEquals("tip: 只能输入(0,4000]范围内的整数。", form.getMessages().get(0));
        assertEquals(300, ParamFactory.getNumbAll());
        form.setValue("param_val", "200");
        form.invokeOperation("save");
        // After a valid save the new value 200 is returned at once, which shows the save dropped
        // the cached 300.
        assertEquals(200, ParamFactory.getNumbAll());
        // Drops the cached 200 so that later tests read numb_all fresh.
        CacheManager.del("param", "numb_all");

        ListView list = (ListView) FormView.open(listOf("idi_param_config"));
        // Modifying this parameter row is refused with a tip, and no child editor is left open.
        list.selectListRows(1330244124133102592L);
        list.invokeOperation("modify");
        assertEquals("tip: 不允许修改数据安全免责声明相关的系统参数。", list.getMessages().get(0));
        assertNull(list.lastChild());
    }

    @Test
    void customCheckItemTypeSavesItsParametersAndEnables() {
        DataStore.load("{\"idi_decision_extinfo\": [{\"id\": 7, \"number\": \"EXT1\", \"name\": \"外部检查\", \"ext_type\": \"mservice\","
                + " \"srcentitynum\": \"test_bx\", \"methodparams_tag\": \"[{\\\"param_name\\\":\\\"a\\\",\\\"param_value\\\":\\\"1\\\"}]\"}]}");
        FormView form = openStored("idi_decision_extinfo", 7);
        // The stored ext_type mservice is shown as service type biz, and the single parameter in
        // methodparams_tag becomes one entry row.
        assertEquals("biz", form.getModel().getValue("service_type"));
        assertEquals(1, form.getModel().getEntryRowCount("paramentryentity"));
        // The new second row repeats the existing parameter name "a", so the save reports a
        // duplicate.
        form.invokeOperation("newentry_param");
        form.setValue("param_name", "a", 1);
        form.invokeOperation("save");
        assertEquals("error: 微服务接口参数名“a”已存在，请检查。", form.getMessages().get(0));

        // After the rename to "b", save asks for a confirmation. Answering Yes stores the record
        // as enabled, copies srcentitynum into the srcentitynums collection, and writes both
        // parameters back in entry order.
        form.setValue("param_name", "b", 1);
        form.invokeOperation("save");
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", stored("idi_decision_extinfo", 7).getString("enable"));
        assertEquals("test_bx", stored("idi_decision_extinfo", 7).getDynamicObjectCollection("srcentitynums").get(0).getString("fbasedataid_id"));
        assertEquals("[a, b]", JSON.parseArray(stored("idi_decision_extinfo", 7).getString("methodparams_tag"))
                .stream().map(p -> ((JSONObject) p).getString("param_name")).collect(Collectors.toList()).toString());
    }

    @Test
    void aiAuditCustomisationAndUrlFrameTakeTheirParameters() {
        FormView custom = FormView.open("idi_aiauditcustom", params("useorgId", "100000"));
        // The generated number is expected to be 16 characters long, and the useorgId custom
        // parameter ends up as the long value createOrg_id.
        assertEquals(16, custom.getModel().getValue("number").toString().length());
        assertEquals(100000L, custom.getModel().getDataEntity().getLong("createOrg_id"));

        FormView frame = FormView.open("idi_viewurl", params("viewUrl", "http://127.0.0.1/report"));
        assertEquals("http://127.0.0.1/report", ((IFrame) frame.getControl("iframeap")).getSrc());
        // With no viewUrl parameter, the iframe control is hidden.
        assertFalse(FormView.open("idi_viewurl", params()).getVisibleStates().get("iframeap"));
    }
}

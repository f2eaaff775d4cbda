/*
 * Gives every form-plugin test the same starting data and a set of small helpers. Before each test
 * the store is cleared and reloaded from forms-data.json, so rows written by one test are not seen
 * by the next. The helpers build show parameters, open lists and forms past the licence check,
 * enter filter rows into a grid, and read a stored row back by id for assertions.
 */
package kd.data.idi.formplugin;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.PastLicence;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;

/** 数据为 forms-data.json：单据 test_bx，方案 S1（新闻检查项，未启用）和 S2（敏感词库 501） */
abstract class FormsTestBase {
    /**
     * The reset comes before the load, so the data always matches the resource file and never
     * includes leftovers from an earlier test.
     */
    @BeforeEach
    void loadStore() {
        DataStore.reset();
        DataStore.loadResource("forms-data.json");
    }

    /**
     * Keys and values alternate, so params("a", 1, "b", 2) gives {a=1, b=2}. A repeated key keeps
     * the later value. An odd argument count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static ListShowParameter listOf(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return p;
    }

    /** 在插件的许可检查之后打开的列表 */
    static ListView pastList(String entity) {
        return (ListView) PastLicence.open(listOf(entity));
    }

    /** 在插件的许可检查之后打开的表单 */
    static FormView past(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return PastLicence.open(p);
    }

    /** 用户在过滤控件中录入过滤行（SimpleFilterRow 的 JSON 数组） */
    static void filterRows(FormView form, String grid, String rowsJson) {
        ((FilterGrid) form.getControl(grid)).SetValue(JSON.parseObject("{\"filterRow\":" + rowsJson + "}", FilterCondition.class));
    }

    /**
     * Returns the row as it is stored now, so tests can check what an operation actually saved.
     */
    static DynamicObject stored(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}

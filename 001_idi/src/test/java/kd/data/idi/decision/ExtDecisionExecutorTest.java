package kd.data.idi.decision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.data.idi.sdk.IExtDecisionPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.SchemaExecutor;

/**
 * 扩展检查项：检查项类型为扩展类型的ID，插件返回的结果有告警时全额扣分
 */
class ExtDecisionExecutorTest {

    /** 按参数 status 返回检查结果的插件 */
    public static class StatusPlugin implements IExtDecisionPlugin {
        @Override
        public String execute(String srcEntityNumber, Object billPk, String decisionName, Map<String, String> paramMap) {
            return "[{\"status\":\"green\",\"showText\":\"ok\"},{\"status\":\"" + paramMap.get("status") + "\",\"showText\":\""
                    + decisionName + ":" + billPk + "\"}]";
        }
    }

    @BeforeEach
    void setUp() {
        DataStore.reset();
        DataStore.load("{\"$metadata\": [{\"number\": \"bos_entityobject\", \"type\": \"basedata\", \"idType\": \"text\","
                + " \"fields\": [{\"key\": \"number\", \"type\": \"text\"}]}],"
                + " \"bos_entityobject\": [{\"id\": \"er_bill\", \"number\": \"er_bill\"}],"
                + " \"idi_decision_extinfo\": [{\"id\": 5, \"number\": \"E1\", \"name\": \"外部检查\", \"enable\": \"1\", \"ext_type\": \"plugin\","
                + " \"plugin_class\": \"" + StatusPlugin.class.getName() + "\", \"srcentitynums\": [\"er_bill\"],"
                + " \"methodparams_tag\": \"[{\\\"param_name\\\":\\\"status\\\",\\\"param_value\\\":\\\"alarming\\\"}]\"}]}");
    }

    @Test
    void pluginResultDecidesStatusAndDeduction() {
        assertEquals("E1", new DecisionTypeExtInfoService().findAvailableExtInfo("er_bill").get(0).getNumber());
        assertNull(new DecisionTypeExtInfoService().queryByMatchType("alarm"));
        Schema schema = new Schema();
        schema.setAnalysisMode("0");
        SchemaContext context = SchemaContext.create();
        context.setSchema(schema);
        context.setEntityType("er_bill");
        context.setSelfBill(BusinessDataServiceHelper.newDynamicObject("idi_decision_extinfo"));
        context.getSelfBill().set("id", 42L);
        Decision decision = new Decision();
        decision.setName("外部");
        decision.setMatchType("5");

        DecisionResult result = new SchemaExecutor() {
            DecisionResult run() {
                return findDecisionExecutor("5").execute(context, decision);
            }
        }.run();
        assertEquals("alarming", result.getStatus());
        assertEquals("外部:42", result.getShowText());
        assertEquals(2, result.getApiDecisionResultItems().size());
        assertEquals(0, new BigDecimal(100).compareTo(result.getDeductPercent()));
    }
}

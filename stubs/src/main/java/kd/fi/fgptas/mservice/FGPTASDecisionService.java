// Stand-in of the AI finance assistant app (fi.fgptas): audit decisions on a bill, computed from the store: a rule
// repository's rules (fgptas_rule_repo) checked on the bill, and the risk tip that compares the bill's fields with
// the values found in its pre-processed attachments (fgptas_preprocess), in place of the large model.
package kd.fi.fgptas.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FGPTASDecisionService {
    /** param: ruleRepoId, descript, billId, entityNumber, ... -> {status, showText, llmParticipateStatus, fileNames}. */
    public String executeRuleRepoDecision(String param) {
        JSONObject p = JSON.parseObject(param);
        Object billId = p.get("billId");
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(p.get("ruleRepoId"), "fgptas_rule_repo");
        if (repo == null) {
            return answer("error", "规则库不存在：" + p.get("ruleRepoId"), "4", billId);
        }
        List<DynamicObject> rules = repo.getDynamicObjectCollection("ruleentry");
        if (rules.isEmpty()) {
            return answer("miss", p.getString("descript"), "4", billId);
        }
        List<String> tips = new ArrayList<>();
        for (DynamicObject rule : rules) {
            QFilter ruleFilter = new QFilter(field(p, rule.getString("field")), rule.getString("compare"), rule.getString("value"));
            if (!QueryServiceHelper.exists(p.getString("entityNumber"), new QFilter[]{new QFilter("id", "=", billId), ruleFilter})) {
                tips.add(rule.getString("tip"));
            }
        }
        return tips.isEmpty() ? answer("green", p.getString("descript"), "4", billId)
                : answer("alarming", String.join("；", tips), "4", billId);
    }

    /**
     * param: templateIds, billFields, billId, entityNumber, descript, checkTemplateMapFields {template id: [element]},
     * promptId, ... : each bill field's value must be among the checked element values of the recognised attachments.
     */
    public String executeLLMDecision(String param) {
        JSONObject p = JSON.parseObject(param);
        Object billId = p.get("billId");
        if (!QueryServiceHelper.exists("gai_prompt", p.get("promptId"))) {
            return answer("error", "提示词不存在：" + p.get("promptId"), "3", billId);
        }
        List<Long> templateIds = p.getJSONArray("templateIds").toJavaList(Long.class);
        JSONObject checkFields = p.getJSONObject("checkTemplateMapFields");
        List<String> attachmentValues = new ArrayList<>();
        for (Map<String, Object> file : IModalPreProcessService.preProcessed(billId)) {
            Long template = (Long) file.get("attachTemplate");
            if (!templateIds.contains(template) || !"1".equals(file.get("auditElementStatus"))) {
                continue;
            }
            List<String> wanted = checkFields == null || checkFields.getJSONArray(String.valueOf(template)) == null ? null
                    : checkFields.getJSONArray(String.valueOf(template)).toJavaList(String.class);
            JSONObject.parseObject((String) file.get("auditElementResult")).forEach((element, value) -> {
                if (wanted == null || wanted.isEmpty() || wanted.contains(element)) {
                    attachmentValues.add(text(value));
                }
            });
        }
        if (attachmentValues.isEmpty()) {
            return answer("miss", "没有可供检查的附件识别结果", "4", billId);
        }
        List<String> tips = new ArrayList<>();
        for (Object billField : p.getJSONArray("billFields")) {
            String field = field(p, (String) billField);
            for (DynamicObject row : QueryServiceHelper.query(p.getString("entityNumber"), field,
                    new QFilter[]{new QFilter("id", "=", billId)})) {
                String value = text(row.get(field));
                if (!value.isEmpty() && !attachmentValues.contains(value)) {
                    tips.add(String.format("附件中未找到单据的%s：%s", billField, value));
                }
            }
        }
        String desc = p.getString("descript");
        return tips.isEmpty() ? answer("green", desc, "1", billId)
                : answer("alarming", (desc == null || desc.isEmpty() ? "" : desc + "：") + String.join("；", tips), "1", billId);
    }

    /** A bill field path, without a leading "entity." */
    private static String field(JSONObject p, String path) {
        String prefix = p.getString("entityNumber") + ".";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    private static String text(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString().trim();
    }

    private static String answer(String status, String showText, String llmStatus, Object billId) {
        JSONObject result = new JSONObject(true);
        result.put("status", status);
        result.put("showText", showText);
        result.put("llmParticipateStatus", llmStatus);
        result.put("fileNames", IModalPreProcessService.preProcessed(billId).stream().map(f -> f.get("attachName")).toArray());
        return result.toJSONString();
    }
}

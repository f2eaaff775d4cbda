// Stand-in of the AI finance assistant app (fi.fgptas): audit elements of attachment templates (fgptas_attachtemplate)
// and the pre-processing results of a bill's attachments (fgptas_preprocess rows) from the store.
package kd.fi.fgptas.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class IModalPreProcessService {
    /** template id -> {number, name, details: [{groupName, groupNo, isEntry, auditElementList: [{elementNo, elementName, fieldType}]}]}. */
    public Map<Long, Map<String, Object>> queryAuditElement(List<Object> templateIds) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject template : BusinessDataServiceHelper.load("fgptas_attachtemplate", "id",
                new QFilter[]{new QFilter("id", "in", templateIds)}, "id")) {
            List<Map<String, Object>> details = new ArrayList<>();
            for (DynamicObject group : template.getDynamicObjectCollection("groupentry")) {
                List<Map<String, Object>> elements = new ArrayList<>();
                for (DynamicObject element : group.getDynamicObjectCollection("elemententry")) {
                    Map<String, Object> e = new HashMap<>();
                    e.put("elementNo", element.getString("elementno"));
                    e.put("elementName", element.getString("elementname"));
                    e.put("fieldType", element.getString("fieldtype"));
                    elements.add(e);
                }
                Map<String, Object> g = new HashMap<>();
                g.put("groupName", group.getString("groupname"));
                g.put("groupNo", group.getString("groupno"));
                g.put("isEntry", group.getBoolean("isentry"));
                g.put("auditElementList", elements);
                details.add(g);
            }
            Map<String, Object> info = new HashMap<>();
            info.put("number", template.getString("number"));
            info.put("name", template.getString("name"));
            info.put("details", details);
            result.put(template.getLong("id"), info);
        }
        return result;
    }

    /**
     * {success, needExecuteDecision, data: [{attachTemplate, auditElementStatus, attachName, llmParticipateStatus,
     * auditElementResult}], decisionTips}: the decision needs running once the bill's attachments are pre-processed.
     */
    public Map<String, Object> getPreProcessResult(Object billId) {
        List<Map<String, Object>> data = preProcessed(billId);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("needExecuteDecision", !data.isEmpty());
        result.put("data", data);
        if (data.isEmpty()) {
            result.put("decisionTips", "单据附件尚未预处理：" + billId);
        }
        return result;
    }

    static List<Map<String, Object>> preProcessed(Object billId) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fgptas_preprocess",
                "attachtemplate,attachname,auditelementstatus,llmparticipatestatus,auditelementresult_tag",
                new QFilter[]{new QFilter("billid", "=", billId)}, "id")) {
            Map<String, Object> r = new HashMap<>();
            r.put("attachTemplate", row.getLong("attachtemplate"));
            r.put("attachName", row.getString("attachname"));
            r.put("auditElementStatus", row.getString("auditelementstatus"));
            r.put("llmParticipateStatus", row.getString("llmparticipatestatus"));
            r.put("auditElementResult", row.getString("auditelementresult_tag"));
            data.add(r);
        }
        return data;
    }
}

// Stand-in of the AI finance assistant app (fi.fgptas): the attachment templates of rule repositories (fgptas_rule_repo).
package kd.fi.fgptas.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RuleRepoService {
    /** rule repository id (text) -> [{templateId, templateNumber}]. */
    public Map<String, List<Map<String, Object>>> getTemplateByRuleRepoIds(List<Object> ruleRepoIds) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject repo : BusinessDataServiceHelper.load("fgptas_rule_repo", "id,templates",
                new QFilter[]{new QFilter("id", "in", ruleRepoIds)})) {
            List<Map<String, Object>> templates = new ArrayList<>();
            for (DynamicObject t : repo.getDynamicObjectCollection("templates")) {
                DynamicObject template = t.getDynamicObject("fbasedataid");
                Map<String, Object> m = new HashMap<>();
                m.put("templateId", template.getLong("id"));
                m.put("templateNumber", template.getString("number"));
                templates.add(m);
            }
            result.put(String.valueOf(repo.getLong("id")), templates);
        }
        return result;
    }
}

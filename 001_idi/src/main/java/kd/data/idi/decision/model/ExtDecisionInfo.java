/*
 * Reads one extension check-type record into final fields, once, in the constructor. Only the
 * parameter map and the entity set are returned live. Parameter pairs are decoded from a JSON
 * list, and the applicable source entities are merged from a single reference field and a
 * multi-select collection.
 */
package kd.data.idi.decision.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 扩展检查项类型（idi_decision_extinfo）：由微服务接口或插件实现的检查项
 */
public class ExtDecisionInfo {

    private final Long id;
    private final String number;
    private final String name;
    private final boolean enable;
    private final DecisionExtType extType;
    private final String cloudId;
    private final String appId;
    private final String serviceName;
    private final String methodName;
    private final String pluginClass;
    private final Integer detailDisplayType;
    private final Map<String, String> methodParams = new LinkedHashMap<>(10);
    private final Set<String> srcEntityNums = new LinkedHashSet<>(4);

    public ExtDecisionInfo(DynamicObject info) {
        id = info.getLong("id");
        number = info.getString("number");
        name = info.getString("name");
        // Enabled only when the stored string is exactly "1"; any other value, including null,
        // reads as disabled.
        enable = "1".equals(info.getString("enable"));
        // Null when the stored type matches no DecisionExtType.
        extType = DecisionExtType.convertFromType(info.getString("ext_type"));
        cloudId = info.getString("cloud_id");
        appId = info.getString("app_id");
        serviceName = info.getString("service_name");
        methodName = info.getString("method_name");
        pluginClass = info.getString("plugin_class");
        String displayType = info.getString("detaildisplaytype");
        // An empty string leaves the field null; a non-numeric string makes Integer.valueOf throw
        // NumberFormatException and aborts construction.
        detailDisplayType = StringUtils.isEmpty(displayType) ? null : Integer.valueOf(displayType);
        String paramJson = info.getString("methodparams_tag");
        if (StringUtils.isNotEmpty(paramJson)) {
            // Each list element must be a map with string param_name and param_value entries. A
            // later duplicate name overwrites the earlier value but keeps the original position in
            // the LinkedHashMap.
            for (Map<?, ?> param : IDIJSONUtils.jsonCastToList(paramJson, Map.class)) {
                methodParams.put((String) param.get("param_name"), (String) param.get("param_value"));
            }
        }
        DynamicObject srcEntity = info.getDynamicObject("srcentitynum");
        if (srcEntity != null) {
            // The single reference and the collection rows feed one set, so an entity present in
            // both is kept once; entries are stored as primary-key strings.
            srcEntityNums.add(String.valueOf(srcEntity.getPkValue()));
        }
        for (DynamicObject row : info.getDynamicObjectCollection("srcentitynums")) {
            DynamicObject entity = row.getDynamicObject("fbasedataid");
            if (entity != null) {
                srcEntityNums.add(String.valueOf(entity.getPkValue()));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isEnable() {
        return enable;
    }

    public DecisionExtType getExtType() {
        return extType;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getPluginClass() {
        return pluginClass;
    }

    public Integer getDetailDisplayType() {
        return detailDisplayType;
    }

    /**
     * @return 参数名 -> 参数值
     */
    public Map<String, String> getMethodParams() {
        return methodParams;
    }

    /**
     * @return 适用的源单
     */
    public Set<String> getSrcEntityNums() {
        return srcEntityNums;
    }
}

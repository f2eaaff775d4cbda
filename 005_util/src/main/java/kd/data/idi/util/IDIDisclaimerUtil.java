/*
 * Tracks whether the disclaimer held in a single parameter-config record has been accepted,
 * records acceptance, and checks schema rules for an enabled news-type decision. showDisclaimer
 * opens the disclaimer form modally. acceptDisclaimer then logs the acceptance and sets the flag,
 * so later disclaimerStatus calls return true. The Object[] overload of isNewsAndEnabled loads
 * schemas from cache and passes each one's rule_tag JSON to the String overload.
 */
package kd.data.idi.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 免责声明相关util
 */
public class IDIDisclaimerUtil {
    private static final String FormId_IDI_DISCLAIMER = "idi_disclaimer";
    /**
     * Action id given to the close callback, so the plugin passed to showDisclaimer can tell this
     * form's close apart from others.
     */
    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";
    private static final String KEY_PARAM_KEY = "param_key";
    private static final String KEY_PARAM_VAL = "param_val";
    private static final String KEY_PARAM_DESC = "param_desc";
    private static final String FormId_IDI_PARAM_CONFIG = "idi_param_config";
    /**
     * Primary key of the config record that disclaimerStatus and acceptDisclaimer both read and
     * acceptDisclaimer updates.
     */
    private static final Long ID_DISCLAIMER = 1330244124133102592L;
    private static final String FormId_IDI_ACCEPT_LOG = "idi_accept_log";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_ACCEPTOR = "acceptor";
    private static final String KEY_ACCEPTTYPE = "accepttype";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_MATCH_TYPE = "matchType";
    private static final String TYPE_NEWS = "news";

    /**
     * True when the record is missing or param_val parses as true; parseBoolean ignores case, so
     * the "True" written by acceptDisclaimer counts, while other text or empty gives false.
     */
    public static boolean disclaimerStatus() {
        DynamicObject paramConfig = BusinessDataServiceHelper.loadSingleFromCache(ID_DISCLAIMER, FormId_IDI_PARAM_CONFIG);
        // 配置不存在或参数值为true时返回true
        return paramConfig == null || (Boolean.parseBoolean(paramConfig.getString(KEY_PARAM_VAL)) );
    }
    /**
     * 根据schema范围内的标签是否有新闻标签且启用来判断
     */
    public static boolean isNewsAndEnabled(Object[] ids){
        if(ids != null && ids.length > 0){
            Map<Object , DynamicObject> schemas = BusinessDataServiceHelper.loadFromCache(
                    "idi_schema",
                    "id,enable,rule,rule_tag",
                    new QFilter[] { new QFilter("id", "in", ids) });

            for(DynamicObject schemaDo : schemas.values()){
                // Schemas whose enable value is "1" are passed over; every other schema has its
                // rule_tag checked, and the first match ends the search.
                if("1".equals(schemaDo.getString(KEY_ENABLE))){
                    continue;
                }
                String schemaConfigStr = schemaDo.getString("rule_tag");
                boolean newsAndEnabled = isNewsAndEnabled(schemaConfigStr);
                if(newsAndEnabled){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks area[*].decision[*] and returns true on the first decision whose matchType equals
     * "news" ignoring case and whose enabled is true, e.g.
     * {"area":[{"decision":[{"matchType":"NEWS","enabled":true}]}]} gives true; empty text or
     * missing or empty arrays give false.
     */
    public static boolean isNewsAndEnabled(String ruleJson){

        if(StringUtils.isNotEmpty(ruleJson)){
            JSONObject schemaConfig = JSONObject.parseObject(ruleJson);
            if(schemaConfig != null){
                JSONArray areaArray = schemaConfig.getJSONArray("area");
                if(areaArray != null && !areaArray.isEmpty()){
                    for(int i =0;i<areaArray.size();i++){
                        JSONObject area = areaArray.getJSONObject(i);
                        JSONArray decisionArray = area.getJSONArray("decision");
                        if(decisionArray != null && !decisionArray.isEmpty()){
                            for(int k=0;k<decisionArray.size();k++){
                                JSONObject decision = decisionArray.getJSONObject(k);
                                if(TYPE_NEWS.equalsIgnoreCase(decision.getString(KEY_MATCH_TYPE)) && decision.getBoolean(KEY_ENABLED)){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void showDisclaimer(IFormView view, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(FormId_IDI_DISCLAIMER);
        // When the modal form closes, the platform calls back into plugin with the action id
        // closedCallbackDisclaimer.
        parameter.setCloseCallBack(new CloseCallBack(plugin, CLOSED_CALLBACK_DISCLAIMER));
        view.showForm(parameter);
    }

    /**
     * The config record must exist, since its param_key and param_desc are copied into the log
     * entry as number and content.
     */
    public static void acceptDisclaimer() {
        // 1. 写入一条接受记录
        DynamicObject acceptDyo = BusinessDataServiceHelper.newDynamicObject(FormId_IDI_ACCEPT_LOG);
        DynamicObject paramConfig = BusinessDataServiceHelper.loadSingleFromCache(ID_DISCLAIMER, FormId_IDI_PARAM_CONFIG);
        acceptDyo.set(KEY_NUMBER, paramConfig.get(KEY_PARAM_KEY));
        acceptDyo.set("acceptor_id", RequestContext.get().getCurrUserId());
        acceptDyo.set(KEY_ACCEPTTYPE, "1");
        acceptDyo.set(KEY_CONTENT, paramConfig.get(KEY_PARAM_DESC));

        // 2. 设置 配置为已接受
        paramConfig.set(KEY_PARAM_VAL, "True");

        // 3. 保存接受记录并写入配置
        SaveServiceHelper.save(new DynamicObject[] { acceptDyo });
        // The log is saved before the flag is updated, so if the save throws, the flag is left
        // unchanged and disclaimerStatus still reports the earlier value.
        SaveServiceHelper.update(paramConfig);
    }
}

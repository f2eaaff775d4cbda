/*
 * Adds two behaviours to the keyword library list. Before a disable or delete runs, it checks
 * whether any schema still references a selected library. It looks for keyword-match decisions in
 * each schema's rule_tag JSON. If any reference exists, it shows a tip and cancels the operation.
 * Before each page of rows is packaged, it fills a blank localedesc with the record's desc as a
 * zh_CN locale string. The records behind the page are loaded from the cache in one query. If
 * filling fails, the failure is logged and the list still shows.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.idi.data.MatchType;
import kd.data.idi.engine.SchemaExecutorLogger;

/**
 * desc: 关键词列表插件
 */
public class IDIKeywordLibraryListPlugin extends AbstractListPlugin {

    /** 禁用关键词 */
    private static final String OPERATE_DISABLE = "disable";

    /** 删除关键词 */
    private static final String OPERATE_DELETE = "delete";

    /** 匹配类型 */
    private static final String KEY_MATCH_TYPE = "matchType";

    /** 关键词配置 */
    private static final String KEY_KEY_WORD_CONFIG = "keywordConfig";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only disable and delete are checked. The literals match OPERATE_DISABLE and
        // OPERATE_DELETE, which are used later to pick the message. All other operations pass
        // through unchanged.
        switch (operateKey) {
            case "disable":
            case "delete":
                checkDisableOrDeleteData(operateKey, args);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        try {
            DynamicObjectCollection pageData = e.getPageData();
            // Collects the primary keys of the current page, so one cached load covers every row
            // instead of one lookup per row.
            Object[] ids = pageData.stream().map(DataEntityBase::getPkValue).toArray();
            Map<Object, DynamicObject> keywordLibraryMap = BusinessDataServiceHelper.loadFromCache("idi_keyword_library",
                "id,desc", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject row : pageData) {
                DynamicObject keywordLibrary = keywordLibraryMap.get(row.get("id"));
                // A row is filled only when its localedesc is blank and the loaded record has a
                // non-blank desc, so existing translations are never overwritten.
                if (StringUtils.isBlank(row.getString("localedesc")) && keywordLibrary != null
                    && StringUtils.isNotBlank(keywordLibrary.getString("desc"))) {
                    row.set("localedesc",
                        new LocaleString(Lang.zh_CN.toString(), keywordLibrary.getString("desc")));
                }
            }
        } catch (Exception ignore) {
            // The exception is swallowed after logging its stack trace, so the page still renders
            // with the localedesc values it already had.
            SchemaExecutorLogger.info(
                "IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }
    }

    /**
     * Gathers the selected primary keys as strings. It then walks schema, area, decision and
     * keyword item, and stops at the first item whose keywordLibraryIds overlap the selection.
     * Missing or empty levels at any depth are skipped rather than treated as errors.
     */
    private void checkDisableOrDeleteData(String operateKey, BeforeDoOperationEventArgs args) {
        List<String> keywordLibIds = new ArrayList<>();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        listSelectedData.forEach(e -> keywordLibIds.add(e.getPrimaryKeyValue().toString()));

        // The null filter loads every schema, so the whole schema table is scanned on each disable
        // or delete.
        DynamicObjectCollection schemaObjArr =
                QueryServiceHelper.query("idi_schema", "id,number,name,rule_tag", null);
        boolean checkFlag = false;
        if (schemaObjArr != null && schemaObjArr.size() > 0) {
            // The label lets the innermost loop leave all four levels as soon as one reference is
            // found.
            l1: for (DynamicObject schemaDo : schemaObjArr) {
                String schemaConfigStr = schemaDo.getString("rule_tag");
                if (StringUtils.isBlank(schemaConfigStr)) {
                    continue;
                }
                // A rule_tag that parses to null is skipped, the same as a blank one.
                JSONObject schemaConfig = JSONObject.parseObject(schemaConfigStr);
                if (schemaConfig == null) {
                    continue;
                }
                JSONArray areaArray = schemaConfig.getJSONArray("area");
                if (areaArray == null || areaArray.isEmpty()) {
                    continue;
                }
                for (int i = 0; i < areaArray.size(); i++) {
                    JSONObject area = areaArray.getJSONObject(i);
                    JSONArray decisionArray = area.getJSONArray("decision");
                    if (decisionArray == null || decisionArray.isEmpty()) {
                        continue;
                    }
                    for (int k = 0; k < decisionArray.size(); k++) {
                        JSONObject decision = decisionArray.getJSONObject(k);
                        // The match type is compared with the KEYWORD type ignoring case.
                        // Decisions of any other type are never treated as referencing a keyword
                        // library.
                        if (!MatchType.KEYWORD.getType()
                                .equalsIgnoreCase(decision.getString(KEY_MATCH_TYPE))) {
                            continue;
                        }
                        JSONObject keywordConfig = decision.getJSONObject(KEY_KEY_WORD_CONFIG);
                        if (keywordConfig == null) {
                            continue;
                        }
                        JSONArray keywordItems = keywordConfig.getJSONArray("items");
                        if (keywordItems == null || keywordItems.isEmpty()) {
                            continue;
                        }
                        for (int j = 0; j < keywordItems.size(); j++) {
                            JSONObject item = keywordItems.getJSONObject(j);
                            JSONArray keywordLibraryIds = item.getJSONArray("keywordLibraryIds");
                            if (keywordLibraryIds == null) {
                                continue;
                            }
                            // Converting the JSON ids to strings lets them be compared with the
                            // selected keys, which were also turned into strings.
                            List<String> keywordLibraryIdList =
                                    keywordLibraryIds.toJavaList(String.class);
                            // For example, a selection of "101" and "102" against item ids "205"
                            // and "102" shares "102". That sets the flag and ends the scan.
                            if (!Collections.disjoint(keywordLibraryIdList, keywordLibIds)) {
                                checkFlag = true;
                                break l1;
                            }
                        }
                    }
                }
            }
        }
        // The message depends on the operate key, but the cancellation below applies to both
        // operations.
        if (checkFlag) {
            if (operateKey.equals(OPERATE_DISABLE)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("存在引用，不允许禁用。",
                        "IDIKeywordLibraryListPlugin_0", "data-idi-formplugin"));
            }
            if (operateKey.equals(OPERATE_DELETE)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("存在引用，不允许删除。",
                        "IDIKeywordLibraryListPlugin_1", "data-idi-formplugin"));
            }
            // Cancelling stops the operation for the whole selection, including selected libraries
            // that have no reference.
            args.setCancel(true);
        }
    }

}

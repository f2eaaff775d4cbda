/*
 * Adds attachment-check rows to the d_panel entry from rule repository records the user picks.
 * Clicking the "rulerepo" toolbar item may first check the user's license, then opens a tree-list
 * picker that shows only enabled records. When the picker closes, closedCallBack loads the chosen
 * records from cache. createAndUpdateConfig then fetches the templates for all of them with one
 * remote service call. It appends one row per record, holding a JSON-serialized AIAttachmentConfig
 * with a fixed set of three exception tips.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.data.attachment.RuleRepo;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * 附件智能方案插件
 */
public class IDIAISchemaFormPlugin extends AbstractFormPlugin {
    /**
     * Links the picker opened in showRuleRepo to the matching branch in closedCallBack.
     */
    private static final String ActionId_SET_RULEREPO = "setRuleRepo";

    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("bar_d");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("rulerepo".equals(itemKey)) {
            String version = LicenseServiceHelper.getProductVersion();
            // The license check runs only when the product version string differs from "1.0". If
            // the check fails, its message is shown and the picker is not opened.
            if (!"1.0".equals(version)) {
                RequestContext rc = RequestContext.get();

                LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(rc.getCurrUserId(),
                        618L);
                boolean hasLicense = checkResult.getHasLicense();
                String msg = checkResult.getMsg();
                if(!hasLicense){
                    this.getView().showMessage(msg);
                    return;
                }
            }

            showRuleRepo();
        }
    }

    private void showRuleRepo() {
        ListShowParameter listShowParameter =
                CoreShowFormHelper.createShowListForm("fgptas_rule_repo", true);
        // The form id is replaced after the list parameter is created, so the picker uses the
        // tree-list F7 layout; the filter below lists only records whose enable value is "1".
        listShowParameter.setFormId("bos_treelistf7");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_RULEREPO));
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        this.getView().showForm(listShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // A null result, such as when the picker closes without returning data, skips all
        // processing.
        if (ActionId_SET_RULEREPO.equals(actionId) && result != null) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) result;
            List<Object> pkList = new ArrayList<>(10);
            // Rows without a primary key are dropped. The map returned by loadFromCache is keyed
            // by primary key, so a key selected twice yields one row.
            for (ListSelectedRow row : data) {
                Object pk = row.getPrimaryKeyValue();
                if (pk != null) {
                    pkList.add(pk);
                }
            }
            Map<Object, DynamicObject> ruleRepo = BusinessDataServiceHelper.loadFromCache(pkList.toArray(new Object[0]),
                    "fgptas_rule_repo");

            createAndUpdateConfig(ruleRepo);
        }
    }

    private void createAndUpdateConfig(Map<Object, DynamicObject> ruleRepo) {
        if (ruleRepo == null || ruleRepo.isEmpty()) {
            return;
        }
        // Templates for every selected id are fetched in one service call before the loop. If that
        // call throws, no entry row is added at all.
        Map<Long, StandardBaseDataConfig[]> templateMap = queryTemplates(ruleRepo.keySet());
        for (DynamicObject ruleRepoObj : ruleRepo.values()) {
            Object decisionName = ruleRepoObj.get("name");
            String matchType = MatchType.AIATTACHMENT.getType();
            String billControlType = BillControlTypeEnum.NOCONTROL.getType();
            AIAttachmentConfig config = createConfig();
            // The lookup uses the record's id as a Long to match the keys parsed in
            // queryTemplates. A record without templates gets null here.
            StandardBaseDataConfig[] fgptasTemplates = templateMap.get(ruleRepoObj.getLong("id"));
            config.setFgptasTemplate(fgptasTemplates);
            // Each row gets exactly one RuleRepo, with percent 0, pointing at this record by
            // primary key and number. Its tip text comes from the record's name, which must be an
            // OrmLocaleValue or the cast fails.
            List<RuleRepo> ruleRepoList = new ArrayList<>(2);
            RuleRepo rr = new RuleRepo();
            rr.setPercent(0);
            rr.setRuleRepoTip(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) decisionName));
            StandardBaseDataConfig ruleRepoConfig = new StandardBaseDataConfig(ruleRepoObj.getPkValue(),
                    ruleRepoObj.getString("number"));
            rr.setRuleRepo(ruleRepoConfig);
            ruleRepoList.add(rr);
            config.setRuleRepoList(ruleRepoList);
            // Three fixed tips with seq 0, 1 and 2, all with percent 0 and text taken from the
            // enum description. NOEXISTS hides the error tip, while NO_MATCH_START and
            // NO_MATCH_RULE show it.
            List<ExceptionTip> exceptionTipList = new ArrayList<>(3);
            ExceptionTip exceptionTip1 = new ExceptionTip();
            exceptionTip1.setSeq(0);
            exceptionTip1.setExceptionTipItem(ExceptionTipEnum.NOEXISTS);
            LocaleString mulTips = new LocaleString(ExceptionTipEnum.NOEXISTS.convertDescription());
            exceptionTip1.setMulTipWords(mulTips);
            exceptionTip1.setShowErrorTips(false);
            exceptionTip1.setPercent(0);
            exceptionTipList.add(exceptionTip1);
            ExceptionTip exceptionTip2 = new ExceptionTip();
            exceptionTip2.setSeq(1);
            exceptionTip2.setExceptionTipItem(ExceptionTipEnum.NO_MATCH_START);
            LocaleString mulTips2 = new LocaleString(ExceptionTipEnum.NO_MATCH_START.convertDescription());
            exceptionTip2.setMulTipWords(mulTips2);
            exceptionTip2.setShowErrorTips(true);
            exceptionTip2.setPercent(0);
            exceptionTipList.add(exceptionTip2);
            ExceptionTip exceptionTip3 = new ExceptionTip();
            exceptionTip3.setSeq(2);
            exceptionTip3.setExceptionTipItem(ExceptionTipEnum.NO_MATCH_RULE);
            LocaleString mulTips3 = new LocaleString(ExceptionTipEnum.NO_MATCH_RULE.convertDescription());
            exceptionTip3.setMulTipWords(mulTips3);
            exceptionTip3.setShowErrorTips(true);
            exceptionTip3.setPercent(0);
            exceptionTipList.add(exceptionTip3);
            config.setExceptionTipList(exceptionTipList);

            // The returned row index is reused for every setValue below, so all values land on the
            // row just created.
            int rowIndex = this.getModel().createNewEntryRow("d_panel");
            this.getModel().setValue("d_multiname", decisionName, rowIndex);
            this.getModel().setValue("match_type", matchType, rowIndex);
            // The full config is stored as JSON, and the visible detailconfig cell gets a
            // localized "filled in" label.
            this.getModel().setValue("detailconfig_json", IDIJSONUtils.toJsonString(config), rowIndex);
            this.getModel().setValue("controltype", billControlType, rowIndex);
            // Each row gets its own new d_id, even when several rows come from one selection.
            this.getModel().setValue("d_id", Uuid16.create().toString(), rowIndex);
            this.getModel().setValue("detailconfig",
                    ResManager.loadKDString("已填写",
                            "IDISchemaFormPlugin_14", "data-idi-formplugin", new Object[0]), rowIndex);
        }
    }

    /**
     * Default config for every generated row: check bill content with the FGPTAS method and the
     * rule base enabled.
     */
    private AIAttachmentConfig createConfig() {
        AIAttachmentConfig aiAttachmentConfig = new AIAttachmentConfig();
        aiAttachmentConfig.setCheckType(CheckAttachmentTypeEnum.CHECKBILLCONTENT);
        aiAttachmentConfig.setCheckMethod(CheckMethodEnum.FGPTAS);
        aiAttachmentConfig.setEnableRuleBase(true);
        return aiAttachmentConfig;
    }

    /**
     * Expects the service to return a map from rule repository id (as a string) to a list of maps
     * with "templateId" and "templateNumber". The ids are passed as a new ArrayList copy of the
     * given keys.
     */
    private Map<Long, StandardBaseDataConfig[]> queryTemplates(Collection<Object> ruleRepoIdCols) {
        if (CollectionUtils.isNotEmpty(ruleRepoIdCols)) {
            Map<String, List<Map<String, Object>>> result;
            try {
                result = (Map<String, List<Map<String, Object>>>)
                        DispatchServiceHelper.invokeBizService("fi",
                                "fgptas", "RuleRepoService",
                                "getTemplateByRuleRepoIds", new Object[]{new ArrayList<>(ruleRepoIdCols)});
            } catch (Exception e) {
                // Any failure of the remote call is rethrown as a KDBizException, which ends the
                // close callback before any row is created.
                throw new KDBizException(e, new ErrorCode("", ""), new Object[]{""});
            }
            // A null or empty answer yields an empty map, so every row is created with null
            // templates.
            if (result == null || result.isEmpty()) {
                return new HashMap<>(1);
            }
            Map<Long, StandardBaseDataConfig[]> dataMap = new HashMap<>(result.size());
            Set<Map.Entry<String, List<Map<String, Object>>>> kvSet = result.entrySet();
            for (Map.Entry<String, List<Map<String, Object>>> stringListEntry : kvSet) {
                String ruleId = stringListEntry.getKey();
                List<Map<String, Object>> templateMapList = stringListEntry.getValue();
                // Ids whose template list is empty get no map entry, so their lookup in
                // createAndUpdateConfig also returns null.
                if (CollectionUtils.isNotEmpty(templateMapList)) {
                    StandardBaseDataConfig[] configs = new StandardBaseDataConfig[templateMapList.size()];
                    int i = 0;
                    for (Map<String, Object> stringObjectMap : templateMapList) {
                        configs[i++] = new StandardBaseDataConfig(stringObjectMap.get("templateId"),
                                (String) stringObjectMap.get("templateNumber"));
                    }
                    // For example, key "123" with two template maps becomes 123L -> [config0,
                    // config1]. A key that is not numeric makes Long.parseLong throw.
                    dataMap.put(Long.parseLong(ruleId), configs);
                }
            }
            return dataMap;
        }
        // Reached only for a null or empty id collection; createAndUpdateConfig already returns
        // early when its map is empty.
        return new HashMap<>(1);
    }
}

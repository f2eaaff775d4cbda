/*
 * Drives a modal dialog that configures one decision check. The dialog covers the check target
 * (bill existence or bill content), how the source bill relates to a target bill (which may live
 * in another tenant), the rule rows with their scripts, the start condition, the target query and
 * cross-entry rules, the hover fields and the scoring rows. afterCreateNewData rebuilds the form
 * from JSON custom params sent by the parent form. propertyChanged keeps dependent fields, combos
 * and panel visibility consistent. click opens sub-editors whose results come back through
 * closedCallBack keyed by action id. On OK, preVerity validates and prunes rows, and the assembled
 * rules, front-end config and LinkUpBillConfig go back to the parent as one JSON string. The page
 * cache holds a single interrupt flag that lets one property-change event be skipped.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CtsyFormShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MulTenantBillInfo;
import kd.data.idi.data.Relation;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * Form plugin for the decision dialog. Many methods read the source entity number from this form's
 * own "entitynumber" custom param, and each sub-form it opens receives that value under the same
 * key.
 */
public class IDIDecisionFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the toolbar item and button that add a hover-field row; itemClick handles it.
     */
    private static final String Key_BTN_NEW = "btn_new";

    /**
     * Close-callback action id for the rule condition editor. closedCallBack matches it by prefix,
     * so any other action id that starts with "rule" would be routed to the rule handler.
     */
    private static final String ActionId_RULE = "rule";

    private static final String CustParamKey_ENTITY_NUMBER = "entitynumber";

    private static final String CustParamKey_TREENODES = "treenodes";

    private static final String Key_BTN_OK = "btnok";

    private static final String CustParamKey_FORMULA = "formula";

    private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";

    /**
     * Key of the rule-text column in the rule list; clicking it opens the condition editor, and
     * its hidden JSON companion is Key_RULE_JSON.
     */
    private static final String Key_RULE = "rule";

    private static final String Key_RULE_JSON = "rulejson";

    private static final String Key_RULE_LIST = "rulelist";

    private static final String Key_SHOW_LIST = "show_list";

    private static final String Key_BAR_FRONTEND = "bar_frontend";

    private static final String Key_STATUS = "status";

    private static final String Key_TITLE = "title";

    private static final String Key_PERCENT = "percent";

    // 启动条件
    private static final String Key_STARTCCONDITION_FIELD = "startcondition";
    /**
     * Hidden field holding the start-condition JSON; the visible startcondition field shows only
     * its description.
     */
    private static final String Key_STARTCCONDITION_JSON = "startcondition_json";
    private static final String CustParamKey_MATCH_BILL = "matchBill";
    /**
     * Key used both for the incoming custom param and for the outgoing return map, so the parent
     * reads and writes the same name.
     */
    private static final String CustomParam_START_CONDITION_JSON = "startConditionJson";
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";
    private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";

    // 关联类型
    private static final String Key_RELATION = "relation";
    // 检查目标
    private static final String Key_FLEX_RULEPANEL = "rulepanel";
    private static final String Key_CHECKTYPE = "checktype";
    // 关联目标
    private static final String Key_TARGET = "target";
    // 目标查询规则
    private static final String Key_TARGETQUERYRULE = "targetqueryrule";
    private static final String Key_TARGETQUERYRULEJSON = "targetqueryrule_json";
    // 悬停信息面板
    private static final String Key_FLEX_HOVER = "flex_hover_panel";
    // 单据详情配置
    private static final String Key_DETAIL_CONFIG = "detailConfig";
    // 前台配置
    private static final String Key_FRONTEND_CONFIG = "rule_frontend_config";
    // 匹配规则-跨分录规则
    private static final String FLEX_CROSSENTRY = "crossentryflex";
    private static final String KEY_CROSSENTRYRULE = "crossentryrule";
    private static final String KEY_CROSSENTRYRULEJSON = "crossentryrule_json";
    private static final String FORMID_IDI_CROSSENTRYRULE = "idi_crossentryrule";
    private static final String ACTIONID_SET_CROSSENTRYRULE = "setCrossEntryRule";
    private static final String CustParamKey_LIMITFIELDS = "limitfields";
    private static final String Key_ISPASS = "ispass";

    // 目标单据查询规则
    private static final String FormId_IDI_QUERYTARGETBILL = "idi_querytargetbill";
    /**
     * Custom-param key under which the query-target-bill editor receives the local target entity
     * number.
     */
    private static final String CustParamKey_TARGETENTITY_NUMBER = "targetEntityNumber";
    private static final String ActionId_SET_TARGETQUERYRULE = "setTargetQueryRule";

    //悬停信息配置
    private static final String Key_BILLTYPE = "billtype";
    private static final String Key_PROPDISPLAYNAME = "propdisplayname";
    private static final String Key_PROPNAME = "propname";
    private static final String Key_DISPLAYNAME = "displayname";
    private static final String ActionId_SET_BILLFIELD = "setBillField";
    private static final String CustParamKey_CURRENTSELECTFIELDS = "currentSelectField";
    /**
     * Not a field key: afterCreateNewData passes this non-empty string to initComboList so that
     * getComboData adds the target-bill option.
     */
    private static final String Key_TAERGETNUMBER = "targetNumber";

    // 配置词配置
    private static final String IDI_CONDITION_CONFIG = "idi_condition_config";
    private static final String WORDSCONFIG = "wordsconfig";
    private static final String TARGETEXISTWORDS = "targetexistwords";
    private static final String TARGETNOTEXISTWORDS = "targetnotexistwords";

    // 智能计分相关
    private static final String CustParamKey_ANALYSISMODE = "analysisModel";
    private static final String Key_COMMONSET = "commonset";
    private static final String Key_SETENTRY = "setentry";
    private static final String Key_DEDUCTITEM = "deductitem";
    private static final String Key_DEDUCTPERCENT = "deductpercent";
    private static final String Key_COMMONPASS = "commonpass";
    private static final String CustParamKey_SOURCEENTITYNUMBER = "sourceentitynumber";

    // 单据全部检查成立、分录全部检查成立相关
    private static final String KEY_SHOWALLCHECKTRUE = "showallchecktrue";
    private static final String KEY_SHOWALLENTRYCHECKTRUE = "showallentrychecktrue";
    /**
     * Page-cache key of the one-shot flag that makes propertyChanged return once without handling
     * the event.
     */
    private static final String PAGECACHE_INTERRUPT = "interrupt";
    private static final String KEY_EXITALARM = "exitalarm";


    private static final String CustParamKey_SUPPORTSUBENTRY = "supportSubEntry";
    /**
     * Custom param telling sub-editors whether the target bill is the same entity as the source
     * under a non-self relation.
     */
    private static final String CustParamKey_SUPPORTTARGETSELF = "targetSelf";


    // 智能计分-多租户校验, 所选租户及目标单据
    private static final String KEY_TENANT = "tenant";
    private static final String KEY_TARGETBILL = "targetbill";
    private static final String KEY_TARGETBILLNUM = "targetbillnum";

    private static final String ActionId_SET_BILLTYPE = "setBillType";
    /**
     * Custom-param key carrying a JSON-serialized MulTenantBillInfo to sub-forms opened for a
     * cross-tenant target.
     */
    private static final String CustomParam_MULTENANTBILLINFO = "mulTenantBillInfo";

    // 多语言相关
    private static final String MULTARGETEXISTWORDS = "multargetexistwords";
    private static final String MULTARGETNOTEXISTWORDS = "multargetnotexistwords";
    private static final String Key_MULDISPLAYNAME = "muldisplayname";
    private static final String Key_MULTITLE = "multitle";

    // 跨租户场景下，是否需要重新加载目标单字段
    private static final String CustomParam_RELOADTARGETBILLFIELD = "reloadTargetBillField";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Edit fields registered here open a sub-form from their button, and click dispatches on
        // the control key; the toolbar is handled separately by itemClick.
        this.addClickListeners(Key_BTN_OK, ActionId_RULE, Key_BTN_NEW, Key_STARTCCONDITION_FIELD, Key_TARGETQUERYRULE, KEY_CROSSENTRYRULE, Key_PROPDISPLAYNAME, KEY_TARGETBILL);
        this.addItemClickListeners(Key_BAR_FRONTEND);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Only the new-row item is handled; it needs a resolvable target entity number, which
        // under a self relation is the source bill itself.
        String key = evt.getItemKey();

        if (Key_BTN_NEW.equals(key)) {
            String targetEntityNumber = getTargetEntityNumber();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
                return;
            }
            int count = this.getModel().getEntryRowCount(Key_SHOW_LIST);
            // The hover list is capped at five rows; with five rows present the tip is shown and
            // no row is added. preVerity checks the same cap again on OK.
            if (count >= 5) {
                this.getView().showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin"));
                return;
            }
            //新增分录行
            this.getModel().createNewEntryRow(Key_SHOW_LIST);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();

        switch (btnKey) {

            // 检查规则
            case Key_RULE:
                doClickRule();
                break;

            case Key_BTN_OK:

                // The rule list must be built before preVerity runs, because preVerity deletes
                // blank rule rows and removes the matching DecisionRule objects from this list by
                // their row index.
                List<DecisionRule> ruleList = getFormulaData();
                if (!preVerity(ruleList)) {
                    return;
                }

                DecisionFrontEndConfig frontEndConfig = getFrontEndConfig();

                // 启动条件
                String startConditionJson = (String) this.getModel().getValue(Key_STARTCCONDITION_JSON);

                Map<String, Object> returnData = new HashMap<String, Object>();
                returnData.put("frontEndConfig", frontEndConfig);
                returnData.put("ruleList", ruleList);
                returnData.put(CustomParam_START_CONDITION_JSON, startConditionJson);

                // The target base-data value's primary key is its entity number; it is returned as
                // matchBill and fed back in later as the same custom param.
                DynamicObject dob = (DynamicObject) this.getModel().getValue(Key_TARGET);
                if (dob != null) {
                    returnData.put(CustParamKey_MATCH_BILL, dob.getPkValue());
                }

                LinkUpBillConfig config = getLinkupBillConfig();
                returnData.put(CustomParam_LINKUPBILLCONFIG, config);
                // Everything goes back as one JSON string built from the map, and the dialog
                // closes straight after.
                this.getView().returnDataToParent(IDIJSONUtils.toJsonString(returnData));
                this.getView().close();

                break;

            case Key_STARTCCONDITION_FIELD:
                showStartConditionForm();
                break;
            case Key_TARGETQUERYRULE:
                showTargetRuleForm();
                break;
            case KEY_CROSSENTRYRULE:
                showCrossEntryRule();
                break;
            case Key_PROPDISPLAYNAME:
                showBillFieldForm();
                break;
            case KEY_TARGETBILL:
                showBillType();
                break;
        }
    }

    /**
     * Opens the field picker for the current hover row. It needs a selected row, a chosen bill
     * side and, unless the relation is self, a local or cross-tenant target. It passes the entity
     * (or tenant info) whose fields may be picked, and for content checks it also passes the entry
     * keys the rules refer to.
     */
    private void showBillFieldForm() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
        if (currentRowIndex > -1) {
            String billType = (String) this.getModel().getValue(Key_BILLTYPE, currentRowIndex);
            if (StringUtils.isEmpty(billType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“字段来源”。", "IDIDecisionFormPlugin_11", "data-idi-formplugin"));
                return;
            }
            String relationStr = (String) this.getModel().getValue(Key_RELATION);
            Relation relation = Relation.typeToRelation(relationStr);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("idi_fieldlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            FormShowParameter sourceFsp = this.getView().getFormShowParameter();
            String sourceBill = (String) sourceFsp.getCustomParam(CustParamKey_ENTITY_NUMBER);
            String targetBillNumber = "";
            // With needEntityNumber true this is null unless both a tenant and a cross-tenant
            // target number are set.
            MulTenantBillInfo mulTenantBillInfo = getMulTenantBillInfo(true);
            // 非自关联时需要目标单类型（或跨租户目标单）
            if (relation != Relation.SELF) {
                Object targetBill = this.getModel().getValue(Key_TARGET);
                if (targetBill == null && mulTenantBillInfo == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请录入“目标单类型”。", "IDIDecisionFormPlugin_5", "data-idi-formplugin"));
                    return;
                }
                targetBillNumber = getTargetEntityNumber();
            }
            // The combo holds "srcbill" or "linkupbill", and any value other than "srcbill" is
            // treated as the target side.
            if ("srcbill".equalsIgnoreCase(billType)) {
                fsp.setCustomParam(CustParamKey_ENTITY_NUMBER, sourceBill);
            } else {
                if (mulTenantBillInfo != null) {
                    fsp.setCustomParam(CustomParam_MULTENANTBILLINFO, IDIJSONUtils.toJsonString(mulTenantBillInfo));
                } else {
                    fsp.setCustomParam(CustParamKey_ENTITY_NUMBER, targetBillNumber);
                }
            }

            String billEntityType = "srcbill".equalsIgnoreCase(billType) ? sourceBill : targetBillNumber;
            fsp.setCustomParam(CustParamKey_CURRENTSELECTFIELDS, this.getModel().getValue(Key_PROPNAME, currentRowIndex));
            fsp.setCustomParam(CustParamKey_SUPPORTSUBENTRY, Boolean.TRUE.toString());

            // Only content checks limit the picker: it receives the set of entry keys that the
            // existing rule scripts reference on the chosen bill, so hover fields can be matched
            // to entries the rules use.
            String checkType = (String) this.getModel().getValue(Key_CHECKTYPE);
            if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equals(checkType)) {
                // 检查内容 规则配置中的单据类型
                boolean targetSelf = relation != Relation.SELF && sourceBill.equalsIgnoreCase(targetBillNumber);
                String scriptBillPrefix = !"srcbill".equalsIgnoreCase(billType) && targetSelf ? "targetisself_" : "";
                // billTypes lists the variable roots that extractVariables should recognize in
                // each script: only the source under self, otherwise source plus target (prefixed
                // when the target is the source entity).
                String[] billTypes;
                if (relation == Relation.SELF) {
                    // 源单自关联
                    billTypes = new String[]{sourceBill};
                } else if (targetSelf) {
                    billTypes = new String[]{sourceBill, "targetisself_" + targetBillNumber};
                } else {
                    billTypes = new String[]{sourceBill, targetBillNumber};
                }

                int ruleCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
                // Variables on the chosen bill look like "<prefix><entity>_billObj.<path>". For
                // entity demo_bill on the source side, "demo_bill_billObj.entry1.qty" yields path
                // "entry1.qty", so entry key entry1 is added to the limit set.
                String mainVarName = (scriptBillPrefix + billEntityType + "_billObj" + ".");
                Set<String> fieldLimitSet = new HashSet<>();
                MainEntityType mainType = "srcbill".equalsIgnoreCase(billType) ?
                        EntityMetadataCache.getDataEntityType(billEntityType) : getTargetEntity();
                Map<String, EntityType> entityMap = mainType.getAllEntities();
                String ruleJson;
                for (int i = 0; i < ruleCount; i++) {
                    ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, i);
                    if (StringUtils.isEmpty(ruleJson)) {
                        continue;
                    }
                    IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                    String script = condition.getScript();
                    Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
                    for (String field : vars) {
                        if (!field.startsWith(mainVarName)) {
                            continue;
                        }
                        String fullField = field.substring(mainVarName.length());
                        for (String entryKey : entityMap.keySet()) {
                            // The main entity appears in getAllEntities under the bill's own name;
                            // it is skipped so that header fields never add a limit.
                            if (entryKey.equals(billEntityType)) {
                                continue;
                            }
                            if (fullField.contains(entryKey)) {
                                fieldLimitSet.add(entryKey);
                            }
                        }
                    }
                }
                fsp.setCustomParam(CustParamKey_LIMITFIELDS, fieldLimitSet);
            }
            // The picker result comes back to reciveBillField through the setBillField action.
            fsp.setCloseCallBack(new CloseCallBack(this, ActionId_SET_BILLFIELD));
            this.getView().showForm(fsp);
        }
    }


    /**
     * Opens the target query rule editor, which needs a local target or a cross-tenant target. For
     * a target in another tenant, the editor opens in that tenant's account, and the callback id
     * carries a suffix, which is why closedCallBack matches this action by prefix.
     */
    private void showTargetRuleForm() {
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(Key_TARGET);

        MulTenantBillInfo mulTenantBillInfo = getMulTenantBillInfo(true);

        if (targetBill == null && mulTenantBillInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
            return;

        }
        FormShowParameter sourceFsp = this.getView().getFormShowParameter();
        String sourceBill = (String) sourceFsp.getCustomParam(CustParamKey_ENTITY_NUMBER);
        // Throws NullPointerException if the dialog was opened without a source entity number.
        Objects.requireNonNull(sourceBill);

        String conditionJson = (String) this.getModel().getValue(Key_TARGETQUERYRULEJSON);
        String relationStr = (String) this.getModel().getValue(Key_RELATION);
        Relation relation = Relation.typeToRelation(relationStr);
        boolean targetSelf = false;

        FormShowParameter showParameter;
        // 是否跨租户
        if (mulTenantBillInfo != null && !mulTenantBillInfo.isCurrentTenant()) {
            showParameter = new CtsyFormShowParameter(mulTenantBillInfo.getTenantId(), mulTenantBillInfo.getAccountId(), FormId_IDI_QUERYTARGETBILL);
            showParameter.getCustomParams().put(CustomParam_MULTENANTBILLINFO, IDIJSONUtils.toJsonString(mulTenantBillInfo));
            // Same-entity detection is done only for non-self relations; under self the flag stays
            // false.
            targetSelf = relation != Relation.SELF ? sourceBill.equalsIgnoreCase(mulTenantBillInfo.getEntityNumber()) : false;
            showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_TARGETQUERYRULE
                    + ((CtsyFormShowParameter) showParameter).getCloseCallBackActionIdSuffix()));
        } else {
            showParameter = new FormShowParameter();
            showParameter.setFormId(FormId_IDI_QUERYTARGETBILL);
            String targetBillNumber = getTargetEntityNumber();
            showParameter.getCustomParams().put(CustParamKey_TARGETENTITY_NUMBER, targetBillNumber);
            targetSelf = relation != Relation.SELF ? sourceBill.equalsIgnoreCase(targetBillNumber) : false;
            showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_TARGETQUERYRULE));
        }
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.getCustomParams().put(CustParamKey_SUPPORTTARGETSELF, String.valueOf(targetSelf));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        getView().showForm(showParameter);
    }

    /**
     * Opens the cross-entry rule editor with the current cross-entry JSON and the source entity;
     * the result returns under setCrossEntryRule.
     */
    private void showCrossEntryRule() {
        IFormView view = getView();
        IDataModel model = getModel();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_CROSSENTRYRULE);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, model.getValue(KEY_CROSSENTRYRULEJSON));
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, view.getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER));
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SET_CROSSENTRYRULE));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * Builds the LinkUpBillConfig returned on OK from the form's header fields, the scoring rows
     * and the cross-tenant selection. The JSON fields are parsed back into IDICondition objects
     * rather than kept as strings.
     */
    private LinkUpBillConfig getLinkupBillConfig() {
        IDataModel model = this.getModel();
        // 检查目标
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        // 关联类型
        String relation = (String) model.getValue(Key_RELATION);
        // 目标单据关联规则
        String targetRuleJson = (String) model.getValue(Key_TARGETQUERYRULEJSON);

        // 目标单据关联规则-跨分录检查规则
        String cccrJson = (String) model.getValue(KEY_CROSSENTRYRULEJSON);

        LinkUpBillConfig config = new LinkUpBillConfig();
        config.setCheckType(LinkUpBillConfig.CheckType.convertFromMatchType(checkType));
        config.setRelation(Relation.typeToRelation(relation));
        config.setMatchCondition(IDIJSONUtils.cast(targetRuleJson, IDICondition.class));
        config.setCrossEntryRule(IDIJSONUtils.cast(cccrJson, IDICondition.class));
        // 配置词相关
        String targetExistWords = (String) model.getValue(TARGETEXISTWORDS);
        String targetNotExistWords = (String) model.getValue(TARGETNOTEXISTWORDS);
        config.setTargetExistWords(targetExistWords);
        config.setTargetNotExistWords(targetNotExistWords);
        // If the multilingual wording is null or empty, the config gets a resource default
        // ("target exists" or "target does not exist") so that the runtime always has text to
        // show.
        LocaleString mulTargetExistWords = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(MULTARGETEXISTWORDS));
        if (mulTargetExistWords == null || mulTargetExistWords.isEmpty()) {
            String existWords = ResManager.loadKDString("目标单存在", "IDIDecisionFormPlugin_15", "data-idi-formplugin");
            mulTargetExistWords = new LocaleString(existWords);
        }
        LocaleString mulTargetNotExistWords = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(MULTARGETNOTEXISTWORDS));

        if (mulTargetNotExistWords == null || mulTargetNotExistWords.isEmpty()) {
            String notExistWords = ResManager.loadKDString("目标单不存在", "IDIDecisionFormPlugin_16", "data-idi-formplugin");
            mulTargetNotExistWords = new LocaleString(notExistWords);
        }
        config.setMulTargetExistWords(mulTargetExistWords);
        config.setMulTargetNotExistWords(mulTargetNotExistWords);

        // The exit-alarm checkbox value is unboxed straight into a boolean.
        boolean exitAlarm = (boolean) this.getModel().getValue(KEY_EXITALARM);
        config.setExitAlarm(exitAlarm);

        // 计分设置
        int rowCount = this.getModel().getEntryRowCount(Key_SETENTRY);

        if (rowCount > 0) {
            List<DeductionGradeConfig> deductionGradeConfigList = new ArrayList<>(rowCount);
            // Scoring rows are numbered from 1 in entry order, so a three-row scoring entry
            // produces seq 1, 2 and 3.
            for (int i = 0; i < rowCount; i++) {
                int seq = i + 1;
                String item = (String) this.getModel().getValue(Key_DEDUCTITEM, i);
                int percent = (int) this.getModel().getValue(Key_DEDUCTPERCENT, i);
                boolean isPass = (boolean) this.getModel().getValue(Key_COMMONPASS, i);
                DeductionGradeConfig deductionGradeconfig = new DeductionGradeConfig();
                deductionGradeconfig.setSeq(seq);
                deductionGradeconfig.setItem(DeductionGradeConfig.DeductionGradeItem.convertFromMatchType(item));
                deductionGradeconfig.setPercent(percent);
                deductionGradeconfig.setPass(isPass);
                deductionGradeConfigList.add(deductionGradeconfig);
            }
            config.setDeductionGradeConfigList(deductionGradeConfigList);
        }

        // needEntityNumber false keeps the tenant data even when no cross-tenant bill number is
        // chosen; the result is null only when no tenant is set.
        MulTenantBillInfo mulTenantBillInfo = getMulTenantBillInfo(false);

        config.setMulTenantMatchBill(mulTenantBillInfo);

        return config;
    }

    /**
     * Opens the condition editor for the start condition, which is scoped to the source bill only;
     * the result comes back through setStartCondition.
     */
    private void showStartConditionForm() {
        FormShowParameter sourceFsp = this.getView().getFormShowParameter();
        String sourceBill = (String) sourceFsp.getCustomParam(CustParamKey_ENTITY_NUMBER);
        Objects.requireNonNull(sourceBill);

        String conditionJson = (String) this.getModel().getValue(Key_STARTCCONDITION_JSON);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Validates the dialog before returning and prunes data as it goes: fully blank rule rows and
     * hover rows are deleted from the model, and blank rules are dropped from ruleList. It returns
     * false at the first failure, after showing a tip.
     */
    private boolean preVerity(List<DecisionRule> ruleList) {
        IFormView view = getView();
        IDataModel model = getModel();

        String checkType = (String) model.getValue(Key_CHECKTYPE);
        if (StringUtils.isEmpty(checkType)) {
            view.showTipNotification(ResManager.loadKDString("请录入“检查目标”。", "IDIDecisionFormPlugin_6", "data-idi-formplugin"));
            return false;
        }
        String relation = (String) model.getValue(Key_RELATION);
        if (StringUtils.isEmpty(relation)) {
            view.showTipNotification(ResManager.loadKDString("请录入源单与目标单关系。", "IDIDecisionFormPlugin_7", "data-idi-formplugin"));
            return false;
        }
        // Custom, BOTP and link-down relations all need a target bill, either a local one or a
        // cross-tenant one with a bill number.
        if (Relation.CUSTOM.getType().equals(relation) || Relation.BOTP.getType().equalsIgnoreCase(relation)
                || Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
            Object target = model.getValue(Key_TARGET);
            MulTenantBillInfo mulTenantBillInfo = getMulTenantBillInfo(true);

            if (target == null && mulTenantBillInfo == null) {
                view.showTipNotification(ResManager.loadKDString("请录入“目标单类型”。", "IDIDecisionFormPlugin_5", "data-idi-formplugin"));
                return false;
            }
            // 自定义关系需要目标单查找规则
            if (Relation.CUSTOM.getType().equals(relation)) {
                String targerRule = (String) model.getValue(Key_TARGETQUERYRULE);
                String targerRuleJson = (String) model.getValue(Key_TARGETQUERYRULEJSON);
                if (StringUtils.isEmpty(targerRule) || StringUtils.isEmpty(targerRuleJson)) {
                    view.showTipNotification(ResManager.loadKDString("请录入“目标单查找规则”。", "IDIDecisionFormPlugin_4", "data-idi-formplugin"));
                    return false;
                }
            }

        }

        // 检查内容校验
        if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equals(checkType)) {
            int rowCount = model.getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                // A row with both title and rule empty is collected for removal, while a row with
                // exactly one of them empty fails. The message gives a 1-based row number, so the
                // third row is reported as 3.
                List<Integer> removeList = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    // 规则名称
                    OrmLocaleValue modelValue = (OrmLocaleValue) model.getValue(Key_MULTITLE, rowIndex);
                    // 规则配置
                    String rule = (String) model.getValue(Key_RULE, rowIndex);
                    if (IDIStringUtils.ormLocaleIsEmpty(modelValue) && StringUtils.isEmpty(rule)) {
                        removeList.add(rowIndex);
                    } else {
                        if (IDIStringUtils.ormLocaleIsEmpty(modelValue)) {
                            String message = ResManager.loadKDString("检查规则第%d行“结果描述”不能为空。",
                                    "IDIDecisionFormPlugin_23", "data-idi-formplugin");
                            view.showTipNotification(String.format(message, rowIndex + 1));
                            return false;
                        } else {
                            if (StringUtils.isEmpty(rule)) {
                                String message = ResManager.loadKDString("检查规则第%d行“规则配置”不能为空。",
                                        "IDIDecisionFormPlugin_24", "data-idi-formplugin");
                                view.showTipNotification(String.format(message, rowIndex + 1));
                                return false;
                            }
                        }
                    }
                }
                // If every row is blank, saving is refused instead of returning an empty rule
                // list.
                if (removeList.size() == rowCount) {
                    view.showErrorNotification(ResManager.loadKDString("检查规则配置均不为空才能保存。", "IDIDecisionFormPlugin_25", "data-idi-formplugin"));
                    return false;
                }
                model.deleteEntryRows(Key_RULE_LIST, removeList.stream().mapToInt(Integer::intValue).toArray());
                // The DecisionRule objects are collected first and removed afterwards, so that
                // removing one does not shift the indices of the rest. For example, with blank
                // rows 0 and 2 of 4, the rules at those two indices are removed and two rules
                // remain.
                List<DecisionRule> removeRuleList = new ArrayList<>(rowCount);
                for (Integer integer : removeList) {
                    removeRuleList.add(ruleList.get(integer));
                }
                for (DecisionRule decisionRule : removeRuleList) {
                    ruleList.remove(decisionRule);
                }
            }
        }

        // 校验前台配置
        DynamicObjectCollection collection = model.getEntryEntity(Key_SHOW_LIST);
        List<String> hoverContents = new ArrayList<>();
        List<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) collection.get(i);
            String billType = dynamicObject.getString(Key_BILLTYPE);
            String fieldNumber = dynamicObject.getString(Key_PROPNAME);
            // A hover row with neither bill side nor field is discarded. A row with only one of
            // them fails, and complete rows are keyed as billType_field to find duplicates.
            if (StringUtils.isEmpty(billType) && StringUtils.isEmpty(fieldNumber)) {
                removeList.add(i);
            } else if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(fieldNumber)) {
                view.showTipNotification(ResManager.loadKDString("请将悬停展示字段录入完整。", "IDIDecisionFormPlugin_10", "data-idi-formplugin"));
                return false;
            } else {
                String key = billType + "_" + fieldNumber;
                if (!hoverContents.contains(key)) {
                    hoverContents.add(key);
                }
            }
        }
        model.deleteEntryRows(Key_SHOW_LIST, removeList.stream().mapToInt(Integer::intValue).toArray());
        // Duplicates leave fewer distinct keys than rows: two rows of srcbill plus field f1 give
        // one key for two rows.
        if (collection.size() != hoverContents.size()) {
            view.showTipNotification(ResManager.loadKDString("悬停展示字段不能重复。", "IDIDecisionFormPlugin_1", "data-idi-formplugin"));
            return false;
        }
        if (collection.size() > 5) {
            view.showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin"));
            return false;
        }

        // 跨分录校验
        String crossEntryRuleJson = (String) model.getValue(KEY_CROSSENTRYRULEJSON);
        // When a cross-entry rule is set, no rule JSON may mention the arrayDiff or subset
        // functions; the check is a plain substring search of each row's JSON.
        if (crossEntryRuleJson != null && !crossEntryRuleJson.isEmpty()) {
            int entryRowCount = model.getEntryRowCount(Key_RULE_LIST);
            for (int i = 0; i < entryRowCount; i++) {
                String ruleJson = (String) model.getValue(Key_RULE_JSON, i);
                if (ruleJson != null && ruleJson.contains(CustomFuncEnum.ARRAY_DIFF.getFuncName())) {
                    view.showTipNotification(ResManager.loadKDString("不支持同时配置跨分录关联规则和arrayDiff函数。",
                            "IDIDecisionFormPlugin_13", "data-idi-formplugin"));
                    return false;
                } else if (ruleJson != null && ruleJson.contains(CustomFuncEnum.SUB_SET.getFuncName())) {
                    view.showTipNotification(ResManager.loadKDString("不支持同时配置跨分录关联规则和subset函数。",
                            "IDIDecisionFormPlugin_18", "data-idi-formplugin"));
                    return false;
                }
            }
        }

        String sourceNumber = (String) view.getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        MainEntityType targetEntityType = getTargetEntity();
        if (ruleList != null && !ruleList.isEmpty()) {
            // All rule scripts are joined with ";" and checked together against the source and
            // target metadata for the limit on entry and sub-entry fields.
            StringBuilder scriptBuilder = new StringBuilder();
            for (DecisionRule decisionRule : ruleList) {
                IDICondition rule = decisionRule.getRule();
                if (rule != null) {
                    scriptBuilder.append(rule.getScript()).append(";");
                }
            }
            if (!ScriptUtils.checkEntryCountByRule(sourceNumber, targetEntityType, scriptBuilder.toString())) {
                view.showTipNotification(ResManager.loadKDString("分录字段（或子分录字段）超过限制，请修改检查规则。",
                        "IDIDecisionFormPlugin_17", "data-idi-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * 获取前台配置
     */
    private DecisionFrontEndConfig getFrontEndConfig() {
        // Copies each hover row into a DecisionFrontEndConfigField in row order; the list is left
        // unset when there are no rows.
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();

        int rowCount = this.getModel().getEntryRowCount(Key_SHOW_LIST);

        if (rowCount > 0) {
            List<DecisionFrontEndConfigField> hoverContents = new ArrayList<>(rowCount);

            for (int i = 0; i < rowCount; i++) {
                // Despite its name, fieldNumber receives the billtype column and is passed to
                // setBillType.
                String fieldNumber = (String) this.getModel().getValue(Key_BILLTYPE, i);
                String propDispalyName = (String) this.getModel().getValue(Key_PROPDISPLAYNAME, i);
                String propName = (String) this.getModel().getValue(Key_PROPNAME, i);
                String displayName = (String) this.getModel().getValue(Key_DISPLAYNAME, i);
                LocaleString mulDisplayName = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) this.getModel().getValue(Key_MULDISPLAYNAME, i));
                DecisionFrontEndConfigField dfef = new DecisionFrontEndConfigField();
                dfef.setBillType(fieldNumber);
                dfef.setDisplayName(displayName);
                dfef.setPropDisplayName(propDispalyName);
                dfef.setPropName(propName);
                dfef.setMulDisplayName(mulDisplayName);
                hoverContents.add(dfef);
            }

            config.setHoverFieldContents(hoverContents);
        }

        return config;
    }

    /**
     * 获取结果表达式数据
     */
    private List<DecisionRule> getFormulaData() {
        // Produces one DecisionRule per rule-list row, in entry order, which preVerity relies on
        // when it maps row indices to list positions.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_RULE_LIST);

        List<DecisionRule> ruleList = new ArrayList<>();

        for (DynamicObject obj : entryEntity) {
            String name = obj.getString(Key_TITLE);
            boolean ispass = obj.getBoolean(Key_ISPASS);
            String ruleJson = obj.getString(Key_RULE_JSON);
            int percent = obj.getInt(Key_PERCENT);
            String status = obj.getString(Key_STATUS);
            boolean showAllCheckTrue = obj.getBoolean(KEY_SHOWALLCHECKTRUE);
            boolean showAllEntryCheckTrue = obj.getBoolean(KEY_SHOWALLENTRYCHECKTRUE);
            LocaleString mulName = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) obj.getLocaleString(Key_MULTITLE));

            DecisionRule rule = new DecisionRule();
            rule.setName(name);
            rule.setRule(IDIJSONUtils.cast(ruleJson, IDICondition.class));
            rule.setDeductionGradePercent(percent);
            rule.setDecisionStatus(status);
            rule.setPass(ispass);
            rule.setShowAllCheckTrue(showAllCheckTrue);
            rule.setShowAllEntryCheckTrue(showAllEntryCheckTrue);
            rule.setMulName(mulName);
            ruleList.add(rule);
        }

        return ruleList;
    }

    /**
     * 检查表达式
     */
    private void doClickRule() {
        // Opens the condition editor for the current rule row. The editor receives a serialized
        // field tree: a root node with a source-bill subtree and, for a local target that is not
        // the self-related source, a target-bill subtree. The ids in that tree become the variable
        // paths that scripts use.
        String targetBillNumber = getEntityNumber();
        // 选中行
        int row = this.getModel().getEntryCurrentRowIndex(Key_RULE_LIST);
        // 表达式
        String conditionJson = (String) this.getModel().getValue(Key_RULE_JSON, row);
        // 源单
        FormShowParameter sourceFsp = this.getView().getFormShowParameter();
        String sourceBill = (String) sourceFsp.getCustomParam(CustParamKey_ENTITY_NUMBER);

        String relationStr = (String) this.getModel().getValue(Key_RELATION);
        Relation relation = Relation.typeToRelation(relationStr);
        boolean targetSelf = false;
        FormShowParameter showParameter;
        MulTenantBillInfo mulTenantBillInfo = getMulTenantBillInfo(true);
        // For a cross-tenant target, the editor opens in that tenant and rebuilds the target
        // fields there (see reloadTargetBillField), so only the source subtree is built here.
        if (mulTenantBillInfo != null && !mulTenantBillInfo.isCurrentTenant()) {
            targetSelf = relation != Relation.SELF ? sourceBill.equalsIgnoreCase(mulTenantBillInfo.getEntityNumber()) : false;
            showParameter = new CtsyFormShowParameter(mulTenantBillInfo.getTenantId(), mulTenantBillInfo.getAccountId(), FormId_IDI_CONDITION_EDIT);
            showParameter.getCustomParams().put(CustomParam_MULTENANTBILLINFO, IDIJSONUtils.toJsonString(mulTenantBillInfo));
            showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_RULE
                    + ((CtsyFormShowParameter) showParameter).getCloseCallBackActionIdSuffix()));
        } else {
            showParameter = new FormShowParameter();
            showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
            targetSelf = relation != Relation.SELF ? sourceBill.equalsIgnoreCase(targetBillNumber) : false;
            showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_RULE));
        }

        showParameter.getCustomParams().put(CustParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_ENTITY_NUMBER, targetBillNumber);
        showParameter.getCustomParams().put(CustParamKey_SUPPORTSUBENTRY, Boolean.TRUE.toString());
        showParameter.getCustomParams().put(IDI_CONDITION_CONFIG, Boolean.TRUE.toString());

        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据对象","IDIDecisionFormPlugin_2", "data-idi-formplugin"), true);
        root.setIsOpened(Boolean.TRUE);
        showParameter.getCustomParams().put(CustParamKey_SUPPORTTARGETSELF, String.valueOf(targetSelf));

        if (StringUtils.isNotEmpty(sourceBill)) {
            MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            TreeNode sourceBillTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceBillEntityType, new PropTreeBuildOption());
            String srcMesg = ResManager.loadKDString("源单","IDIDecisionFormPlugin_19", "data-idi-formplugin");
            // When source and target are the same entity, node captions get localized "source_"
            // and "target_" prefixes so that the two trees can be told apart.
            updateTreeNode(sourceBillTreeNode, sourceBillEntityType, "", targetSelf ? srcMesg + "_" : "");
            root.addChild(sourceBillTreeNode);
            sourceBillTreeNode.setIsOpened(Boolean.FALSE);
        }
        if (mulTenantBillInfo != null && !mulTenantBillInfo.isCurrentTenant()) {
            showParameter.getCustomParams().put(CustomParam_RELOADTARGETBILLFIELD, Boolean.TRUE.toString());
        } else {
            // Under self the target is the source itself, so no second tree is added.
            if (!(relation == Relation.SELF && sourceBill.equalsIgnoreCase(targetBillNumber))) {
                MainEntityType targetBillEntityType = getTargetEntity();
                if (targetBillEntityType != null) {
                    TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(targetBillEntityType, new PropTreeBuildOption());
                    String targetMesg = ResManager.loadKDString("目标单", "IDIDecisionFormPlugin_20", "data-idi-formplugin");
                    // Target node ids get the "targetisself_" prefix in the same-entity case,
                    // matching the variable roots used in showBillFieldForm and updateHoverConfig.
                    updateTreeNode(billTreeNode, targetBillEntityType, (targetSelf ? "targetisself_" : ""), targetSelf ? targetMesg + "_" : "");
                    root.addChild(billTreeNode);
                }
            }
        }

        String fldNodes = SerializationUtils.toJsonString(root);
        showParameter.getCustomParams().put(CustParamKey_TREENODES, fldNodes);
        showParameter.getCustomParams().put(CustParamKey_SOURCEENTITYNUMBER, sourceBill);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * <p>为TreeNode各id增加前缀，并为多基础资料字段的节点id补上.fbasedataid。<br></p>
     *
     * @param treeNode         单据/子单据顶节点
     * @param billEntityType   单据/子单据实体类型
     * @param prefix           prefix
     * @param namePrefix       nameprefix
     */
    private void updateTreeNode(TreeNode treeNode, MainEntityType billEntityType, String prefix, String namePrefix) {
        String billNumber = billEntityType.getName();
        String newRootId = prefix + billNumber + "_billObj";
        treeNode.setId(newRootId);
        treeNode.setParentid("root");
        String newName = namePrefix + treeNode.getText();
        treeNode.setText(newName);
        // 无子节点则直接返回
        if (treeNode.getChildren() == null) {
            return;
        }
        // 重置多基础资料ID，增加.fbasedataid结尾
        Set<String> mulBaseDataEntitySet = ExecutorHelper.getMulBaseDataEntity(billNumber);
        Map<String, EntityType> entityTypeMap = billEntityType.getAllEntities();
        // 处理TreeNode子节点
        String newNodeId;
        for (TreeNode node : treeNode.getChildren()) {
            node.setParentid(treeNode.getId());
            EntityType entityType = entityTypeMap.get(node.getId());
            if (entityType instanceof SubEntryType) {
                newNodeId = treeNode.getId() + "." + entityType.getParent().getName() + "." + node.getId();
            } else {
                newNodeId = treeNode.getId() + "." + node.getId();
            }
            node.setId(newNodeId);
            if (node.getChildren() != null) {
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    /**
     * Recursively rewrites field ids. Under a node ending in "billhead", that segment is replaced
     * by the field, so header fields sit directly on the bill object: "demo_bill_billObj.billhead"
     * plus "creator" gives "demo_bill_billObj.creator". Elsewhere only the last dotted segment of
     * the child id is appended to the parent id.
     */
    private void updateTreeNodeChild(TreeNode parentNode, Set<String> mulBaseDataEntitySet) {
        boolean isHeadField = parentNode.getId().endsWith("billhead");
        String newNodeId;
        for (TreeNode node : parentNode.getChildren()) {
            node.setParentid(parentNode.getId());
            if (isHeadField) {
                newNodeId = parentNode.getId().replace("billhead", node.getId());
            } else {
                if (node.getId().indexOf('.') > -1) {
                    newNodeId = parentNode.getId() + node.getId().substring(node.getId().lastIndexOf('.'));
                } else {
                    newNodeId = parentNode.getId() + "." + node.getId();
                }
            }
            if (!mulBaseDataEntitySet.isEmpty()) {
                for (String mulEntityNumber : mulBaseDataEntitySet) {
                    // The test uses the child's original id, before setId. A match such as
                    // "x.entry1.mulbd" becomes "x.entry1.mulbd.fbasedataid", and the contains
                    // check prevents a second suffix.
                    if (node.getId().equals(mulEntityNumber) && !newNodeId.contains(mulEntityNumber + ".fbasedataid")) {
                        newNodeId = newNodeId.replace(mulEntityNumber, mulEntityNumber + ".fbasedataid");
                    }
                }
            }
            node.setId(newNodeId);
            if (node.getChildren() != null) {
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }


    /**
     * Routes sub-form results by action id. The prefix checks come first because cross-tenant
     * forms append a suffix to the id; exact ids are handled by the switch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();

        if (StringUtils.isEmpty(actionId)) return;
        if (actionId.startsWith(ActionId_SET_TARGETQUERYRULE)) {
            receiveTargetQueryRule((String) result);
            return;
        }
        if (actionId.startsWith(ActionId_RULE)) {
            receiveCondition((String) result, Key_RULE_LIST, Key_RULE_JSON, Key_RULE);
            return;
        }
        switch (actionId) {
            case ActionId_SET_START_CONDITION:
                receiveStartCondition((String) result);
                break;
            case ACTIONID_SET_CROSSENTRYRULE:
                receiveCrossEntryRule((String) result);
                break;
            case ActionId_SET_BILLFIELD:
                reciveBillField(result);
                break;
            case ActionId_SET_BILLTYPE:
                reciveMulTenantBillType(result);
                break;
            default:
                break;
        }
    }

    /**
     * The picker returns a String[][]; only the first entry is used, with index 0 as the property
     * name and index 1 as the display text, written to the current hover row.
     */
    private void reciveBillField(Object result) {
        if (result != null) {
            String[][] fields = (String[][]) result;
            int currrentIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
            for (int i = 0; i < fields.length; i++) {
                String[] field = fields[i];
                if (field != null) {
                    if (i == 0) {
                        this.getModel().setValue(Key_PROPNAME, field[0], currrentIndex);
                        this.getModel().setValue(Key_PROPDISPLAYNAME, String.format(ResManager.loadKDString("%s", "IDIDecisionFormPlugin_12", "data-idi-formplugin"), field[1]), currrentIndex);
                    }
                }
            }
        }
    }

    /**
     * 返回目标单查找规则
     */
    private void receiveTargetQueryRule(String result) {
        // The description's locale value becomes the visible text and the JSON is stored second.
        // Any empty-text handling in changeTargetRule therefore runs before the JSON is written.
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                this.getModel().setValue(Key_TARGETQUERYRULE, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                this.getModel().setValue(Key_TARGETQUERYRULEJSON, result);
            }
        }
    }

    /**
     * Same pattern for the cross-entry rule: text first, then JSON, so an empty description does
     * not leave the JSON cleared by the KEY_CROSSENTRYRULE branch of propertyChanged.
     */
    private void receiveCrossEntryRule(String result) {
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                IDataModel model = getModel();
                model.setValue(KEY_CROSSENTRYRULE, condition.getDescription() != null ? condition.getDescription().getLocaleValue() : "");
                model.setValue(KEY_CROSSENTRYRULEJSON, result);
            }
        }
    }

    /**
     * 返回启动条件
     */
    private void receiveStartCondition(String result) {
        // Stores the start condition's display text (see getExprDesc) and then its JSON.
        if (!StringUtils.isEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                this.getModel().setValue(Key_STARTCCONDITION_FIELD, exprTran);
                this.getModel().setValue(Key_STARTCCONDITION_JSON, result);
            }
        }
    }

    /**
     * 表达式配置返回
     *
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // Writes the edited condition into the current row of the given entry. After any rule
        // change, it recomputes whether the show-all-entry column applies.
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                if (!StringUtils.isBlank(entryEntityKey)) {
                    int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                    this.getModel().setValue(conditionFldKey, conditionJson, row);
                    this.getModel().setValue(descFldKey, exprTran, row);
                    setShowAllEntryCheckTrue();
                }
            }
        }
    }

    /**
     * 设置规则行新增列 单据全部检查成立。
     *
     * 未配置过滤内容不显示。
     * 过滤内容为分录内容，则显示
     */
    private void setShowAllEntryCheckTrue() {
        int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
        StringBuilder scriptBuild = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, rowIndex);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                scriptBuild.append(condition.getScript()).append(" || ");
            }
        }
        if (scriptBuild.length() <= 0) {
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, false, rowIndex);
            }
            return;
        }
        // The joined scripts are OR-ed together; three characters of the separator are trimmed
        // before parsing.
        String script = scriptBuild.substring(0, scriptBuild.length() - 3);
        String targetBillNumber = getTargetEntityNumber();
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        String[] billTypes;
        // Without a target number, only source-rooted variables are recognized when resolving
        // entries.
        if (StringUtils.isNotEmpty(targetBillNumber)) {
            billTypes = new String[]{sourceBill, targetBillNumber};
        } else {
            billTypes = new String[]{sourceBill};
        }
        Set<String> propSet = ScriptUtils.getEntries(EntityMetadataCache.getDataEntityType(sourceBill), script, billTypes);
        if (propSet.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, false, rowIndex);
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, KEY_SHOWALLENTRYCHECKTRUE);
        }
    }

    /**
     * Picks the display text in priority order: a handwritten description, then the translated
     * expression, then the raw expression. A condition with no description and exprTran "Amount >
     * 100" shows "Amount > 100".
     */
    private String getExprDesc(IDICondition condition) {
        if (condition == null) {
            return "";
        }
        String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        // Word config, hover panel and cross-entry panel start hidden; the check-type and relation
        // handlers below make them visible as needed.
        view.setVisible(Boolean.FALSE, WORDSCONFIG, Key_FLEX_HOVER, FLEX_CROSSENTRY);
        // 前台配置返回后的复显
        String detailConfig = (String) view.getFormShowParameter().getCustomParam(Key_DETAIL_CONFIG);
        String frontEndConfig = (String) view.getFormShowParameter().getCustomParam(Key_FRONTEND_CONFIG);
        String startConditionJson = (String) view.getFormShowParameter().getCustomParam(CustomParam_START_CONDITION_JSON);
        String targetEntityNumber = (String) view.getFormShowParameter().getCustomParam(CustParamKey_MATCH_BILL);
        String linkupBillConfigStr = (String) view.getFormShowParameter().getCustomParam(CustomParam_LINKUPBILLCONFIG);

        String analysisMode = (String) view.getFormShowParameter().getCustomParam(CustParamKey_ANALYSISMODE);
        // In no-score analysis mode, deduction percents are neither restored nor shown.
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);

        // 启动条件
        if (!StringUtils.isEmpty(startConditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                model.setValue(Key_STARTCCONDITION_FIELD, exprTran);
                model.setValue(Key_STARTCCONDITION_JSON, startConditionJson);
            }
        }
        // initEntityBIll decides whether the bill-side combo offers the target option; it starts
        // as the matched target number and may be overridden below.
        String initEntityBIll = targetEntityNumber;
        LinkUpBillConfig.CheckType checkType = null;
        List<DeductionGradeConfig> deductionGradeConfigList = null;
        if (StringUtils.isNotEmpty(linkupBillConfigStr)) {
            LinkUpBillConfig linkUpBillConfig = IDIJSONUtils.cast(linkupBillConfigStr, LinkUpBillConfig.class);
            // 检查目标
            checkType = linkUpBillConfig.getCheckType();
            deductionGradeConfigList = linkUpBillConfig.getDeductionGradeConfigList();
            if (checkType != null) {
                // Check type and relation are restored before the rule rows. changeCheckType,
                // changeRelation and changeTarget delete the rule rows when those values change,
                // so rows restored earlier could be lost.
                model.setValue(Key_CHECKTYPE, checkType.getType());
                changeCheckTypeControl(checkType.getType());
                // 配置词存在与不存在
                if (LinkUpBillConfig.CheckType.CheckBillExists.getType().equalsIgnoreCase(checkType.getType())) {
                    model.setValue(TARGETEXISTWORDS, linkUpBillConfig.getTargetExistWords());
                    model.setValue(TARGETNOTEXISTWORDS, linkUpBillConfig.getTargetNotExistWords());
                    model.setValue(KEY_EXITALARM, linkUpBillConfig.isExitAlarm());
                    LocaleString mulTargetExistWords = linkUpBillConfig.getMulTargetExistWords();
                    // Older configs may lack multilingual wording; it is then rebuilt from the
                    // plain single-language words.
                    if (mulTargetExistWords == null) {
                        mulTargetExistWords = new LocaleString(linkUpBillConfig.getTargetExistWords());
                    }
                    model.setValue(MULTARGETEXISTWORDS, mulTargetExistWords);
                    LocaleString mulTargetNotExistWords = linkUpBillConfig.getMulTargetNotExistWords();
                    if (mulTargetNotExistWords == null) {
                        mulTargetNotExistWords = new LocaleString(linkUpBillConfig.getTargetNotExistWords());
                    }
                    model.setValue(MULTARGETNOTEXISTWORDS, mulTargetNotExistWords);
                }
            }

            if (linkUpBillConfig.getRelation() != null) {
                model.setValue(Key_RELATION, linkUpBillConfig.getRelation().getType());
                changeRelationControl(linkUpBillConfig.getRelation().getType());
            }

            model.setValue(Key_TARGET, targetEntityNumber);
            IDICondition condition = linkUpBillConfig.getMatchCondition();
            if (condition != null) {
                model.setValue(Key_TARGETQUERYRULE, condition.getDescription());
                model.setValue(Key_TARGETQUERYRULEJSON, IDIJSONUtils.toJsonString(condition));
            }
            condition = linkUpBillConfig.getCrossEntryRule();
            if (condition != null) {
                model.setValue(KEY_CROSSENTRYRULE, condition.getDescription());
                model.setValue(KEY_CROSSENTRYRULEJSON, IDIJSONUtils.toJsonString(condition));
            }

            // A link-down relation may have no explicit target, yet hover fields may still come
            // from the target, so the target option is forced into the combo.
            if (Relation.LINKDOWN == linkUpBillConfig.getRelation()) {
                initEntityBIll = Key_TAERGETNUMBER;
            }
            // 多租户相关信息复显
            MulTenantBillInfo mulTenantBillInfo = linkUpBillConfig.getMulTenantMatchBill();
            if (mulTenantBillInfo != null) {
                // The saved tenant is looked up by number and accepted only if its tenant id and
                // account id both still match. Otherwise an error naming the tenant number is
                // shown, while the saved target bill name and number are still put back.
                DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant",
                        new QFilter[]{new QFilter("number", "=", mulTenantBillInfo.getTenantNumber())});
                if (tenant != null && mulTenantBillInfo.getTenantId().equals(tenant.getString("tenantid"))
                        && mulTenantBillInfo.getAccountId().equals(tenant.getString("accountid"))) {
                    model.setValue(KEY_TENANT, tenant);
                    initEntityBIll = Key_TAERGETNUMBER;
                    visibleTarget(linkUpBillConfig.getRelation() == null ? null : linkUpBillConfig.getRelation().getType(), tenant);
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前系统租户%s缺失。",
                            "IDIDecisionFormPlugin_21", "data-idi-formplugin"), mulTenantBillInfo.getTenantNumber()));
                }
                model.setValue(KEY_TARGETBILL, mulTenantBillInfo.getBillDisplayName());
                model.setValue(KEY_TARGETBILLNUM, mulTenantBillInfo.getEntityNumber());
            } else {
                visibleTarget(linkUpBillConfig.getRelation() == null ? null : linkUpBillConfig.getRelation().getType(), null);
            }

        } else {
            visibleTarget(null, null);
        }

        // 初始化下拉框
        initComboList(initEntityBIll, Key_BILLTYPE);
        // 检查公式复显
        if (StringUtils.isNotEmpty(detailConfig)) {
            // Rule rows are rebuilt from the saved DecisionRule list. Missing multilingual titles
            // fall back to a zh_CN LocaleString holding the plain name.
            List<DecisionRule> ruleList = IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class);
            if (ruleList != null) {
                model.deleteEntryData(Key_RULE_LIST);
                for (DecisionRule rule : ruleList) {
                    int row = model.createNewEntryRow(Key_RULE_LIST);
                    model.setValue(Key_TITLE, rule.getName(), row);
                    model.setValue(Key_ISPASS, rule.isPass(), row);
                    // 扣减分仅在计分模式下设置
                    if (!isNoScore) {
                        model.setValue(Key_PERCENT, rule.getDeductionGradePercent(), row);
                    }
                    model.setValue(Key_STATUS, rule.getDecisionStatus(), row);
                    model.setValue(Key_RULE, getExprDesc(rule.getRule()), row);
                    String ruleJson = rule.getRule() == null ? "" : IDIJSONUtils.toJsonString(rule.getRule());
                    model.setValue(Key_RULE_JSON, ruleJson, row);
                    model.setValue(KEY_SHOWALLCHECKTRUE, rule.isShowAllCheckTrue(), row);
                    model.setValue(KEY_SHOWALLENTRYCHECKTRUE, rule.isShowAllEntryCheckTrue(), row);
                    LocaleString mulName = rule.getMulName();
                    if (mulName == null) {
                        mulName = new LocaleString(Lang.zh_CN.toString(), rule.getName());
                    }
                    model.setValue(Key_MULTITLE, mulName, row);
                }
                // Run once after all rows exist, so that the show-all-entry column matches the
                // restored scripts.
                setShowAllEntryCheckTrue();
            }
        }


        if (isNoScore) {
            view.setVisible(Boolean.FALSE, Key_PERCENT);
        }
        // Scoring rows are rebuilt from the saved list or, when it is empty, from defaults for the
        // check type.
        changeCommonSetEntry(checkType == null ? null : checkType.getType(), deductionGradeConfigList, isNoScore);
        // 前台配置返回后的复显
        if (StringUtils.isNotEmpty(frontEndConfig)) {
            DecisionFrontEndConfig decisionFrontEndConfig = IDIJSONUtils.cast(frontEndConfig, DecisionFrontEndConfig.class);
            if (decisionFrontEndConfig != null) {
                List<DecisionFrontEndConfigField> contents = decisionFrontEndConfig.getHoverFieldContents();
                if (contents != null) {
                    Map<String, String> srcFieldMap = null;
                    Map<String, String> targetFieldMap = null;
                    for (DecisionFrontEndConfigField configField : contents) {
                        int row = model.createNewEntryRow(Key_SHOW_LIST);
                        String billType = configField.getBillType();
                        // Field captions are loaded lazily, at most once per bill side. The
                        // current metadata caption is preferred over the stored one, so renamed
                        // fields show their current caption.
                        boolean isSrc = "srcbill".equals(billType);
                        if (isSrc && srcFieldMap == null) {
                            String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
                            srcFieldMap = achieveFieldCaption(EntityMetadataCache.getDataEntityType(sourceBill));
                        }
                        if (!isSrc && targetFieldMap == null) {
                            // The target captions come from the matchBill custom param, so for a
                            // cross-tenant or link-down target the lookup may find no local
                            // metadata.
                            targetFieldMap = achieveFieldCaption(EntityMetadataCache.getDataEntityType(targetEntityNumber));
                        }
                        Map<String, String> fieldMap = isSrc ? srcFieldMap : targetFieldMap;
                        model.setValue(Key_BILLTYPE, configField.getBillType(), row);
                        String mulPropDisplayName = fieldMap != null ? fieldMap.get(configField.getPropName()) : null;
                        model.setValue(Key_PROPDISPLAYNAME, StringUtils.isNotEmpty(mulPropDisplayName) ? mulPropDisplayName : configField.getPropDisplayName(), row);
                        model.setValue(Key_PROPNAME, configField.getPropName(), row);
                        model.setValue(Key_DISPLAYNAME, configField.getDisplayName(), row);
                        LocaleString mulDisplayName = configField.getMulDisplayName();
                        if (mulDisplayName == null) {
                            mulDisplayName = new LocaleString(Lang.zh_CN.toString(), configField.getDisplayName());
                        }
                        model.setValue(Key_MULDISPLAYNAME, mulDisplayName, row);

                    }
                }
            }

        }
    }


    // 是否显示 计分设置
    private void changeCommonSetEntry(String checkType, List<DeductionGradeConfig> dataList, boolean isNoScore) {
        if (StringUtils.isEmpty(checkType)) {
            this.getView().setVisible(Boolean.FALSE, Key_COMMONSET, Key_SETENTRY);
        } else {
            this.getView().setVisible(Boolean.TRUE, Key_COMMONSET, Key_SETENTRY);
            this.getView().setVisible(!isNoScore, Key_DEDUCTPERCENT);
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(Key_SETENTRY);
            AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
            TableValueSetter tvs = new TableValueSetter(new String[0]);
            tvs.addField(Key_DEDUCTITEM, new Object[0]);
            if (!isNoScore) {
                tvs.addField(Key_DEDUCTPERCENT, new Object[0]);
            }
            tvs.addField(Key_COMMONPASS, new Object[0]);

            // Defaults: an existence check gets only the start-condition-not-matched item, and a
            // content check also gets no-bill and no-matching-rule. Each default row has percent 0
            // and pass true.
            if (dataList == null || dataList.isEmpty()) {
                String[] items;
                if (LinkUpBillConfig.CheckType.CheckBillExists.getType().equals(checkType)) {
                    items = new String[]{DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH.getType()};
                } else {
                    items = new String[]{DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_BILL.getType(),
                            DeductionGradeConfig.DeductionGradeItem.NO_MATCH_RULE.getType()};
                }
                for (String item : items) {
                    if (isNoScore) {
                        tvs.addRow(new Object[]{item, true});
                    } else {
                        tvs.addRow(new Object[]{item, 0, true});
                    }
                }
            } else {
                for (DeductionGradeConfig dgc : dataList) {
                    if (isNoScore) {
                        tvs.addRow(new Object[]{dgc.getItem().getType(), dgc.isPass()});
                    } else {
                        tvs.addRow(new Object[]{dgc.getItem().getType(), dgc.getPercent(), dgc.isPass()});
                    }
                }
            }
            model.beginInit();
            model.batchCreateNewEntryRow(Key_SETENTRY, tvs);
            model.endInit();
            this.getView().updateView(Key_SETENTRY);
        }
    }

    /**
     * Applies the same bill-side options to every named combo field.
     */
    private void initComboList(String entityNumber, String... keys) {
        List<ComboItem> comboData = getComboData(entityNumber);
        for (String key : keys) {
            ComboEdit comboEdit = this.getView().getControl(key);
            comboEdit.setComboItems(comboData);
        }
    }


    /**
     * "srcbill" is offered whenever a source entity exists and "linkupbill" whenever entityNumber
     * is non-empty; the rest of the plugin compares only against "srcbill".
     */
    private List<ComboItem> getComboData(String entityNumber) {
        List<ComboItem> list = new ArrayList<>();
        String sourceEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        if (StringUtils.isNotEmpty(sourceEntityNumber)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("源单字段", "IDIDecisionFormPlugin_8", "data-idi-formplugin")));
            comboItem.setValue("srcbill");
            list.add(comboItem);
        }

        if (StringUtils.isNotEmpty(entityNumber)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("目标单字段", "IDIDecisionFormPlugin_9", "data-idi-formplugin")));
            comboItem.setValue("linkupbill");
            list.add(comboItem);
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // One event is skipped when changeShowAll has set the interrupt flag, and the flag is
        // removed so that only that single event is affected.
        if (isInterruptPropertyChange()) {
            clearInterruptPropertyChange();
            return;
        }
        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (property) {
            case Key_RELATION:
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                changeRelation((String) newValue, oldValue);
                break;
            case Key_CHECKTYPE:
                changeCheckType((String) newValue);

                // Changing the check type rebuilds the scoring rows from defaults, passing no
                // saved list.
                String analysisMode = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ANALYSISMODE);
                boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);

                changeCommonSetEntry((String) newValue, null, isNoScore);
                break;
            case Key_TARGET:
                changeTarget(newValue);
                break;
            case Key_STARTCCONDITION_FIELD:
                changeStartCondition(newValue);
                break;
            case Key_TARGETQUERYRULE:
                changeTargetRule((String) newValue);
                break;
            case Key_BILLTYPE:
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                changeBillTypeInFieldList(rowIndex);
                break;
            // Clearing a rule's text also clears its JSON; updateHoverConfig then drops hover rows
            // whose entries no rule references any more.
            case Key_RULE:
                int ruleIndex = e.getChangeSet()[0].getRowIndex();
                changeRule((String) newValue, ruleIndex);
                updateHoverConfig();
                break;
            case KEY_CROSSENTRYRULE:
                if (StringUtils.isEmpty((String) newValue)) {
                    this.getModel().setValue(KEY_CROSSENTRYRULEJSON, "");
                }
                break;
            case Key_PROPDISPLAYNAME:
                // When the picked field's caption is cleared, the stored field name and display
                // name of the current hover row are cleared with it.
                if (StringUtils.isEmpty(String.valueOf(newValue))) {
                    int currentIndex = this.getModel().getEntryCurrentRowIndex(Key_SHOW_LIST);
                    this.getModel().setValue(Key_PROPNAME, null, currentIndex);
                    this.getModel().setValue(Key_DISPLAYNAME, null, currentIndex);
                    this.getModel().setValue(Key_PROPDISPLAYNAME, null, currentIndex);
                }
                break;
            // The two show-all flags are mutually exclusive per rule list: turning one on turns
            // the other off on every row.
            case KEY_SHOWALLCHECKTRUE:
                changeShowAll((Boolean) newValue, KEY_SHOWALLENTRYCHECKTRUE);
                break;
            case KEY_SHOWALLENTRYCHECKTRUE:
                changeShowAll((Boolean) newValue, KEY_SHOWALLCHECKTRUE);
                break;
            case KEY_TENANT:
                changeTenant(newValue);
                break;
            case KEY_TARGETBILL:
                changeMulTarget((String) newValue);
                break;
        }
    }

    /**
     * For each row whose other flag is true, it sets the interrupt flag before writing false. The
     * property-change event raised by that write then returns early instead of running
     * changeShowAll again.
     */
    private void changeShowAll(Boolean currentValue, String targetField) {
        if (currentValue) {
            int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    boolean targetValue = (boolean) this.getModel().getValue(targetField, rowIndex);
                    if (targetValue) {
                        interruptPropertyChange();
                    }
                    this.getModel().setValue(targetField, false, rowIndex);
                }
            }
        }
    }

    private void clearInterruptPropertyChange() {
        this.getPageCache().remove(PAGECACHE_INTERRUPT);
    }

    private boolean isInterruptPropertyChange() {
        // parseBoolean yields false when the cache has no entry, so no flag means no interruption.
        return Boolean.parseBoolean(this.getPageCache().get(PAGECACHE_INTERRUPT));
    }

    private void interruptPropertyChange() {
        this.getPageCache().put(PAGECACHE_INTERRUPT, "true");
    }

    private void changeRule(String rule, int rowIndex) {
        if (StringUtils.isEmpty(rule)) {
            this.getModel().setValue(Key_RULE_JSON, "", rowIndex);
        }
    }

    private void changeBillTypeInFieldList(int rowIndex) {
        // Switching a hover row between source and target invalidates its field, so both the name
        // and the caption are cleared.
        this.getModel().setValue(Key_PROPNAME, "", rowIndex);
        this.getModel().setValue(Key_PROPDISPLAYNAME, "", rowIndex);
    }

    private void changeTargetRule(String newValue) {
        if (StringUtils.isEmpty(newValue)) {
            this.getModel().setValue(Key_TARGETQUERYRULEJSON, "");
        }
    }

    private void changeStartCondition(Object newValue) {
        if (StringUtils.isEmpty((String) newValue)) {
            this.getModel().setValue(Key_STARTCCONDITION_JSON, "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();
        // Any "newentry" operation is cancelled until a target entity number resolves; under self
        // that is the source bill.
        if ("newentry".equalsIgnoreCase(operate.getType())) {
            String targetEntityNumber = getTargetEntityNumber();
            if (StringUtils.isEmpty(targetEntityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写“目标单类型”。", "IDIDecisionFormPlugin_3", "data-idi-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * A new target makes every rule script and hover field possibly stale, so both lists are
     * emptied, the target query rule is reset, and the combo is rebuilt. The "id" of the base-data
     * object is the target entity number.
     */
    private void changeTarget(Object newValue) {
        getModel().deleteEntryData(Key_RULE_LIST);
        getModel().deleteEntryData(Key_SHOW_LIST);
        getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
        getModel().setValue(Key_TARGETQUERYRULE, null);
        getModel().setValue(Key_TARGETQUERYRULEJSON, null);
        initComboList(newValue == null ? null : (String) ((DynamicObject) newValue).get("id"),
                Key_BILLTYPE);
    }

    /**
     * Changing the check type empties the rule list, since content and existence checks use
     * different rule settings.
     */
    private void changeCheckType(String checkType) {
        changeCheckTypeControl(checkType);

        getModel().deleteEntryData(Key_RULE_LIST);
        getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
    }

    /**
     * For content checks, the rule panel is shown and title and rule are made mandatory. A
     * link-down relation is cleared, and the cross-entry panel appears only under self. Hover
     * rows, words and the exit alarm are reset. Existence checks instead show the word config and
     * drop any cross-entry rule.
     */
    private void changeCheckTypeControl(String checkType) {
        IFormView view = getView();
        IDataModel model = getModel();

        EntryGrid ruleEntry = (EntryGrid) this.getControl(Key_RULE_LIST);
        // 内容检查
        if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equalsIgnoreCase(checkType)) {
            view.setVisible(Boolean.TRUE, Key_FLEX_RULEPANEL);
            // The relation is read before it may be cleared, so the self test below sees the value
            // it had on entry.
            String relation = (String) model.getValue(Key_RELATION);
            if (Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
                model.setValue(Key_RELATION, "");
            }
            if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
                view.setVisible(Boolean.TRUE, FLEX_CROSSENTRY);
            }
            view.setVisible(Boolean.FALSE, WORDSCONFIG);
            model.deleteEntryData(Key_SHOW_LIST);
            model.setValue(TARGETEXISTWORDS, "");
            model.setValue(TARGETNOTEXISTWORDS, "");
            model.setValue(KEY_EXITALARM, false);

            ruleEntry.setMustInput(Key_MULTITLE, true);
            ruleEntry.setMustInput(Key_RULE, true);
        } else {
            view.setVisible(Boolean.FALSE, Key_FLEX_RULEPANEL);
            view.setVisible(Boolean.TRUE, WORDSCONFIG);
            view.setVisible(Boolean.FALSE, FLEX_CROSSENTRY);

            model.setValue(KEY_CROSSENTRYRULE, "");
            model.setValue(KEY_CROSSENTRYRULEJSON, "");

            ruleEntry.setMustInput(Key_MULTITLE, false);
            ruleEntry.setMustInput(Key_RULE, false);
        }
    }


    /**
     * A relation change always clears the target and its query rule. Rules and hover rows are
     * cleared too when leaving self or entering link-down, because their variable roots change.
     */
    private void changeRelation(String relation, String oldValue) {
        changeRelationControl(relation);
        // 清空所有目标单字段
        getModel().setValue(Key_TARGET, null);
        getModel().setValue(Key_TARGETQUERYRULE, null);
        getModel().setValue(Key_TARGETQUERYRULEJSON, null);
        // 自关联时下拉框只保留源单字段
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            initComboList(null, Key_BILLTYPE);
        }
        if (Relation.SELF.getType().equalsIgnoreCase(oldValue) || Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
            getModel().deleteEntryData(Key_RULE_LIST);
            getModel().deleteEntryData(Key_SHOW_LIST);
            getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
        }
    }

    /**
     * Always hides and clears the cross-entry rule first. Self hides the target query rule and
     * shows the cross-entry panel for content checks, and BOTP and link-down hide the query rule.
     * Every other relation shows the query rule.
     */
    private void changeRelationControl(String relation) {
        IFormView view = getView();
        IDataModel model = getModel();

        view.setVisible(Boolean.FALSE, FLEX_CROSSENTRY);
        // 隐藏跨分录关联规则页面
        model.setValue(KEY_CROSSENTRYRULE, "");
        model.setValue(KEY_CROSSENTRYRULEJSON, "");
        // 自关联、BOTP、下级单据以外的关系使用目标单查找规则
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            view.setVisible(Boolean.FALSE, Key_TARGETQUERYRULE);
            String checkType = (String) model.getValue(Key_CHECKTYPE);
            if (LinkUpBillConfig.CheckType.CheckBillContent.getType().equalsIgnoreCase(checkType)) {
                view.setVisible(Boolean.TRUE, FLEX_CROSSENTRY);
            }
        } else {
            if (!Relation.BOTP.getType().equalsIgnoreCase(relation)
                    && !Relation.LINKDOWN.getType().equalsIgnoreCase(relation)) {
                view.setVisible(Boolean.TRUE, Key_TARGETQUERYRULE);
            } else {
                view.setVisible(Boolean.FALSE, Key_TARGETQUERYRULE);
            }
        }

        visibleTarget(relation, model.getValue(KEY_TENANT));
    }

    /**
     * Resolves the entity number used for local metadata: the source under self, otherwise the
     * local target's key, ignoring any tenant selection.
     */
    private String getEntityNumber() {
        String relation = (String) this.getModel().getValue(Key_RELATION);
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        } else {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(Key_TARGET);
            return dynamicObject == null ? null : (String) dynamicObject.getPkValue();
        }
    }

    /**
     * Like getEntityNumber, but when a tenant is chosen it returns the cross-tenant bill number
     * instead of the local target.
     */
    private String getTargetEntityNumber() {
        String relation = (String) this.getModel().getValue(Key_RELATION);
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ENTITY_NUMBER);
        } else {
            DynamicObject tenantObject = (DynamicObject) this.getModel().getValue(KEY_TENANT);

            // 跨租户情况下，取所选目标单编码
            if (tenantObject != null) {
                return (String) this.getModel().getValue(KEY_TARGETBILLNUM);
            } else {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(Key_TARGET);
                return dynamicObject == null ? null : (String) dynamicObject.getPkValue();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Deleting rule rows may leave hover fields on entries no rule uses, so those rows are
        // pruned.
        if ("deleteentry".equals(operateKey)) {
            updateHoverConfig();
        }
    }

    /**
     * Removes hover rows that show a field from an entry which no rule script references on that
     * bill side. Header fields resolve to no entries and are kept. With rules that touch only
     * source entry1, a hover row showing srcbill "entry2.qty" is deleted and one showing
     * "entry1.qty" stays.
     */
    private void updateHoverConfig() {
        IDataModel model = getModel();
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String srcEntityType = (String) formShowParameter.getCustomParam(CustParamKey_ENTITY_NUMBER);
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(srcEntityType);
        MainEntityType targetMainType = getTargetEntity();
        String targetEntityType = targetMainType == null ? null : targetMainType.getName();

        DynamicObjectCollection ruleDyCol = model.getEntryEntity(Key_RULE_LIST);

        String relationStr = (String) this.getModel().getValue(Key_RELATION);
        Relation relation = Relation.typeToRelation(relationStr);
        // Same-entity detection decides whether target variables are searched under the
        // "targetisself_" root.
        boolean targetSelf = relation != Relation.SELF ? srcEntityType.equalsIgnoreCase(targetEntityType) : false;

        Set<String> srcEntrySet = getEntrySet(ruleDyCol, srcEntityType, srcMainType);
        Set<String> targetEntrySet = getEntrySet(ruleDyCol, targetSelf
                ? "targetisself_" + targetEntityType : targetEntityType, targetMainType);

        int entryRowCount = model.getEntryRowCount(Key_SHOW_LIST);
        String showField;
        String showScript;
        boolean deleteFlag;
        String billType;
        DynamicObject entryRowEntity;
        Set<Integer> deleteEntryIndexList = new HashSet<>();
        for (int i = 0; i < entryRowCount; i++) {
            entryRowEntity = model.getEntryRowEntity(Key_SHOW_LIST, i);
            billType = entryRowEntity.getString(Key_BILLTYPE);
            String billEntityType = "srcbill".equals(billType) ? srcEntityType : targetEntityType;
            MainEntityType billMainType = "srcbill".equals(billType) ? srcMainType : targetMainType;
            Set<String> entrySet = "srcbill".equals(billType) ? srcEntrySet : targetEntrySet;
            showField = entryRowEntity.getString(Key_PROPNAME);
            showScript = billEntityType + "_billObj" + "." + showField;
            Set<String> showEntrySet = ScriptUtils.getLeastLevelEntries(billMainType, showScript, new String[]{billEntityType});
            if (showEntrySet.isEmpty()) {
                continue;
            }
            deleteFlag = true;
            // A row survives if any of its least-level entries matches any entry collected from
            // the rules.
            for (String showEntry : showEntrySet) {
                for (String entry : entrySet) {
                    if (showEntry.equals(entry)) {
                        deleteFlag = false;
                        break;
                    }
                }
            }
            if (deleteFlag) {
                deleteEntryIndexList.add(i);
            }
        }

        // Indices are collected first and deleted in one call, then the grid is refreshed.
        if (!deleteEntryIndexList.isEmpty()) {
            int[] deleteEntryIndexs = deleteEntryIndexList.stream().filter(Objects::nonNull).mapToInt(i -> i).toArray();
            getModel().deleteEntryRows(Key_SHOW_LIST, deleteEntryIndexs);
            getView().updateView(Key_SHOW_LIST);
        }
    }



    /**
     * Collects every entry referenced by rule scripts under the given variable root. Rows whose
     * JSON does not parse to a condition are skipped, and the "targetisself_" prefix is stripped
     * before resolving against mainType, whose entity name lacks it.
     */
    private Set<String> getEntrySet(DynamicObjectCollection ruleDyCol, String entityType, MainEntityType mainType) {
        Set<String> entrySet = new HashSet<>();
        String ruleJson;
        IDICondition condition;
        String script;
        Set<String> fieldEntrySet;
        for (DynamicObject ruleDy : ruleDyCol) {
            ruleJson = ruleDy.getString(Key_RULE_JSON);
            condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
            if (condition == null) {
                continue;
            }
            script = condition.getScript();
            Set<String> fieldSet = ScriptFormIdHandler.extractVariables(script, new String[]{entityType});
            for (String field : fieldSet) {
                if (!field.startsWith(entityType)) {
                    continue;
                }
                fieldEntrySet = ScriptUtils.getEntries(mainType,
                        field.startsWith("targetisself_") ? field.substring(
                                "targetisself_".length()) : field, new String[]{entityType});
                if (fieldEntrySet.isEmpty()) {
                    continue;
                }
                entrySet.addAll(fieldEntrySet);
            }
        }
        return entrySet;
    }

    // 跨租户，目标单清空
    private void changeTenant(Object newValue) {
        IDataModel dataModel = this.getModel();
        dataModel.setValue(KEY_TARGETBILL, null);
        dataModel.setValue(KEY_TARGETBILLNUM, null);
        String relation = (String) this.getModel().getValue(Key_RELATION);

        visibleTarget(relation, newValue);
    }

    /**
     * Under self the target, cross-tenant bill and tenant fields are all hidden. Otherwise the
     * tenant field shows only when the BOTP interface flag is off, and a chosen tenant swaps the
     * local target field for the cross-tenant bill field.
     */
    private void visibleTarget(String relation, Object tenantValue) {
        if (Relation.SELF.getType().equalsIgnoreCase(relation)) {
            this.getView().setVisible(false, Key_TARGET, KEY_TARGETBILL, KEY_TENANT);
            return;
        }
        boolean visibleTenant = !ParamFactory.getBotpInterface();
        this.getView().setVisible(visibleTenant, KEY_TENANT);
        if (tenantValue == null) {
            this.getView().setVisible(true, Key_TARGET);
            this.getView().setVisible(false, KEY_TARGETBILL);
        } else {
            this.getView().setVisible(true, KEY_TARGETBILL);
            this.getView().setVisible(false, Key_TARGET);
        }
    }


    /**
     * Picking a cross-tenant bill needs a tenant first; the list form is opened with the tenant's
     * key and returns under setBillType.
     */
    private void showBillType() {
        DynamicObject tenantObj = (DynamicObject) this.getModel().getValue(KEY_TENANT);
        if (tenantObj == null) {
            this.getView()
                    .showMessage(ResManager.loadKDString("请先选择“租户”。", "IDIDecisionFormPlugin_22", "data-idi-formplugin"));
            return;
        }
        IDIEntityObjectList.openF7Form(this, String.valueOf(tenantObj.getPkValue()), ActionId_SET_BILLTYPE);
    }


    /**
     * Each selected row overwrites the number and name, so with several rows selected the last one
     * wins.
     */
    private void reciveMulTenantBillType(Object result) {
        if (result != null) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) result;
            for (ListSelectedRow row : data) {
                String formId = (String) row.getPrimaryKeyValue();
                String displayName = row.getName();
                this.getModel().setValue(KEY_TARGETBILLNUM, formId);
                this.getModel().setValue(KEY_TARGETBILL, displayName);
            }

        }
    }

    /**
     * Returns null without a tenant, and also when needEntityNumber is true and no cross-tenant
     * bill number is set. Otherwise it carries tenant number, id and account id, plus the bill
     * number and name.
     */
    private MulTenantBillInfo getMulTenantBillInfo(boolean needEntityNumber) {
        MulTenantBillInfo billInfo = new MulTenantBillInfo();
        DynamicObject tenantObj = (DynamicObject) this.getModel().getValue(KEY_TENANT);
        if (tenantObj == null) {
            return null;
        } else {
            billInfo.setTenantNumber(tenantObj.getString("number"));
            billInfo.setTenantId(tenantObj.getString("tenantid"));
            billInfo.setAccountId(tenantObj.getString("accountid"));
        }
        String targetBill = (String) this.getModel().getValue(KEY_TARGETBILL);
        String targetBillNumber = (String) this.getModel().getValue(KEY_TARGETBILLNUM);

        if (StringUtils.isEmpty(targetBillNumber) && needEntityNumber) {
            return null;
        }

        billInfo.setEntityNumber(targetBillNumber);
        billInfo.setBillDisplayName(targetBill);
        return billInfo;
    }

    /**
     * Metadata comes from the cross-tenant bill when one is fully chosen, otherwise from the local
     * entity, otherwise null. Callers must handle null.
     */
    private MainEntityType getTargetEntity() {
        MulTenantBillInfo mulTenantBillInfo = getMulTenantBillInfo(true);
        String targetEntity = getEntityNumber();
        if (mulTenantBillInfo != null) {
            return mulTenantBillInfo.achieveBIllEntityType();
        } else if (StringUtils.isNotEmpty(targetEntity)) {
            return EntityMetadataCache.getDataEntityType(targetEntity);
        } else {
            return null;
        }
    }

    /**
     * A chosen cross-tenant bill is wrapped in a new bos_entityobject whose id is the bill number,
     * so changeTarget resets rules and combos as for a local target.
     */
    private void changeMulTarget(String mulEntityName) {
        if (StringUtils.isNotEmpty(mulEntityName)) {

            String targetNumber = (String) this.getModel().getValue(KEY_TARGETBILLNUM);
            DynamicObject entityobject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entityobject.set("id", targetNumber);
            changeTarget(entityobject);
        } else {
            this.getModel().setValue(KEY_TARGETBILLNUM, null);
            changeTarget(null);
        }
    }

    /**
     * Maps field keys to captions using the same paths as the variable trees. Header fields use
     * the bare name, entry fields use "entry.field", and sub-entry fields use
     * "parentEntry.subEntry.field", for example "entry1.sub1.qty".
     */
    private Map<String, String> achieveFieldCaption(MainEntityType entityType) {
        Map<String, String> fieldMap = new HashMap<>(10);
        if (entityType == null) {
            return fieldMap;
        }
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        List<Map<String, Object>> cols = FilterGridHelper.getAllFilterColumns(entityType);
        String billEntityType = entityType.getName();
        for (Map<String, Object> map : cols) {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            String value = fieldName;
            boolean entryEntityNotEmpty = StringUtils.isNotEmpty(entryEntity);
            // A column whose entry is empty or equals the bill itself belongs to the header.
            boolean isEntry = !billEntityType.equals(entryEntity);
            if (!entryEntityNotEmpty || !isEntry) {
                fieldMap.put(value, fieldCaption);
                continue;
            }
            EntityType entryType = entityTypeMap.get(entryEntity);
            value = entryType instanceof SubEntryType
                    ? entryType.getParent().getName() + "." + entryEntity + "." + fieldName
                    : entryEntity + "." + fieldName;
            fieldMap.put(value, fieldCaption);
        }
        return fieldMap;
    }
}

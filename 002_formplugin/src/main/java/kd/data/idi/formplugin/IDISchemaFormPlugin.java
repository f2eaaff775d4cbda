/*
 * Drives the editor for an inspection scheme stored in idi_schema, whose whole configuration lives
 * as one JSON Schema in rule_tag. The c_panel grid holds categories, each keeping its check items
 * serialized in c_decision_json, while d_panel shows editable rows for the single selected
 * category; selectRowsChange flushes d_panel into the old category with saveDecisionToCategory
 * before updateDecisionPanel loads the new one. Detail, grade and start-condition fields open
 * modal forms, and closedCallBack writes their results into the current row. Saving flushes
 * d_panel, runs preSaveVerity, rebuilds the Schema and runs the save operation, with a ThreadLocal
 * carrying extension type numbers from validation to save.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.Area;
import kd.data.idi.data.BillControlTypeEnum;
import kd.data.idi.data.BillFlowConfig;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.BudgetConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.FasindexConfig;
import kd.data.idi.data.GeneralLedger;
import kd.data.idi.data.GradeItem;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.InvoiceConfig;
import kd.data.idi.data.KeywordConfig;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.NewsConfig;
import kd.data.idi.data.Relation;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SourceEntityType;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.TimeLine;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.decision.model.ExtDecisionInfo;
import kd.data.idi.decision.service.DecisionTypeExtInfoService;
import kd.data.idi.engine.ParamFactory;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.ExpressionTranslator;
import kd.data.idi.util.IDIDisclaimerUtil;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.TranFormulaHelper;

/**
 * Listens to toolbar item clicks, field clicks and row selection in both grids; initialize
 * registers all of these, and every later callback in this class depends on that registration.
 */
public class IDISchemaFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener, SelectRowsEventListener {
    // 明细配置操作id
    private final static String ActionId_GRADECONFIG = "gradeconfig";
    private final static String ActionId_SET_ALARM = "setAlarm";
    private final static String ActionId_SET_FUTURE = "setFuture";
    private final static String ActionId_SET_GENAL = "setGeneralLedger";

    private final static String ActionId_SET_NEWS = "setNews";
    private final static String ActionId_SET_RULE = "setRule";
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";

    private static final String ActionId_SET_KEYWORD = "setKeyWord";

    private static final String ActionId_SET_INVOICE = "setInvoice";

    private static final String ActionId_SET_BUDGET = "setBudget";
    private static final String ActionId_SET_ENABLE = "setEnable";

    private static final String ActionId_SET_BILL_FLOW = "setBillFlow";

    private static final String ActionId_SET_STATISTICS = "setStatistics";

    private static final String ActionId_SET_FASINDEX = "setFasindex";
    /**
     * Callback id of the confirm box shown when the source entity changes; confirmCallBack uses it
     * to tell that box apart from the enable prompt that follows a save.
     */
    private static final String ActionId_CHANGE_SOURCENUMBER = "CHANGE_SOURCE_NUMBER_CALLBACK";

    /**
     * Keys of custom parameters. Some are read from this form's own show parameter (billId,
     * iscopy, onlyview); the rest are put into the parameters of the child configuration forms,
     * and several also name keys inside the map those forms return.
     */
    private static final String CustomParam_BILL_ID = "billId";
    private static final String CustomParam_BILL_NAME = "billName";
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_FORMULA = "formula";
    private static final String CustomParam_FRONTEND_CONFIG = "rule_frontend_config";
    private static final String CustomParam_GRADE_LIST_CONTENT = "gradeListContent";
    private static final String CustomParam_ISCOPY = "iscopy";
    private static final String CustParamKey_ONLYVIEW = "onlyview";
    private static final String CustomParam_MATCH_BILL = "matchBill";
    private static final String CustomParam_SHOW_WITHOUTLUB = "isShowWithoutLUB_config";
    /**
     * Form ids of the modal child forms opened from the detail configuration, grade and start
     * condition fields; getConfigFormCaption chooses each dialog's caption by comparing against
     * these ids.
     */
    private final static String FormId_IDI_ALARM_CONFIG = "idi_alarm_config";
    private final static String FormId_IDI_CONDITION_CONFIG = "idi_condition_config";
    private final static String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";
    private final static String FormId_IDI_FUTURE = "idi_future_config";
    private final static String FormId_IDI_GENERAL_LEDGER = "idi_general_ledger_config";
    private final static String FormId_IDI_GRADE_CONFIG_FORM = "idi_grade_config_form";
    private final static String FormId_IDI_NEWS_CONFIG = "idi_news_config";

    private static final String FormId_IDI_KEYWORD_CONFIG = "idi_keyword_config";

    private static final String FormId_IDI_INVOICE_CONFIG = "idi_invoice_config";

    private static final String FormId_IDI_BUDGET_CONFIG = "idi_budget_config";

    private static final String FormId_IDI_BILLFLOW_CONFIG = "idi_billflow_config";

    private static final String FormId_IDI_STATISTICS_CONFIG = "idi_statistics_config";

    private static final String FormId_IDI_FASINDEX_CONFIG = "idi_fasindex_config";
    private final static String Key_ANALYSIS_MODE = "analysis_mode";

    private final static String Key_BAR_C ="bar_c";
    private final static String Key_BAR_MAIN ="bar_main";
    private final static String Key_BILL_ID = "bill_id";


    private final static String Key_BTNSAVE = "btnsave";
    private final static String Key_CREATETIME = "createtime";
    private final static String Key_CREATOR = "creator";
    private final static String Key_C_BTNADD = "c_btnadd";
    /**
     * Serialized List<Decision> of one category row. This is where a category's check items
     * persist while another category is shown in d_panel, and save reads only this field when it
     * builds the Schema.
     */
    private final static String Key_C_DECISION_JSON = "c_decision_json";
    private final static String Key_C_ID = "c_id";
    private final static String Key_C_NAME = "c_name";

    private final static String Key_C_PANEL = "c_panel";
    private final static String Key_D_PANEL = "d_panel";
    private final static String Key_DECISIONREMARK = "decisionremark";
    /**
     * detailconfig is the visible cell that only shows a filled marker, while detailconfig_json
     * holds the actual configuration JSON that createDecision parses by match type.
     */
    private final static String Key_DETAIL_CONFIG = "detailconfig";
    private final static String Key_DETAIL_CONFIG_JSON = "detailconfig_json";
    /**
     * 检查项是否启用 动态属性
     */
    private final static String Key_IS_ENABLE = "is_enable";

    private final static String Key_DESC = "desc";

    private final static String Key_MULTIDESC = "multidesc";

    private final static String Key_D_BTNADD = "d_btnadd";
    private final static String Key_D_ID = "d_id";
    private final static String Key_D_NAME = "d_name";
    private final static String Key_D_MULTINAME = "d_multiname";
    private final static String Key_D_REMARKS = "d_remarks";
    private final static String Key_D_MULTIREMARKS = "d_multiremarks";
    /**
     * Holds the c_id of the category whose items are currently loaded into d_panel;
     * updateDecisionPanel compares the target id against it and skips reloading when nothing
     * changed, so a repeated selection cannot wipe unsaved row edits.
     */
    private final static String Key_D_SELECTED_CATEGORY = "d_selected_category";


    private final static String Key_ENABLE = "enable";
    private final static String Key_FRONTEND_CONFIG = "frontendconfig";
    /**
     * gradeconfig is the display cell and gradeconfigjson the JSON list of GradeItem;
     * dealReturnGradeConfig and changeAnalysisMode always update both together, so the marker and
     * the data stay consistent.
     */
    private final static String Key_GRADECONFIG = "gradeconfig";

    private final static String Key_GRADECONFIGJSON = "gradeconfigjson";

    private final static String Key_ISSHOW_SWITCH = "isshow_switch";

    private final static String Key_MATCH_BILL = "match_bill";
    private final static String Key_MATCH_TYPE = "match_type";
    private final static String Key_CONTROLTYPE = "controltype";
    private final static String Key_NAME = "name";
    private final static String Key_NUMBER = "number";
    private final static String Key_RULE_TAG = "rule_tag";
    private final static String Key_SOURCEENTITYNUMBER = "sourceentitynumber";

    private final static String Key_START_CONDITION = "start_condition";
    /**
     * start_condition 字段存的是进行阅读后的条件，在此处记录真正的JSON
     */
    private final static String Key_START_CONDITION_JSON = "start_condition_json";
    private final static String Key_STATUS = "status";
    private final static String Key_ORDER = "order";
    private final static String Key_ISPRESET = "ispreset";
    private final static String Key_HIGHLIGHT = "highlight";

    private static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";

    /**
     * 检查项启动条件
     */
    private static final String Key_D_START_CONDITION = "d_start_condition";
    /**
     * 检查项启动条件显示
     */
    private static final String Key_D_START_CONDITIONDISPLAY = "d_start_conditiondisplay";

    /**
     * 检查项启动条件,参数配置
     */
    private static final String CustomParam_D_START_CONDITION_JSON = "startConditionJson";



    private static final String Key_PAGE_KEYWORDMODIFY = "keyword_modify";

    private static final String Key_LINKUPBILLCONFIG_JSON = "linkupbillconfig_json";

    private static final String CustomParam_LINKUPBILLCONFIG = "linkupbillconfig";

    private static final String CustomParam_CONFIG = "config";

    private static final String CustomParam_BILLTYPE = "billType";

    /**
     * Header fields copied from the stored record into the model when an existing scheme is opened
     * or copied; number and name are handled separately there because a copy must not keep the
     * original number.
     */
    private static final String[] PROPS_ARRAY = {Key_SOURCEENTITYNUMBER, Key_ENABLE, Key_DESC, Key_ANALYSIS_MODE, Key_ORDER, Key_ISPRESET, Key_HIGHLIGHT};
    /**
     * Header fields copied from the model into the entity on save; Boolean values are turned into
     * 1 or 0 before being set.
     */
    private static final String[] PROPS_2_ARRAY = {Key_NUMBER, Key_NAME, Key_SOURCEENTITYNUMBER, Key_DESC, Key_ENABLE, Key_ANALYSIS_MODE, Key_ORDER, Key_ISPRESET, Key_HIGHLIGHT, Key_MULTIDESC};

    private static final String CustomParam_ANALYSISMODE = "analysisModel";

    private final static String FORMID_IDI_CHECKATTACHMENT = "idi_checkattachment";

    private final static Log logger = LogFactory.getLog(IDISchemaFormPlugin.class);

    /**
     * Shared, stateless service used both to list extension check item types for the combo and to
     * look one up by match type during validation.
     */
    private static final DecisionTypeExtInfoService decisionExtInfoService = new DecisionTypeExtInfoService();
    /**
     * Hands the set of extension type numbers found by preSaveVerity to save on the same thread;
     * save removes it after reading, so the value does not carry into a later request on that
     * thread.
     */
    private static final ThreadLocal<HashSet<String>> decisionTypeSetTL = new ThreadLocal<>();
    /**
     * Per-category count of check items shown in c_panel; it is recomputed whenever items are
     * added, copied, deleted, moved or flushed from d_panel.
     */
    private final static String KEY_C_DECISIONCOUNT = "decisioncount";
    private final static String ACTIONID_SET_MOVEDECISION = "movedecision";
    private final static String KEY_C_DECIISONSCRIPT = "deciisonscript";
    private static final String KEY_C_AREASTARTCONDITION = "areastartcondition";
    private static final String KEY_C_AREASTARTCONDITION_JSON = "areastartconditionjson";

    private static final String CustParamKey_OnlyHeadField = "onlyheadfield";

    /**
     * Close-callback ids for the category start condition, the check item start condition and the
     * AI attachment dialog; closedCallBack dispatches on them.
     */
    private static final String ActionId_SET_AREACONDITION = "setAreaStartCondition";
    private static final String ActionId_SET_DECISIONCONDITION = "setDecisionStartCondition";
    private static final String ActionId_SET_CHECKAIATTACHEMNT = "setCheckAIAttachemnt";

    @Override
    public void initialize() {
        super.initialize();
        // Item clicks from the three toolbars reach itemClick, where the category add button and
        // the save button are handled.
        addItemClickListeners("bar_main", "bar_c", "bar_d");
        EntryGrid categoryPanel = this.getView().getControl(Key_C_PANEL);
        // Row selection on the category grid drives the flush and reload of d_panel in
        // selectRowsChange; without this listener switching categories would show stale check
        // items.
        categoryPanel.addSelectRowsListener(this);
        this.getModel().addDataModelChangeListener(this);
        // These fields are clickable text cells that open modal dialogs in click instead of being
        // typed into directly.
        this.addClickListeners(Key_DETAIL_CONFIG, Key_GRADECONFIG, Key_START_CONDITION,KEY_C_AREASTARTCONDITION,Key_D_START_CONDITIONDISPLAY);

        EntryGrid decisionPanel = this.getView().getControl("d_panel");
        // Selection on d_panel only updates the selected-rows label.
        decisionPanel.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A bill id means an existing scheme is being opened for editing or copying; without one
        // the form starts as a new, empty scheme.
        Long billId = (Long) this.getView().getFormShowParameter().getCustomParam(CustomParam_BILL_ID);
        if (billId != null) {
            Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam(CustomParam_ISCOPY);
            if (isCopy == null) {
                isCopy = false;
            }

            // The scheme is reloaded from the database instead of being taken from the model,
            // because the model here is the freshly created blank data.
            DynamicObjectType billType = EntityMetadataCache.getDataEntityType("idi_schema");
            DynamicObject idiSchema = BusinessDataServiceHelper.loadSingle(billId, billType);
            if (idiSchema != null) {
                // A copy keeps no bill_id, so the first save creates a new record; the name gets
                // the localized copy suffix, for example a name of Sales check becomes Sales
                // check(复制). The locale-aware branch changes the current-language value of the
                // loaded name object and sets that object.
                if (isCopy) {
                    String copyStr = ResManager.loadKDString("(复制)", "IDISchemaFormPlugin_1", "data-idi-formplugin");
                    Object o = idiSchema.get(Key_NAME);
                    if (o instanceof ILocaleString) {
                        ILocaleString name = (ILocaleString) o;
                        name.setLocaleValue(name.getLocaleValue() + copyStr);
                        this.getModel().setValue(Key_NAME, name);
                    } else {
                        this.getModel().setValue(Key_NAME, o + copyStr);
                    }
                } else {
                    // Only a true edit registers the mutex entries, or hides save in view-only
                    // mode; copies are new records and need neither.
                    this.checkSchemaMutex(billId);

                    this.getModel().setValue(Key_BILL_ID, billId);
                    for (String prop : new String[]{Key_NUMBER, Key_NAME}) {
                        this.getModel().setValue(prop, idiSchema.get(prop));
                    }
                }

                // Preset schemes are read-only (see afterBindData), so a copy resets ispreset to
                // false right after copying the value to make the copy editable and saveable.
                for (String prop : PROPS_ARRAY) {
                    this.getModel().setValue(prop, idiSchema.get(prop));
                    if (Key_ISPRESET.equals(prop) && isCopy) {
                        this.getModel().setValue(Key_ISPRESET, Boolean.FALSE);
                    }
                }
                // Older records may have only the plain desc; in that case the text is wrapped as
                // a zh_CN LocaleString so multidesc is always populated, and save later clears
                // desc.
                String multiDesc = idiSchema.getString(Key_MULTIDESC);
                this.getModel().setValue(Key_MULTIDESC, StringUtils.isNotEmpty(multiDesc)
                		? idiSchema.getLocaleString(Key_MULTIDESC)
                		: new LocaleString(Lang.zh_CN.toString(), idiSchema.getString(Key_DESC))); 

                String ruleJson = idiSchema.getString(Key_RULE_TAG);
                if (!StringUtils.isBlank(ruleJson)) {
                    // Both grids are emptied first so template rows of the new-data model are not
                    // mixed with the loaded categories and items.
                    this.getModel().deleteEntryData(Key_C_PANEL);
                    this.getModel().deleteEntryData("d_panel");
                    Schema schema = IDIJSONUtils.cast(ruleJson, Schema.class);

                    List<Area> areaList = schema.getArea();
                    List<GradeItem> gradeItemList = schema.getGrade();
                    if (areaList == null) {
                        areaList = Collections.emptyList();
                    }
                    // An empty or absent grade list clears the display marker; it is still
                    // serialized, so gradeconfigjson becomes the JSON of an empty list, which
                    // preSaveVerity treats the same as missing.
                    if (gradeItemList == null || gradeItemList.isEmpty()) {
                        gradeItemList = Collections.emptyList();
                        this.getModel().setValue(Key_GRADECONFIG, null);
                    } else {
                        this.getModel().setValue(Key_GRADECONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"));
                    }
                    this.getModel().setValue(Key_GRADECONFIGJSON, IDIJSONUtils.toJsonString(gradeItemList));

                    // 启动条件
                    if (schema.getStartCondition() != null) {
                        // The raw condition JSON is kept for editing and saving, while
                        // start_condition only holds readable text built by getExprDesc.
                        this.getModel().setValue(Key_START_CONDITION_JSON, IDIJSONUtils.toJsonString(schema.getStartCondition()));
                        this.getModel().setValue("start_condition", String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"), this.getExprDesc(schema.getStartCondition())));
                    }

                    for (Area area : areaList) {
                        int row = this.getModel().createNewEntryRow("c_panel");
                        // Categories stored without a pk get a fresh Uuid16 so that the c_id
                        // comparison in updateDecisionPanel and the move dialog can still tell
                        // categories apart.
                        this.getModel().setValue(Key_C_ID, StringUtils.isEmpty(area.getPk()) ? Uuid16.create().toString() : area.getPk(), row);
                        this.getModel().setValue(Key_C_NAME, area.getLocaleTitle(), row);
                        List<Decision> decisionList = area.getDecision();
                        this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(decisionList), row);
                        // For example, an area with 3 decisions gets decisioncount 3, and an area
                        // whose decision list is null gets 0.
                        this.getModel().setValue(KEY_C_DECISIONCOUNT, CollectionUtils.isNotEmpty(decisionList) ? decisionList.size() : 0, row);
                        IDICondition areaStartCondition = area.getStartCondition();
                        if (areaStartCondition != null) {
                            this.getModel().setValue(KEY_C_AREASTARTCONDITION, String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"), areaStartCondition.getExprTran()),row);
                            this.getModel().setValue(KEY_C_AREASTARTCONDITION_JSON, IDIJSONUtils.toJsonString(areaStartCondition),row);
                        }
                    }
                    // 加载第一个分类
                    if (!areaList.isEmpty()) {
                        // Only the first category's items are expanded into d_panel; the others
                        // stay as JSON until they are selected.
                        this.updateDecisionPanel(0);
                    }
                    // 当运作模式为无评分模式时
                    // 隐藏，备注字段，置灰总分配置字段
                    if (AnalysisMode.NOSCORE.getType().equals(schema.getAnalysisMode())) {
                        // In no-score mode the mark column is hidden and grade configuration is
                        // disabled, matching what changeAnalysisMode does when the user switches
                        // mode.
                        this.getView().setVisible(false, Key_DECISIONREMARK);
                        this.getView().setEnable(false, Key_GRADECONFIG);
                    }
                }
            } else {
                // Reached when the billId no longer resolves to a record; any rows the blank model
                // already has still need unique ids, like the new-scheme branch below.
                int rowCount = this.getModel().getEntryRowCount("c_panel");
                for (int index = 0; index < rowCount; index++) {
                    this.getModel().setValue("c_id", Uuid16.create().toString(), index);
                }
                rowCount = this.getModel().getEntryRowCount("d_panel");
                for (int index = 0; index < rowCount; index++) {
                    this.getModel().setValue("d_id", Uuid16.create().toString(), index);
                }
            }
        } else {
            // A new scheme may start with default rows; each gets its own Uuid16 because c_id and
            // d_id identify rows for moving and for the category switch check.
            int rowCount = this.getModel().getEntryRowCount("c_panel");
            for (int index = 0; index < rowCount; index++) {
                this.getModel().setValue("c_id", Uuid16.create().toString(), index);
            }
            rowCount = this.getModel().getEntryRowCount("d_panel");
            for (int index = 0; index < rowCount; index++) {
                this.getModel().setValue("d_id", Uuid16.create().toString(), index);
            }
        }
    }

    /**
     * In view-only mode the save button is hidden; otherwise the entity, id and operation key are
     * put into the page cache under the mutex keys. This plugin never reads those entries back
     * itself.
     */
    private void checkSchemaMutex(Long billId) {
        Boolean onlyView = (Boolean) this.getView().getFormShowParameter().getCustomParam(CustParamKey_ONLYVIEW);
        if (onlyView != null && onlyView) {
            this.getView().setVisible(false, Key_BTNSAVE);
        } else {
            IPageCache pageCache = this.getPageCache();
            pageCache.put("MUTEX_ENTITY_KEY", "idi_schema");
            pageCache.put("MUTEX_OBJ_ID", String.valueOf(billId));
            pageCache.put("MUTEX_OPER_KEY", "modify");
        }
    }

    /**
     * Returns the condition's description if non-empty, else its translated expression, else the
     * raw expression; a null condition yields an empty string. For example, a condition with an
     * empty description and exprTran amount > 100 returns amount > 100.
     */
    private String getExprDesc(IDICondition condition) {
        String handDesc = "";
        if (condition != null) {
            handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
            if (StringUtils.isEmpty(handDesc)) {
                handDesc = StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
            }
        }
        return handDesc;
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The match type combo items depend on the source entity's extension types, so they are
        // rebuilt before the loaded row values are bound to the combo.
        this.refreshMatchTypeCombo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam(CustomParam_ISCOPY);
        // Preset schemes are locked unless opened as a copy: the save button is disabled and a tip
        // explains that the scheme must be copied first.
        if (isCopy == null || !isCopy) {
            Object isPreset = this.getModel().getValue(Key_ISPRESET);
            if (isPreset != null && (Boolean) isPreset) {
                this.getView().setEnable(false, Key_BTNSAVE);
                this.getView().showTipNotification(ResManager.loadKDString("预置检查方案不允许修改。如需修改，请先复制检查方案。",
                        "IDISchemaFormPlugin_31", "data-idi-formplugin"));
            }
        }

        // 绑定时重新选中第一个分类，目的是更新右侧的检查项分录
        int rowCount = this.getModel().getEntryRowCount("c_panel");
        if (rowCount > 0) {
            EntryGrid entryGrid = this.getView().getControl("c_panel");
            entryGrid.selectRows(0);
        }
        // The current source entity number is cached so confirmCallBack can restore it if the user
        // later declines a source change.
        DynamicObject sourceNumberObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
        if (sourceNumberObj != null) {
            this.getPageCache().put(Key_SOURCEENTITYNUMBER, (String) sourceNumberObj.getPkValue());
        }

        // The stored start condition is translated again against the source bill's metadata so its
        // readable text matches the current session; any failure is only logged, so the form still
        // opens with the text that afterCreateNewData set.
        try {
            BillEntityType billType = this.getSourceBillType();
            String conditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);
            if (StringUtils.isNotEmpty(conditionJson) && billType != null) {
                IDICondition formulaObj = TranFormulaHelper.deserialize(conditionJson);
                IDICondition idiCondition = TranFormulaHelper.tranFormula(formulaObj, billType.getName(), new FormShowParameter());
                this.getModel().setValue(Key_START_CONDITION, String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"), this.getExprDesc(idiCondition)));
                this.getView().updateView("fieldsetpanelap");
            }
        } catch (Exception ignore) {
            SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Guards entry operations before they run: copy and new are cancelled when they would
        // exceed the per-category limit, and move requires at least one selected check item.
        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        if("copyentryrow".equalsIgnoreCase(operateKey)){
            //复制检查项
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectIndexes = entryGrid.getSelectRows();
            //检查项数量限制
            int decisionCountLimit = ParamFactory.getNumbClassification();
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            // The limit applies to the rows after copying. For example, with a limit of 20, 18
            // existing rows and 3 selected, 18 + 3 = 21 exceeds 20 and the copy is cancelled with
            // the category's name in the message.
            if(selectIndexes != null && selectIndexes.length > 0 && decisionCountLimit < (dRowCount + selectIndexes.length)){
                String errorMesg = ResManager.loadKDString("复制失败，“%1$s”分类最多支持配置%2$s个检查项。", "IDISchemaFormPlugin_33", "data-idi-formplugin");
                int cIndex = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
                String areaName = this.getModel().getValue(Key_C_NAME,cIndex).toString();
                String msg = String.format(errorMesg,areaName,decisionCountLimit);
                this.getView().showTipNotification(msg);
                e.setCancel(true);
            }
        } else if ("newentry".equalsIgnoreCase(operateKey)) {
            //新增检查项
            int decisionCountLimit = ParamFactory.getNumbClassification();
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            // New rows are refused once the grid already holds the limit, since one more would
            // exceed it.
            if(dRowCount >= decisionCountLimit){
                String errorMesg = ResManager.loadKDString("新增失败，“%1$s”分类最多支持配置%2$s个检查项。", "IDISchemaFormPlugin_34", "data-idi-formplugin");
                int cIndex = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
                String areaName = this.getModel().getValue(Key_C_NAME,cIndex).toString();
                String msg = String.format(errorMesg,areaName,decisionCountLimit);
                this.getView().showTipNotification(msg);
                e.setCancel(true);
            }
        } else if("move".equalsIgnoreCase(operateKey)){
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectIndexes = entryGrid.getSelectRows();
            if(selectIndexes != null && selectIndexes.length > 0){
                // The move dialog is opened here and the operation itself is not cancelled; the
                // chosen target category arrives later in closedCallBack under
                // ACTIONID_SET_MOVEDECISION.
                IDIMoveDecisionFormPlugin.openF7(this, ACTIONID_SET_MOVEDECISION);
            } else {
                String msg = ResManager.loadKDString("请选择“检查项”。", "IDISchemaFormPlugin_32", "data-idi-formplugin");
                this.getView().showTipNotification(msg);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Copied rows are appended at the end and still carry the source rows' d_id, so each one
        // gets a new id and its field locking is reapplied from its match type.
        if("copyentryrow".equalsIgnoreCase(operateKey)){
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows == null){
                int rowIndex = dRowCount -1;
                String matchType = (String) this.getModel().getValue("match_type", rowIndex);
                this.setEnable(matchType, rowIndex);
                this.getModel().setValue(Key_D_ID, Uuid16.create().toString(),rowIndex);
                this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount);
            } else{
                // Walks the appended rows from the end. For example, 3 rows with 2 selected give 5
                // rows after copying, so rows 4 and 3 (dRowCount - 1 and dRowCount - 2) are
                // treated as the copies.
                for(int i=1;i<=selectRows.length;i++){
                    int rowIndex = dRowCount-i;
                    String matchType = (String) this.getModel().getValue("match_type", rowIndex);
                    this.setEnable(matchType, rowIndex);
                    this.getModel().setValue(Key_D_ID, Uuid16.create().toString(),rowIndex);
                    this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount);
                }
            }
        } else if("c_deleteentry".equals(operateKey)) {
            // After a category row is deleted, d_panel is reloaded from whichever category is now
            // selected, or emptied when none is.
            updateDecisionPanel();
        } else if ("newentry".equalsIgnoreCase(operateKey)) {
            // A new check item is appended as the last row, which is why that row is the one that
            // gets a fresh id.
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            int rowIndex = dRowCount -1;
            this.getModel().setValue(Key_D_ID, Uuid16.create().toString(),rowIndex);
            this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount);
        } else if("d_deleteentry".equalsIgnoreCase(operateKey)){
            int dRowCount = this.getModel().getEntryRowCount("d_panel");
            this.getModel().setValue(KEY_C_DECISIONCOUNT, dRowCount);
        }
        // These operations change the d_panel rows, so the selected-count label is refreshed from
        // the grid's current selection.
        if("copyentryrow".equalsIgnoreCase(operateKey) || "newentry".equalsIgnoreCase(operateKey) || "d_deleteentry".equalsIgnoreCase(operateKey)){
            EntryGrid entryGrid = this.getControl("d_panel");
            int[] selectRows = entryGrid.getSelectRows();
            setDecisionSelect(selectRows == null ? 0 : selectRows.length);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Every child form returns its result as a String, usually JSON; an empty or null value
        // means the dialog closed without a result, and each handler below then leaves the model
        // unchanged.
        String returnData = (String) closedCallBackEvent.getReturnData();
        switch (actionId) {
            case ActionId_SET_RULE:
                this.dealRuleReturnData(returnData);
                return;
            case ActionId_SET_FUTURE:
                this.dealFutureData(returnData);
                return;
            case ActionId_SET_NEWS:
            case ActionId_SET_ALARM:
            case ActionId_SET_GENAL:
                this.dealReturnData(returnData);
                return;
            case ActionId_SET_KEYWORD:
                this.dealKeyWordData(returnData);
                return;
            case ActionId_GRADECONFIG:
                this.dealReturnGradeConfig(returnData);
                return;
            case ActionId_SET_INVOICE:
            	this.dealReturnData(returnData);
            	return;
            case ActionId_SET_BUDGET:
                this.dealReturnData(returnData);
                return;
            case ActionId_SET_BILL_FLOW:
                this.dealReturnData(returnData);
                return;
            case ActionId_SET_STATISTICS:
                this.dealReturnData(returnData);
                return;
            case ActionId_SET_FASINDEX:
                this.dealReturnData(returnData);
                return;
            // The attachment dialog is opened with its form id as its callback id, so that id is
            // matched here together with the AI attachment id; both results are stored the same
            // way.
            case FORMID_IDI_CHECKATTACHMENT:
            case ActionId_SET_CHECKAIATTACHEMNT:
                this.dealAttachmentReturnData(returnData);
                return;
            case ActionId_SET_START_CONDITION:
                this.dealReturnStartCondition(returnData);
                return;
            case CLOSED_CALLBACK_DISCLAIMER:
                // Reached after the disclaimer dialog that save shows for enabled news check
                // items; acceptance runs save again from the start, and anything else only shows a
                // tip.
                if (Boolean.parseBoolean(returnData)) {
                    save();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("未接受免责声明，不允许保存新闻类检查项。", "IDISchemaFormPlugin_22", "data-idi-formplugin"));
                }
                return;

            case ACTIONID_SET_MOVEDECISION:
                dealMoveDecision(returnData);
                return;
            case ActionId_SET_AREACONDITION:
                dealAreaStartCondition(returnData);
                return;
            case ActionId_SET_DECISIONCONDITION:
                dealDecisionStartCondition(returnData);
                return;
            default:
        }
    }

    /**
     * The result is the c_id of the target category. The selected d_panel rows are converted into
     * Decisions and appended to the target's JSON, both counts are adjusted, and the rows are
     * removed from d_panel; the current category's JSON is rewritten from d_panel at the next
     * flush.
     */
    private void dealMoveDecision(String result) {
        if(StringUtils.isNotEmpty(result)){
            int currentEntryIndex = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
            int rowCount = this.getModel().getEntryRowCount(Key_C_PANEL);
            for(int i=0; i<rowCount; i++) {
                // The current category is skipped, since moving items onto their own category
                // would duplicate them.
                if(i != currentEntryIndex){//不等于当前分类
                    String areaId = (String) this.getModel().getValue(Key_C_ID,i);
                    if (result.equalsIgnoreCase(areaId)) {//获取检查项的区域ID，并对比返回值
                        EntryGrid entryGrid = this.getControl("d_panel");
                        int[] selectIndexes = entryGrid.getSelectRows();
                        String tartDecisionListStr = (String) this.getModel().getValue(Key_C_DECISION_JSON, i);
                        // A target category with no JSON yet starts from an empty list.
                        List<Decision> tartDecisionList = StringUtils.isEmpty(tartDecisionListStr) ? new ArrayList<>(2) : IDIJSONUtils.jsonCastToList(tartDecisionListStr, Decision.class);
                        DynamicObjectCollection decisionData = this.getModel().getEntryEntity("d_panel");
                        for (int selectIndex : selectIndexes) {
                            // 检查项分录转实体，然后追加到tartDecisionList
                            DynamicObject data = decisionData.get(selectIndex);
                            Decision decision = this.createDecision(data);
                            tartDecisionList.add(decision);
                        }
                        this.getModel().setValue(KEY_C_DECISIONCOUNT,tartDecisionList.size(),i);
                        // For example, moving 2 items from a category with count 5 into one with 3
                        // leaves counts of 3 and 5.
                        int oldCount = (int)this.getModel().getValue(KEY_C_DECISIONCOUNT,currentEntryIndex);
                        this.getModel().setValue(KEY_C_DECISIONCOUNT,oldCount - selectIndexes.length,currentEntryIndex);
                        this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(tartDecisionList), i);
                        this.getModel().deleteEntryRows("d_panel",selectIndexes);
                        this.getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "IDISchemaFormPlugin_36", "data-idi-formplugin"));
                        int[] newSelRow = entryGrid.getSelectRows();
                        this.setDecisionSelect(newSelRow == null ? 0 : newSelRow.length);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The future dialog returns a map with the detail configuration under config and an optional
     * billType; match_bill is overwritten only when billType is present.
     */
    private void dealFutureData(String result) {
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            Map config = IDIJSONUtils.cast(result, Map.class);
            this.getModel().setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(config.get(CustomParam_CONFIG)), currentEntryRow);
            this.getModel().setValue(Key_DETAIL_CONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);

            Object confVal = config.get(CustomParam_BILLTYPE);
            if (confVal != null) {
                this.getModel().setValue(Key_MATCH_BILL, confVal, currentEntryRow);
            }
        }
    }

    private void dealKeyWordData(String result) {
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            this.getModel().setValue(Key_DETAIL_CONFIG_JSON, result, currentEntryRow);
            this.getModel().setValue(Key_DETAIL_CONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
            String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);
            // A non-empty bill_id means an existing scheme is being edited, so the page cache
            // records keyword_modify as true; this class sets the flag but does not read it.
            if (!StringUtils.isEmpty(billIdStr)) {
                this.getPageCache().put(Key_PAGE_KEYWORDMODIFY, "true");
            }
        }
    }

    /**
     * An empty result means the dialog was cancelled and nothing changes; a result that parses to
     * null clears both fields; otherwise the readable text goes to start_condition and the raw
     * JSON to start_condition_json.
     */
    private void dealReturnStartCondition(String conditionJson) {
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition == null) {
                this.getModel().setValue(Key_START_CONDITION, "");
                this.getModel().setValue(Key_START_CONDITION_JSON, "");
            } else {
                String exprTran = this.getExprDesc(condition);
                this.getModel().setValue(Key_START_CONDITION, String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"), exprTran));
                this.getModel().setValue(Key_START_CONDITION_JSON, conditionJson);
            }
        }
    }

    /**
     * Stores the attachment dialog's JSON as returned in the current d_panel row and sets the
     * filled marker.
     */
    private void dealAttachmentReturnData(String result) {
        if (StringUtils.isNotEmpty(result)) {
            IDataModel model = this.getModel();

            int currentEntryRow = model.getEntryCurrentRowIndex("d_panel");

            model.setValue(Key_DETAIL_CONFIG_JSON, result, currentEntryRow);
            model.setValue(Key_DETAIL_CONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
        }
    }

    /**
     * The rule dialog returns a map whose keys mirror the parameters showRuleForm sends: rule
     * list, front-end config, show switch, start condition, link-up bill config and match bill,
     * each written back into the current d_panel row.
     */
    private void dealRuleReturnData(String result) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int currentEntryRow = model.getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            Map config = IDIJSONUtils.cast(result, Map.class);
            model.setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(config.get("ruleList")), currentEntryRow);
            model.setValue(Key_FRONTEND_CONFIG, IDIJSONUtils.toJsonString((config.get("frontEndConfig"))), currentEntryRow);
            model.setValue(Key_ISSHOW_SWITCH, config.get("isshowWithoutLUB"), currentEntryRow);
            model.setValue(Key_D_START_CONDITION, config.get("startConditionJson"), currentEntryRow);

            Object configVal = config.get(CustomParam_LINKUPBILLCONFIG);
            model.setValue(Key_LINKUPBILLCONFIG_JSON, configVal != null ? IDIJSONUtils.toJsonString(configVal) : "", currentEntryRow);

            Object matchBill = config.get(CustomParam_MATCH_BILL);
            model.setValue(Key_MATCH_BILL, matchBill, currentEntryRow);

            // The link-up config is converted from its map form to LinkUpBillConfig by a JSON
            // round trip so its relation can be read.
            LinkUpBillConfig linkupbillconfig = IDIJSONUtils.cast(IDIJSONUtils.toJsonString(configVal), LinkUpBillConfig.class);
            Relation relation = linkupbillconfig != null ? linkupbillconfig.getRelation() : null;
            // Bill control can only be chosen for SELF or CUSTOM relations; any other relation, or
            // no config at all, forces NOCONTROL and locks the cell, the same rule
            // updateDecisionPanel applies on load.
            if (Relation.SELF == relation || Relation.CUSTOM == relation) {
                view.setEnable(true, currentEntryRow, Key_CONTROLTYPE);
            } else {
                model.setValue(Key_CONTROLTYPE, BillControlTypeEnum.NOCONTROL.getType(), currentEntryRow);
                view.setEnable(false, currentEntryRow, Key_CONTROLTYPE);
            }

            model.setValue(Key_DETAIL_CONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
        }
    }

    private void dealReturnGradeConfig(String result) {
        if (StringUtils.isNotEmpty(result)) {
            List<GradeItem> gradeItemList = IDIJSONUtils.jsonCastToList(result, GradeItem.class);
            // Returning an empty list clears both the JSON and the marker, so preSaveVerity then
            // asks for a grade configuration again in score mode.
            if (gradeItemList.isEmpty()) {
                this.getModel().setValue(Key_GRADECONFIGJSON, null);
                this.getModel().setValue(Key_GRADECONFIG, null);
            } else {
                this.getModel().setValue(Key_GRADECONFIGJSON, result);
                this.getModel().setValue(Key_GRADECONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"));
            }
        }
    }

    /**
     * Shared handler for dialogs whose result is stored as is: the JSON goes into the current
     * d_panel row and the marker shows the row is filled.
     */
    private void dealReturnData(String result) {
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex("d_panel");
        if (StringUtils.isNotEmpty(result)) {
            this.getModel().setValue(Key_DETAIL_CONFIG_JSON, result, currentEntryRow);
            this.getModel().setValue(Key_DETAIL_CONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"), currentEntryRow);
        }
    }

   

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case Key_C_BTNADD:
                // A category can only be added after the source bill type is chosen, because
                // category and check item configuration depend on it.
                BillEntityType billEntityType = getSourceBillType();
                if (billEntityType == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。", "IDISchemaFormPlugin_10", "data-idi-formplugin"));
                    return;
                }
                int row = this.getModel().createNewEntryRow("c_panel");
                // A new category starts with an empty decision JSON and its own id, so
                // updateDecisionPanel treats it as a distinct, empty category.
                this.getModel().setValue(Key_C_DECISION_JSON, "", row);
                this.getModel().setValue(Key_C_ID, Uuid16.create().toString(), row);
                break;
            case Key_BTNSAVE:
                save();
                break;
        }
    }

    /**
     * Validates every category's stored JSON and returns false after showing the first problem
     * found. As side effects it deletes categories with neither a name nor items, and stores
     * extension type numbers in the ThreadLocal for save.
     */
    private boolean preSaveVerity() {

        int totalMark = 0;
        DynamicObjectCollection collection = this.getModel().getEntryEntity("c_panel");
        HashSet<String> decisionTypeNums  = new HashSet<> (16);
        boolean hasMarkItem = false;
        int i = 0;

        // Parameter-driven limits: numbAll caps the check items of the whole scheme and
        // numbClassification caps the items of one category.
        int numbAll = ParamFactory.getNumbAll();
        int numbClassification = ParamFactory.getNumbClassification();
        Map<String, Integer> areaOverLimitMap = new HashMap<>(collection.size());


        //保存空分类的序号,最后一次性进行批量删除
        List<Integer> list = new ArrayList<>(collection.size());
        //检查项总数
        int count = 0;
        //是否存在已启用检查项
        boolean schemaHasEnableDecision = false;
        boolean hasDecision = false;
        // Each category contributes its items to count and totalMark; an area name check and the
        // integrity check apply only to categories that have decision JSON.
        for (DynamicObject obj : collection) {
            String areaName = obj.getLocaleString(Key_C_NAME).toString();
            boolean areaNameEmpty = StringUtils.isEmpty(areaName);
            boolean decisionEmpty = false;
            boolean decisionNotIntegrity = false;
            String decisionName = null;
            String decisionJson = obj.getString(Key_C_DECISION_JSON);
            if (!StringUtils.isEmpty(decisionJson)) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                String pkValue = (String) dynamicObject.getPkValue();
                boolean supportLogisticsInformation = true;
                // 源单无法转换为支持的源单类型时，不支持物流信息查询
                SourceEntityType sourceEntityType = SourceEntityType.convertFromSourceEntityType(pkValue);
                List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                int total = 0;
                if (decisionList != null && !decisionList.isEmpty()) {
                    count += decisionList.size();
                    if (decisionList.size() > numbClassification) {
                        areaOverLimitMap.put(areaName,decisionList.size());
                    }
                    for (Decision decision : decisionList) {
                        // Types outside the built-in MatchType values are extension types looked
                        // up by their stored match type; a missing or disabled one aborts
                        // validation, and an enabled one has its number collected for save.
                        if(!MatchType.containsType(decision.getMatchType())){
                            ExtDecisionInfo extDecisionInfo = decisionExtInfoService.queryByMatchType(decision.getMatchType());
                            if(extDecisionInfo == null || !extDecisionInfo.isEnable()){
                                String errorMsgTemplate = ResManager.loadKDString("检查项（%s）对应的检查项类型不存在或已禁用。", "IDISchemaFormPlugin_26", "data-idi-formplugin");
                                this.getView().showTipNotification(String.format(errorMsgTemplate,decision.getName()));
                                return false;
                            }
                            decisionTypeNums.add(extDecisionInfo.getNumber());
                        }
                        // A disabled item may not keep a mark, since its points would still be
                        // counted toward the scheme's total.
                        if (decision.getMark() > 0 && !decision.isEnabled()) {
                            this.getView().showTipNotification(ResManager.loadKDString("存在被禁用的检查项占用方案分数，请将检查项分数重新分配后再保存。", "IDISchemaFormPlugin_21", "data-idi-formplugin"));
                            return false;
                        }
                        // Link-up bill, alarm, keyword, invoice, attachment, AI attachment and
                        // every extension type count as scoring items; their presence decides
                        // which score rules apply below.
                        if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(decision.getMatchType())
                                || MatchType.ALARM.getType().equalsIgnoreCase(decision.getMatchType()) ||
                                MatchType.KEYWORD.getType().equalsIgnoreCase(decision.getMatchType()) ||
                                MatchType.INVOICE.getType().equalsIgnoreCase(decision.getMatchType()) || 
                                MatchType.ATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType()) ||
                                MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType()) ||
                                !MatchType.containsType(decision.getMatchType())
                        ){
                            hasMarkItem = true;
                        }
                        if (supportLogisticsInformation && MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(decision.getMatchType()) && sourceEntityType == null) {
                            supportLogisticsInformation = false;
                        }
                        // Only the first incomplete item's name is kept for the message; items
                        // passing both checks mark that the scheme has at least one valid item.
                        if (decision.dataIntegrity() && decision.validate()) {
                            hasDecision = true;
                        } else {
                            if (decisionName == null) {
                                decisionName = decision.getName() == null ? "" : decision.getName();
                            }
                            decisionNotIntegrity = true;
                        }
                        total += decision.getMark();
                        if(decision.isEnabled()){
                            schemaHasEnableDecision = true;
                        }
                    }
                } else {
                    decisionEmpty = true;
                }
                totalMark += total;

                if (areaNameEmpty) {
                    this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“分类名”。", "IDISchemaFormPlugin_16", "data-idi-formplugin"));
                    return false;
                }

                if (decisionNotIntegrity) {
                    String message = ResManager.loadKDString("分类”%1$s“有检查项“%2$s”内容未填写。", "IDISchemaFormPlugin_12", "data-idi-formplugin");
                    this.getView().showTipNotification(String.format(message, areaName, decisionName));
                    return false;
                }
                if(!supportLogisticsInformation){
                    this.getView().showTipNotification(ResManager.loadKDString("选择的源单暂不支持查询物流信息。", "IDISchemaFormPlugin_19", "data-idi-formplugin"));
                    return false;
                }
            } else {
                decisionEmpty = true;
            }
            // A category that has neither a name nor items is collected for deletion instead of
            // being reported as an error.
            if(areaNameEmpty && decisionEmpty){
                list.add(i);
            }
            i += 1;
        }
        //删除空检查项分类
        if (!list.isEmpty()) {
            EntryGrid grid = this.getView().getControl("c_panel");
            int[] selectRows = grid.getEntryState().getSelectedRows();
            // If exactly one category is selected and it is among those deleted, d_panel is
            // emptied as well so it does not show items of a removed category.
            int curIndex = selectRows.length == 1 ? selectRows[0] : -1;
            int[] delIndex = new int[list.size()];
            boolean d_delete = false;
            for (i = 0; i < list.size(); i++) {
                delIndex[i] = list.get(i);
                if (curIndex == delIndex[i]) {
                    d_delete = true;
                }
            }
            this.getModel().deleteEntryRows("c_panel", delIndex);
            if (d_delete) {
                this.getModel().deleteEntryData("d_panel");
            }
        }
        //分析模式校验，运作模式为评分时
        String analysisMode = (String) this.getModel().getValue(Key_ANALYSIS_MODE);
        // In score mode the scoring items must add up to exactly 100. For example, marks of 60 and
        // 30 give 90 and are rejected with 90 in the message; with no scoring items any non-zero
        // total is rejected; with scoring items a grade configuration is required, where [] counts
        // as missing.
        if (AnalysisMode.SCORE.getType().equals(analysisMode)) {//只有分数模式
            if (hasMarkItem && totalMark > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("检查项总分已超过100分，请重新分配。", "IDISchemaFormPlugin_4", "data-idi-formplugin"));
                return false;
            } else if (hasMarkItem && totalMark < 100) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("检查项总分为%d分，暂不满100分，请重新分配。", "IDISchemaFormPlugin_5", "data-idi-formplugin"), totalMark));
                return false;
            } else if (!hasMarkItem && totalMark != 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("没有评分项，总分为0，请重新分配。", "IDISchemaFormPlugin_13", "data-idi-formplugin"), totalMark));
                return false;
            } else {
                String gradeConfigJson = (String) this.getModel().getValue(Key_GRADECONFIGJSON);
                if (hasMarkItem && (StringUtils.isEmpty(gradeConfigJson) || "[]".equals(gradeConfigJson))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“总分配置”。", "IDISchemaFormPlugin_15", "data-idi-formplugin"), totalMark));
                    return false;
                }
            }
        }
        // The scheme-wide limit is reported first; only when it holds are per-category overruns
        // reported, as a single tip for one category or as a message listing every category
        // otherwise.
        if(count > numbAll){
            String msg = ResManager.loadKDString("方案的检查项数量为%1$d个，已超过允许的最大数量%2$d个。", "IDISchemaFormPlugin_27", "data-idi-formplugin");
            msg = String.format(msg,count,numbAll);
            this.getView().showTipNotification(msg);
            return false;
        } else if (!areaOverLimitMap.isEmpty()){
            boolean onlyOne = areaOverLimitMap.size() == 1;
            String msg;
            Set<Map.Entry<String, Integer>> limitEntrySet = areaOverLimitMap.entrySet();
            if(onlyOne){
                Map.Entry<String, Integer> entry = limitEntrySet.iterator().next();
                String areaName = entry.getKey();
                msg = ResManager.loadKDString("分类（%1$s）下的检查项数量为%2$d个，已超过允许的最大数量%3$d个。", "IDISchemaFormPlugin_28", "data-idi-formplugin");
                msg = String.format(msg,areaName,entry.getValue(),numbClassification);
                this.getView().showTipNotification(msg);
            } else {
                msg = ResManager.loadKDString("以下分类的检查项数量超过允许的最大数量%d个，无法保存：","IDISchemaFormPlugin_29","data-idi-formplugin");
                msg = String.format(msg,numbClassification);
                StringBuilder  sb = new StringBuilder();
                String errmsg = ResManager.loadKDString("分类：%1$s，%2$d个；", "IDISchemaFormPlugin_30", "data-idi-formplugin");
                for(Map.Entry<String,Integer> stringIntegerEntry : limitEntrySet ){
                    String areaName = stringIntegerEntry.getKey();
                    int num = stringIntegerEntry.getValue();
                    String err = String.format(errmsg,areaName,num);
                    sb.append(err).append("\\r\\n");
                }
                this.getView().showMessage(msg,sb.toString(), MessageTypes.Default);
            }
            return false;
        }
        // The set is stored only when extension types were found, so save passes the variable to
        // the operation only when there is something to pass.
        if (!decisionTypeNums.isEmpty()) {
            decisionTypeSetTL.set(decisionTypeNums);
        }
        // A scheme that has valid items must keep at least one of them enabled.
        if (hasDecision && !schemaHasEnableDecision) {
            String msg = ResManager.loadKDString("方案的所有检查项都被禁用，请至少启用一个检查项。", "IDISchemaFormPlugin_35", "data-idi-formplugin");
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    private void save() {
        // The rows shown in d_panel are written into their category first; without this,
        // validation and the saved Schema would miss the latest edits of the selected category.
        this.saveDecisionToCategory();

        if (!this.preSaveVerity()) {
            return; // 保存失败
        }

        String number = (String) this.getModel().getValue(Key_NUMBER);
        String billIdStr = (String) this.getModel().getValue(Key_BILL_ID);

        // The number must be unique in idi_schema; when editing, the record's own id is excluded
        // so saving unchanged does not report a duplicate.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Key_NUMBER, "=", number));
        if (StringUtils.isNotEmpty(billIdStr)) {
            filters.add(new QFilter("id", "!=", Long.valueOf(billIdStr)));
        }

        boolean exists = QueryServiceHelper.exists("idi_schema", filters.toArray(new QFilter[0]));
        if (exists) {
            this.getView().showErrorNotification(ResManager.loadKDString("“方案编号”重复。", "IDISchemaFormPlugin_6", "data-idi-formplugin"));
            return;
        }

        DynamicObject idiSchema;
        RequestContext requestContext = RequestContext.get();
        // No bill_id means a new record: status C, creator and create time are set, enable is
        // reset to 0 in the model and a new id is generated. Otherwise the stored record is
        // reloaded, and a missing one aborts with an error.
        if (StringUtils.isBlank(billIdStr)) {
            idiSchema = BusinessDataServiceHelper.newDynamicObject("idi_schema");
            idiSchema.set(Key_STATUS, BillStatus.C);
            idiSchema.set(Key_CREATOR, requestContext.getCurrUserId());
            idiSchema.set(Key_CREATETIME, new Date());
            this.getModel().setValue(Key_ENABLE, "0");
            long[] ids = DBServiceHelper.genLongIds("idi_schema", 1);
            idiSchema.set("id", ids[0]);
        } else {
            DynamicObject[] result = BusinessDataServiceHelper.load(new Object[]{Long.valueOf(billIdStr)}, EntityMetadataCache.getDataEntityType("idi_schema"));
            if (result == null || result.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，方案可能已经被删除。", "IDISchemaFormPlugin_7", "data-idi-formplugin"));
                return;
            }
            idiSchema = result[0];
            idiSchema.set(Key_STATUS, BillStatus.C);
        }

        // For example, highlight true is stored as 1 and false as 0; other values are set as they
        // are.
        for (String prop : PROPS_2_ARRAY) {
            Object val = this.getModel().getValue(prop);
            if (val instanceof Boolean) {
                val = ((Boolean) val).booleanValue() ? 1 : 0;
            }
            idiSchema.set(prop, val);
        }
        // desc is cleared because the description is kept in multidesc, which is also copied in
        // the loop above.
        idiSchema.set(Key_DESC, "");

        DynamicObjectCollection decisionData = this.getModel().getEntryEntity("c_panel");
        Schema schemaData = new Schema();
        schemaData.setAnalysisMode((String) this.getModel().getValue(Key_ANALYSIS_MODE));
        schemaData.setHighLight((Boolean) this.getModel().getValue(Key_HIGHLIGHT));

        List<Area> areaList = new ArrayList<>();
        int rowIndex = 0;
        // The Schema is rebuilt only from c_panel rows, and the count of each row is refreshed
        // from its JSON along the way, for example 0 for a category with no JSON.
        for (DynamicObject data : decisionData) {
            Area area = new Area();
            area.setLocaleTitle(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) data.getLocaleString(Key_C_NAME)));
            String decisionJson = data.getString(Key_C_DECISION_JSON);
            if (!StringUtils.isEmpty(decisionJson)) {
                List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                area.setDecision(decisionList);
                this.getModel().setValue(KEY_C_DECISIONCOUNT, CollectionUtils.isNotEmpty(decisionList) ? decisionList.size() : 0 ,rowIndex);
            } else {
                this.getModel().setValue(KEY_C_DECISIONCOUNT,0,rowIndex);
            }
            area.setPk(data.getString(Key_C_ID));
            String  conditionJson = data.getString(KEY_C_AREASTARTCONDITION_JSON);
            if(!StringUtils.isEmpty(conditionJson)){
                IDICondition areaStartCondition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
                area.setStartCondition(areaStartCondition);
            }
            areaList.add(area);
            rowIndex ++;
        }
        schemaData.setArea(areaList);

        List<GradeItem> gradeItemList = null;
        String gradeConfigJson = (String) this.getModel().getValue(Key_GRADECONFIGJSON);
        // An empty grade JSON leaves the grade list null in the Schema.
        if (StringUtils.isNotEmpty(gradeConfigJson)) {
            gradeItemList = IDIJSONUtils.jsonCastToList(gradeConfigJson, GradeItem.class);
        }
        schemaData.setGrade(gradeItemList);

        IDICondition startCondition = null;
        String startConditionJson = (String) this.getModel().getValue("start_condition_json");
        if (StringUtils.isNotEmpty(startConditionJson)) {
            startCondition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
        }

        schemaData.setStartCondition(startCondition);

        String ruleJson = IDIJSONUtils.toJsonString(schemaData);

        // When the built rules contain an enabled news item and the disclaimer has not been
        // accepted, the disclaimer is shown and nothing is saved; the CLOSED_CALLBACK_DISCLAIMER
        // branch of closedCallBack calls save again once it returns true.
        if (IDIDisclaimerUtil.isNewsAndEnabled(ruleJson) && !IDIDisclaimerUtil.disclaimerStatus()) {
            // 检查项包含新闻类且未同意免责声明，不允许保存方案
            IDIDisclaimerUtil.showDisclaimer(getView(), this);
            return;
        }

        idiSchema.set(Key_RULE_TAG, ruleJson);
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The extension type numbers collected by preSaveVerity are removed from the ThreadLocal
        // and passed to the save operation as a JSON variable named after the scheme number.
        HashSet<String> decisionTypeNums = decisionTypeSetTL.get();
        if (decisionTypeNums != null){
            decisionTypeSetTL.remove();
            operateOption.setVariableValue(idiSchema.getString(Key_NUMBER)+".decisionTypeNums", SerializationUtils.toJsonString(decisionTypeNums));
        }
        OperationResult opResult = operationService.localInvokeOperation("save", new DynamicObject[]{idiSchema}, operateOption);
        if (opResult.isSuccess()) {
            // Storing the new pk in bill_id makes the next save update this record instead of
            // inserting another one.
            this.getModel().setValue(Key_BILL_ID, idiSchema.getPkValue());
            this.notifyListViewChanged();

            this.getView().getModel().setDataChanged(false);
            
            long userId = Long.parseLong(RequestContext.get().getUserId()); 
            // A still-disabled scheme prompts to enable it only for users holding the specific
            // permission; the pk travels as the confirm box's custom value, and confirmCallBack
            // runs the enable operation with it.
            if ("0".equalsIgnoreCase(idiSchema.getString(Key_ENABLE))
                    && PermissionServiceHelper.hasSpecificPerm(userId, "idi", "idi_schema" , "4730fc5d000000ac")) {
                getView().showConfirm(ResManager.loadKDString("保存成功，是否马上启用？", "IDISchemaFormPlugin_11", "data-idi-formplugin"), null, MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, new ConfirmCallBackListener(ActionId_SET_ENABLE, getPluginName()), null, String.valueOf(idiSchema.getPkValue()));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "IDISchemaFormPlugin_8", "data-idi-formplugin"));
            }
        } else {
            this.getView().showOperationResult(opResult);
        }
    }

    /**
     * When this form was opened from a list view, sets listdatachanged to 1 in that list's page
     * cache; for any other parent view nothing is done.
     */
    private void notifyListViewChanged() {
        IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = (IPageCache) pView.getService(IPageCache.class);
            pageCache.put("listdatachanged", "1");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            // Opens the detail configuration dialog that matches the current row's check item
            // type, after requiring both a type and a source bill.
            case Key_DETAIL_CONFIG:
                // 打开匹配类型的对应界面
                int currentRow = this.getModel().getEntryCurrentRowIndex("d_panel");

                String matchType = (String) this.getModel().getValue(Key_MATCH_TYPE, currentRow);
                if (StringUtils.isEmpty(matchType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“检查项类型”。", "IDISchemaFormPlugin_9", "data-idi-formplugin"));
                    return;
                }

                BillEntityType sourceBill = this.getSourceBillType();

                if (sourceBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。", "IDISchemaFormPlugin_10", "data-idi-formplugin"));
                    return;
                }

                BillEntityType matchBill = this.getMatchBillType(currentRow);

                // Specific built-in types are matched first; any remaining built-in type, such as
                // link-up bill, falls through to the generic rule dialog, and extension types get
                // an unsupported tip.
                if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
                    this.showNewsForm(sourceBill);
                } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                    this.showAlarmForm(sourceBill);
                } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
                    this.showGeneralLedger(sourceBill);
                } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                    // The future dialog is given the row's match bill rather than the source bill.
                    this.showFutureForm(matchBill);
                } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                    this.showKeyWordForm(sourceBill);
                } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                    this.showInvoiceForm(sourceBill);
                } else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
                    this.showBudgetForm(sourceBill);
                } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
                    this.showBillflowKeyNodeForm(sourceBill);
                } else if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
	    			// Logistics information has nothing to configure, so no dialog opens.
	    			return;
                } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)) {
                    this.showStatisticsForm(sourceBill);
                } else if(MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)){
                    this.showFasindexForm(sourceBill);
                } else if(MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    this.showCheckAttachment(sourceBill);
                } else if(MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                    this.showCheckAIAttachment(sourceBill);
                } else if (MatchType.containsType(matchType)) {
                    this.showRuleForm(matchBill, sourceBill);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该检查项类型不支持详情配置。", "IDISchemaFormPlugin_25", "data-idi-formplugin"));
                }
                break;
            case ActionId_GRADECONFIG:
                this.showGradeForm();
                break;
            case Key_START_CONDITION:
                this.showStartConditionForm();
                break;
            case KEY_C_AREASTARTCONDITION:
                this.showAreaStartCondition();
                break;
            case Key_D_START_CONDITIONDISPLAY:
                this.showDecisionStartCondition();
                break;
        }
    }

    /**
     * Opens any child form modally with the given parameters and routes its close event back to
     * this plugin under the action id, which closedCallBack dispatches on.
     */
    private void showForm(String formId, Map<String, Object> customParam, String closeCallBackActionID) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(getConfigFormCaption(formId));
        showParameter.setCustomParams(customParam);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackActionID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the common parameters (source entity number, the row's current detail JSON and its
     * enable flag) and returns without opening anything when there is no source bill. Analysis
     * mode and the bill's display name are added only when requested, for example alarm and
     * invoice need the mode while news and bill flow need the name.
     */
    private void showFormAboutBillType(String formId, String closeCallBackActionID, BillEntityType sourceBill,
                                       boolean needAnalysisMode, boolean needBillName) {
        if (sourceBill == null) {
            return;
        }
        IDataModel model = this.getModel();
        int currentEntityRow = model.getEntryCurrentRowIndex("d_panel");
        String rules = (String) model.getValue(Key_DETAIL_CONFIG_JSON, currentEntityRow);
        Map<String, Object> customParams = new HashMap();
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        customParams.put(Key_IS_ENABLE, model.getValue(Key_IS_ENABLE, currentEntityRow));

        if (needAnalysisMode) {
            customParams.put(Key_ANALYSIS_MODE, model.getValue(Key_ANALYSIS_MODE));
        }
        if (needBillName) {
            customParams.put(CustomParam_BILL_NAME, sourceBill.getDisplayName().toString());
        }
        showForm(formId, customParams, closeCallBackActionID);
    }

    private void showStatisticsForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_STATISTICS_CONFIG, ActionId_SET_STATISTICS, sourceBill, false, false);
    }

    private void showFasindexForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_FASINDEX_CONFIG, ActionId_SET_FASINDEX, sourceBill, false, false);
    }

    private void showStartConditionForm() {
        BillEntityType sourceBill = getSourceBillType();
        if (sourceBill == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。", "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }

        // 入参
        String conditionJson = (String) this.getModel().getValue(Key_START_CONDITION_JSON);

        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_FORMULA, conditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        showForm(FormId_IDI_CONDITION_EDIT, customParams, ActionId_SET_START_CONDITION);
    }


    /**
     * Check item start conditions can only be edited for built-in types; the current JSON is
     * passed in and the result returns under ActionId_SET_DECISIONCONDITION.
     */
    private void showDecisionStartCondition(){
        BillEntityType sourceBill = getSourceBillType();
        if (sourceBill == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。", "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }
        // 检查项类型
        int currentRow = this.getModel().getEntryCurrentRowIndex("d_panel");
        String matchType = (String) this.getModel().getValue(Key_MATCH_TYPE, currentRow);
        if (StringUtils.isEmpty(matchType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“检查项类型”。", "IDISchemaFormPlugin_9", "data-idi-formplugin"));
            return;
        }
        if(!MatchType.containsType(matchType)){
            this.getView().showTipNotification(ResManager.loadKDString("该检查项类型不支持配置“启动条件”。","IDISchemaFormPlugin_38","data-idi-formplugin"));
            return;
        }
        String conditionJson = (String) this.getModel().getValue(Key_D_START_CONDITION,this.getModel().getEntryCurrentRowIndex("d_panel"));
        IDIConditionEdit.openCondition(conditionJson,sourceBill.getName(), ActionId_SET_DECISIONCONDITION, this);
    }


    /**
     * The category condition is edited in the same condition form as the scheme condition, with
     * the onlyheadfield flag passed as the string true.
     */
    private void showAreaStartCondition(){
        BillEntityType sourceBill = getSourceBillType();
        if (sourceBill == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“源单”的单据类型。", "IDISchemaFormPlugin_10", "data-idi-formplugin"));
            return;
        }
        // 参数
        String conditionJson = (String) this.getModel().getValue(KEY_C_AREASTARTCONDITION_JSON, this.getModel().getEntryCurrentRowIndex("c_panel"));

        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_FORMULA, conditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBill.getName());
        customParams.put(CustParamKey_OnlyHeadField, Boolean.TRUE.toString());
        showForm(FormId_IDI_CONDITION_EDIT, customParams, ActionId_SET_AREACONDITION);
    }



    /**
     * Passes the current grade JSON, possibly null, to the grade form; the result comes back to
     * dealReturnGradeConfig.
     */
    private void showGradeForm() {
        // 入参
        String gradeConfigJson = (String) this.getModel().getValue(Key_GRADECONFIGJSON);
        // 传参
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(CustomParam_GRADE_LIST_CONTENT, gradeConfigJson);

        this.showForm(FormId_IDI_GRADE_CONFIG_FORM, customParams, ActionId_GRADECONFIG);
    }

    /**
     * The condition editor and grade form have their own captions; every other child form is
     * titled as a detail configuration.
     */
    private String getConfigFormCaption(String formId) {
        if (FormId_IDI_CONDITION_EDIT.equals(formId)) {
            return ResManager.loadKDString("启动条件", "IDISchemaFormPlugin_23", "data-idi-formplugin");
        } else if (FormId_IDI_GRADE_CONFIG_FORM.equals(formId)) {
            return ResManager.loadKDString("总分配置", "IDISchemaFormPlugin_24", "data-idi-formplugin");
        } else {
            return ResManager.loadKDString("详情配置", "IDISchemaFormPlugin_0", "data-idi-formplugin");
        }

    }

    private void showNewsForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_NEWS_CONFIG, ActionId_SET_NEWS, sourceBill, false, true);
    }

    private void showAlarmForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_ALARM_CONFIG, ActionId_SET_ALARM, sourceBill, true, false);
    }

    private void showGeneralLedger(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_GENERAL_LEDGER, ActionId_SET_GENAL, sourceBill, false, false);
    }

    /**
     * The entity number parameter is omitted when no match bill is chosen.
     */
    private void showFutureForm(BillEntityType matchBill) {
        int currentEntityRow = this.getModel().getEntryCurrentRowIndex("d_panel");

        // 入参
        String rules = (String) this.getModel().getValue(Key_DETAIL_CONFIG_JSON, currentEntityRow);
        // 传递参数
        Map<String, Object> customParams = new HashMap<>();
        if (matchBill != null) {
            customParams.put(CustomParam_ENTITY_NUMBER, matchBill.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        this.showForm(FormId_IDI_FUTURE, customParams, ActionId_SET_FUTURE);
    }

    private void showKeyWordForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_KEYWORD_CONFIG, ActionId_SET_KEYWORD, sourceBill, false, false);
    }


    private void showInvoiceForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_INVOICE_CONFIG, ActionId_SET_INVOICE, sourceBill, true, false);
    }


    private void showBillflowKeyNodeForm(BillEntityType sourceBill){
        showFormAboutBillType(FormId_IDI_BILLFLOW_CONFIG, ActionId_SET_BILL_FLOW, sourceBill, false, true);
    }

    /**
     * 展示预算界面
     *
     * @param sourceBill 源单
     */
    private void showBudgetForm(BillEntityType sourceBill) {
        showFormAboutBillType(FormId_IDI_BUDGET_CONFIG, ActionId_SET_BUDGET, sourceBill, false, false);
    }

    /**
     * Sends every per-row field the rule dialog edits, plus the scheme's analysis mode;
     * dealRuleReturnData expects the matching keys in the returned map. The source bill must be
     * non-null, which click ensures before calling.
     */
    private void showRuleForm(BillEntityType billEntityType, BillEntityType sourceBillEntityType) {
        int currentEntityRow = this.getModel().getEntryCurrentRowIndex("d_panel");

        // 入参
        String rules = (String) this.getModel().getValue(Key_DETAIL_CONFIG_JSON, currentEntityRow);
        String frontEndConfig = (String) this.getModel().getValue(Key_FRONTEND_CONFIG, currentEntityRow);
        String isShowWithoutLUB = (String) this.getModel().getValue(Key_ISSHOW_SWITCH, currentEntityRow);
        String linkupBillConfigJson = (String) this.getModel().getValue(Key_LINKUPBILLCONFIG_JSON, currentEntityRow);
        String dStartConditionJson = (String) this.getModel().getValue(Key_D_START_CONDITION, currentEntityRow);
        // 传递参数
        Map<String, Object> customParams = new HashMap<>();
        if (billEntityType != null) {
            customParams.put(CustomParam_MATCH_BILL, billEntityType.getName());
        }
        customParams.put(CustomParam_DETAIL_CONFIG, rules);
        customParams.put(CustomParam_FRONTEND_CONFIG, frontEndConfig);
        customParams.put(CustomParam_SHOW_WITHOUTLUB, isShowWithoutLUB);
        customParams.put(CustomParam_D_START_CONDITION_JSON, dStartConditionJson);
        customParams.put(CustomParam_ENTITY_NUMBER, sourceBillEntityType.getName());
        customParams.put(CustomParam_LINKUPBILLCONFIG, linkupBillConfigJson);

        String analysisMode = (String) this.getModel().getValue(Key_ANALYSIS_MODE);
        customParams.put(CustomParam_ANALYSISMODE, analysisMode);

        this.showForm(FormId_IDI_CONDITION_CONFIG, customParams, ActionId_SET_RULE);
    }

    /**
     * The match_bill and source entity fields hold basedata whose pk is the entity number, which
     * is resolved to its BillEntityType through the metadata cache; an empty field gives null.
     */
    private BillEntityType getMatchBillType(int row) {
        DynamicObject target = (DynamicObject) this.getModel().getValue("match_bill", row);
        if (target == null) {
            return null;
        } else {
            String entityNumber = (String) target.getPkValue();
            return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        }
    }

    private BillEntityType getSourceBillType() {
        DynamicObject target = (DynamicObject) this.getModel().getValue(Key_SOURCEENTITYNUMBER);
        if (target == null) {
            return null;
        } else {
            String entityNumber = (String) target.getPkValue();
            return (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        }
    }


    /**
     * Turns a match bill basedata value into the BillInfo stored on a Decision, with its entity
     * number and display name; null input gives null.
     */
    private BillInfo genBillInfo(DynamicObject target) {
        if (target == null) {
            return null;
        }
        String entityNumber = (String) target.getPkValue();
        MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 待保存的数据
        BillInfo billInfo = new BillInfo();
        billInfo.setEntityNumber(entityNumber);
        billInfo.setBillDisplayName(tgtMainType.getDisplayName().toString());
        return billInfo;
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        Control ctl = (Control) evt.getSource();
        if (Key_C_PANEL.equals(ctl.getKey())) {
            // The old category is flushed before the new one is loaded; in the other order,
            // updateDecisionPanel would replace d_panel and the edits of the old category would be
            // lost. Multi-row selections are ignored in both steps.
            List<Integer> rows = evt.getOldRows();
            if (rows != null && rows.size() == 1) {
                saveDecisionToCategory(rows.get(0));
            }
            rows = evt.getNewRows();
            if (rows != null && rows.size() == 1) {
                Integer selectedCategory = rows.get(0);
                updateDecisionPanel(selectedCategory);
            }
        } else if("d_panel".equals(ctl.getKey())){
            List<Integer> rows = evt.getNewRows();
            int count = CollectionUtils.isEmpty(rows) ? 0 : rows.size();
            this.setDecisionSelect(count);
        }
    }

    /**
     * Shows the selected-row count in the label, for example 3 gives 选中3条数据.
     */
    private void setDecisionSelect(int count) {
        Label label = this.getControl("deciisonscript");
        String mesg =  ResManager.loadKDString("选中%d条数据", "IDISchemaFormPlugin_37", "data-idi-formplugin");
        mesg =  String.format(mesg, count);
        label.setText(mesg);
    }

    /**
     * Flushes only when exactly one category is selected; with none or several there is no single
     * owner for the d_panel rows.
     */
    private void saveDecisionToCategory() {
        EntryGrid grid = this.getView().getControl("c_panel");
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows.length == 1) {
            this.saveDecisionToCategory(selectRows[0]);
        }
    }

    /**
     * Rebuilds the category's JSON and count from all d_panel rows; rows whose Decision is empty
     * are dropped with a warning. For example, 4 rows with one blank row store 3 items and a count
     * of 3.
     */
    private void saveDecisionToCategory(int categoryRow) {
        // 从检查项分录，写入当前的分类中
        DynamicObjectCollection decisionData = this.getModel().getEntryEntity("d_panel");
        List<Decision> dataList = new ArrayList<>();
        for (int i = 0; i < decisionData.size(); i++) {
            DynamicObject data = decisionData.get(i);
            Decision decision = this.createDecision(data);
            if (!decision.isNull()) {
                dataList.add(decision);
            } else {
                logger.warn("检查项数据为空，自动删除。序号为：{}", i);
            }
        }

        logger.info("保存检查项分类数据，分类序号：" + categoryRow + "，行数：" + dataList.size());

        this.getModel().setValue(Key_C_DECISION_JSON, IDIJSONUtils.toJsonString(dataList), categoryRow);
        this.getModel().setValue(KEY_C_DECISIONCOUNT, dataList.size(), categoryRow);
    }

    /**
     * Converts one d_panel row into a Decision: the common fields always, and then the detail JSON
     * parsed into the config class of its match type.
     */
    private Decision createDecision(DynamicObject data) {
        // 待保存的数据
        Decision decision = new Decision();

        decision.setName(data.getString(Key_D_MULTINAME));
        decision.setLocaleName(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) data.getLocaleString(Key_D_MULTINAME)));
        decision.setMark(data.getInt(Key_DECISIONREMARK));
        decision.setEnabled(data.getBoolean(Key_IS_ENABLE));
        decision.setMatchBill(this.genBillInfo(data.getDynamicObject(Key_MATCH_BILL)));
        decision.setRemarks(data.getString(Key_D_MULTIREMARKS));
        decision.setLocaleRemarks(IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) data.getLocaleString(Key_D_MULTIREMARKS)));
        String matchType = data.getString(Key_MATCH_TYPE);
        decision.setMatchType(matchType);

        String detailConfig = data.getString(Key_DETAIL_CONFIG_JSON);
        String frontEndConfig = data.getString(Key_FRONTEND_CONFIG);
        String isShowWithoutLUB = data.getString(Key_ISSHOW_SWITCH);

        String startConditionJson = data.getString(Key_D_START_CONDITION);
        IDICondition decisionStartCondition = StringUtils.isEmpty(startConditionJson) ? null : IDIJSONUtils.cast(startConditionJson, IDICondition.class);

        String linkupbillconfigJson = data.getString(Key_LINKUPBILLCONFIG_JSON);
        String controlType = data.getString(Key_CONTROLTYPE);
        BillControlTypeEnum controlTypeEnum = BillControlTypeEnum.convert(controlType);
        decision.setBillControl(controlTypeEnum);

        decision.setPk(data.getString(Key_D_ID));

        // The start condition is stored on the type's config object for alarm, general ledger,
        // keyword, invoice, attachment and AI attachment, and on the Decision for news, future,
        // bill flow, statistics and the generic rule types; budget and financial index get none,
        // matching setEnable. Extension types keep only the common fields.
        if (StringUtils.isNotEmpty(detailConfig)) {
            if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
                AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
                alarmConfig.setStartCondition(decisionStartCondition);
                decision.setAlarm(alarmConfig);
            } else if (MatchType.NEWS.getType().equalsIgnoreCase(matchType)) {
                decision.setNews(IDIJSONUtils.cast(detailConfig, NewsConfig.class));
                decision.setStartCondition(decisionStartCondition);
            } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType)) {
                GeneralLedger generalLedger = IDIJSONUtils.cast(detailConfig, GeneralLedger.class);
                generalLedger.setStartCondition(decisionStartCondition);
                decision.setGeneralLedger(generalLedger);
            } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
                decision.setTimeLine(IDIJSONUtils.cast(detailConfig, TimeLine.class));
                decision.setStartCondition(decisionStartCondition);
            } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType)) {
                KeywordConfig keywordConfig = IDIJSONUtils.cast(detailConfig, KeywordConfig.class);
                keywordConfig.setStartCondition(decisionStartCondition);
                decision.setKeywordConfig(keywordConfig);
            } else if (MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
                InvoiceConfig invoiceConfig = IDIJSONUtils.cast(detailConfig, InvoiceConfig.class);
                invoiceConfig.setStartCondition(decisionStartCondition);
                decision.setInvoiceConfig(invoiceConfig);
            } else if (MatchType.BUDGET.getType().equalsIgnoreCase(matchType)) {
                decision.setBudgetConfig(IDIJSONUtils.cast(detailConfig, BudgetConfig.class));
            } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType)) {
                decision.setBillFlowConfig(IDIJSONUtils.cast(detailConfig, BillFlowConfig.class));
                decision.setStartCondition(decisionStartCondition);
            } else if(MatchType.STATISTICS.getType().equalsIgnoreCase(matchType)) {
                decision.setStatisticsConfig(IDIJSONUtils.cast(detailConfig, StatisticsConfig.class));
                decision.setStartCondition(decisionStartCondition);
            } else if(MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
                decision.setFasindexConfig(IDIJSONUtils.cast(detailConfig, FasindexConfig.class));
            } else if(MatchType.ATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                AttachmentConfig attachmentConfig = IDIJSONUtils.cast(detailConfig, AttachmentConfig.class);
                attachmentConfig.setStartCondition(decisionStartCondition);
                decision.setAttachmentConfig(attachmentConfig);
            } else if(MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
                AIAttachmentConfig aiAttachmentConfig = IDIJSONUtils.cast(detailConfig, AIAttachmentConfig.class);
                aiAttachmentConfig.setStartCondition(decisionStartCondition);
                decision.setAiAttachmentConfig(aiAttachmentConfig);
            } else if (MatchType.containsType(matchType)) {
                decision.setRules(IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class));
                decision.setFrontEndConfig(IDIJSONUtils.cast(frontEndConfig, DecisionFrontEndConfig.class));
                decision.setShowWithoutLUB(Boolean.parseBoolean(isShowWithoutLUB));
                decision.setStartCondition(decisionStartCondition);
                decision.setLinkUpBillConfig(IDIJSONUtils.cast(linkupbillconfigJson, LinkUpBillConfig.class));
            }
        } else {
            // Logistics information has no detail JSON, but its start condition is still kept on
            // the Decision.
            if (MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType)) {
                decision.setStartCondition(decisionStartCondition);
            }
        }
        return decision;
    }

    /**
     * Loads the first selected category into d_panel; with no selection it clears the
     * selected-category marker and empties d_panel.
     */
    private void updateDecisionPanel() {
        EntryGrid grid = this.getView().getControl("c_panel");
        int[] selectRows = grid.getEntryState().getSelectedRows();
        if (selectRows.length >= 1) {
            this.updateDecisionPanel(selectRows[0]);
        } else {
            this.getModel().setValue(Key_D_SELECTED_CATEGORY, null);
            this.getModel().deleteEntryData("d_panel");
        }
    }

    /**
     * Replaces d_panel with the items of the given category. Loading happens between beginInit and
     * endInit, so the match type handler in propertyChanged, which clears a row's configs, does
     * not undo what is being loaded.
     */
    private void updateDecisionPanel(int selectedCategory) {
        IDataModel model = this.getModel();
        String categoryId = (String) model.getValue(Key_C_ID, selectedCategory);
        String decisionJson = (String) model.getValue(Key_C_DECISION_JSON, selectedCategory);


        Object oldSelectedCategory = this.getModel().getValue(Key_D_SELECTED_CATEGORY);
        DynamicObject sourceNumberObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
        String srcEntityNum = sourceNumberObj != null ? (String) sourceNumberObj.getPkValue() : null;
        if (Objects.equals(categoryId, oldSelectedCategory)) {
            return; // 未发生切换，不再重新加载明细数据
        }
        model.beginInit();
        model.setValue(Key_D_SELECTED_CATEGORY, categoryId);
        model.deleteEntryData("d_panel");
        if (!StringUtils.isEmpty(decisionJson)) {
            List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
            if (decisionList != null && !decisionList.isEmpty()) {

                int decisionListSize = decisionList.size();
                model.batchCreateNewEntryRow("d_panel", decisionListSize);

                for (int row = 0; row < decisionListSize; row++) {
                    Decision decision = decisionList.get(row);
                    BillInfo matchBill = decision.getMatchBill();
                    IDICondition startCondition = decision.getStartCondition();

                    // Control type is set before setEnable, because setEnable may force it to
                    // NOCONTROL for types that do not allow bill control.
                    this.getModel().setValue(Key_CONTROLTYPE,
                            decision.getBillControl() == null ? BillControlTypeEnum.NOCONTROL.getType() : decision.getBillControl().getType(), row);
                    this.setEnable(decision.getMatchType(), row);

                    this.getModel().setValue(Key_D_MULTINAME, decision.getLocaleName(), row);
                    if (matchBill != null) {
                        this.getModel().setValue(Key_MATCH_BILL, matchBill.getEntityNumber(), row);

                    }
                    this.getModel().setValue(Key_MATCH_TYPE, decision.getMatchType(), row);

                    Object ruleObj = null;
                    // For types that keep their start condition inside their config, that value
                    // replaces the one read from the Decision above.
                    if (MatchType.ALARM.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getAlarm();
                        if (ruleObj != null) {
                            startCondition = decision.getAlarm().getStartCondition();
                        }
                    } else if (MatchType.NEWS.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getNews();
                    } else if (MatchType.GENERALLEDGER.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getGeneralLedger();
                        if (ruleObj != null) {
                            startCondition = decision.getGeneralLedger().getStartCondition();
                        }
                    } else if (MatchType.FUTURE.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getTimeLine();
                    } else if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getRules();
                        DecisionFrontEndConfig frontendConfig = decision.getFrontEndConfig();

                        if (frontendConfig == null) {
                            this.getModel().setValue(Key_FRONTEND_CONFIG, "", row);
                        } else {
                            this.getModel().setValue(Key_FRONTEND_CONFIG, IDIJSONUtils.toJsonString(frontendConfig), row);
                        }

                        boolean isShow = decision.isShowWithoutLUB();
                        this.getModel().setValue(Key_ISSHOW_SWITCH, String.valueOf(isShow), row);

                        LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();

                        if (linkUpBillConfig == null) {
                            this.getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", row);
                        } else {
                            this.getModel().setValue(Key_LINKUPBILLCONFIG_JSON, IDIJSONUtils.toJsonString(linkUpBillConfig), row);
                            Relation relation = linkUpBillConfig.getRelation();
                            // As in dealRuleReturnData, only SELF and CUSTOM relations leave bill
                            // control editable.
                            if ((Relation.SELF != relation) && (Relation.CUSTOM != relation)) {
                                this.getModel().setValue(Key_CONTROLTYPE,
                                        BillControlTypeEnum.NOCONTROL.getType(), row);
                                this.getView().setEnable(false, row, Key_CONTROLTYPE);
                            }
                        }

                    } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getKeywordConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getKeywordConfig().getStartCondition();
                        }
                    } else if (MatchType.INVOICE.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getInvoiceConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getInvoiceConfig().getStartCondition();
                        }
                    } else if (MatchType.BUDGET.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getBudgetConfig();
                    } else if (MatchType.BILLFLOW.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getBillFlowConfig();
                    } else if (MatchType.STATISTICS.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getStatisticsConfig();
                    } else if(MatchType.FASINDEX.getType().equalsIgnoreCase(decision.getMatchType())) {
                        ruleObj = decision.getFasindexConfig();
                    } else if(MatchType.ATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())){
                        ruleObj = decision.getAttachmentConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getAttachmentConfig().getStartCondition();
                        }
                    }else if(MatchType.AIATTACHMENT.getType().equalsIgnoreCase(decision.getMatchType())){
                        ruleObj = decision.getAiAttachmentConfig();
                        if (ruleObj != null) {
                            startCondition = decision.getAiAttachmentConfig().getStartCondition();
                        }
                    }
                    if (startCondition == null) {
                        this.getModel().setValue(Key_D_START_CONDITION, "", row);
                    } else {
                        // The condition is translated against the source entity before display and
                        // storage, so the display cell shows readable text.
                        ExpressionTranslator.tranFilterCondition(startCondition, srcEntityNum, srcEntityNum, "", false, false, "");
                        this.getModel().setValue(Key_D_START_CONDITION, IDIJSONUtils.toJsonString(startCondition), row);
                        this.getModel().setValue(Key_D_START_CONDITIONDISPLAY,this.getExprDesc(startCondition),row);
                    }

                    if (ruleObj == null) {
                        this.getModel().setValue(Key_DETAIL_CONFIG_JSON, "", row);
                    } else {
                        this.getModel().setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(ruleObj), row);
                        model.setValue(Key_DETAIL_CONFIG, ResManager.loadKDString("已填写", "IDISchemaFormPlugin_14", "data-idi-formplugin"), row);

                    }
                    this.getModel().setValue(Key_DECISIONREMARK, decision.getMark(), row);

                    this.getModel().setValue(Key_IS_ENABLE, decision.isEnabled(), row);
                    // Items stored without a pk get a fresh id, the same way categories do on
                    // load.
                    this.getModel().setValue(Key_D_ID, StringUtils.isEmpty(decision.getPk()) ? Uuid16.create().toString() : decision.getPk(),row);

                    this.getModel().setValue(Key_D_MULTIREMARKS, decision.getLocaleRemarks(), row);
                }
            }
        }
        model.endInit();
        // After the initialization block, d_panel is refreshed explicitly and the selected-count
        // label reset to 0, since the previous selection no longer applies.
        this.getView().updateView(Key_D_PANEL);
        this.setDecisionSelect(0);
    }

    /**
     * Resets the row's mark, match bill and configuration JSONs, used when the check item type
     * changes so values of the old type are not kept.
     */
    private void setNull(int rowIndex) {
        this.getModel().setValue(Key_DECISIONREMARK, 0, rowIndex);
        this.getModel().setValue(Key_MATCH_BILL, null, rowIndex);
        this.getModel().setValue(Key_DETAIL_CONFIG_JSON, "", rowIndex);
        this.getModel().setValue(Key_D_START_CONDITION, "", rowIndex);
        this.getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", rowIndex);
    }

    private void changeField(String matchType, int rowIndex) {
        // 根据检查项类型动态设置字段可用性
        this.setEnable(matchType, rowIndex);
        // 清空分数及相关配置
        this.setNull(rowIndex);
    }


    /**
     * Sets per-row field availability by match type. For example, future keeps match bill editable
     * but locks mark and control type and sets NOCONTROL; types without bill control lock all
     * three; any type not listed below leaves all three editable.
     */
    private void setEnable(String matchType, int rowIndex) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (MatchType.NEWS.getType().equalsIgnoreCase(matchType) || MatchType.GENERALLEDGER.getType().equalsIgnoreCase(matchType) ||
                MatchType.BUDGET.getType().equalsIgnoreCase(matchType) || MatchType.LOGISTICSINFORMATION.getType().equalsIgnoreCase(matchType) ||
                MatchType.BILLFLOW.getType().equalsIgnoreCase(matchType) || MatchType.STATISTICS.getType().equalsIgnoreCase(matchType) ||
                MatchType.FASINDEX.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(false, rowIndex, Key_DECISIONREMARK, Key_MATCH_BILL, Key_CONTROLTYPE);
            model.setValue(Key_CONTROLTYPE, BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
        } else if (MatchType.ALARM.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(false, rowIndex, Key_MATCH_BILL);
            view.setEnable(true, rowIndex, Key_DECISIONREMARK, Key_CONTROLTYPE);
        } else if (MatchType.FUTURE.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(true, rowIndex, Key_MATCH_BILL);
            view.setEnable(false, rowIndex, Key_DECISIONREMARK,Key_CONTROLTYPE);
            model.setValue(Key_CONTROLTYPE, BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
        } else if (MatchType.KEYWORD.getType().equalsIgnoreCase(matchType) || MatchType.INVOICE.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(true, rowIndex, Key_CONTROLTYPE);
        }else if (MatchType.AIATTACHMENT.getType().equalsIgnoreCase(matchType)) {
            view.setEnable(false, rowIndex,Key_CONTROLTYPE);
            model.setValue(Key_CONTROLTYPE, BillControlTypeEnum.NOCONTROL.getType(), rowIndex);
        } else {
            view.setEnable(true, rowIndex, Key_DECISIONREMARK, Key_MATCH_BILL, Key_CONTROLTYPE);
        }
        // 启动条件仅内置检查项类型可配置，预算和财务指标类除外
        view.setEnable(MatchType.containsType(matchType) && !MatchType.BUDGET.getType().equalsIgnoreCase(matchType) && !MatchType.FASINDEX.getType().equalsIgnoreCase(matchType), rowIndex, Key_D_START_CONDITIONDISPLAY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();

        // Changing the type re-locks fields and clears mark and match bill, then clears every
        // configuration JSON of that row, including the front-end config that setNull does not
        // touch.
        if (Key_MATCH_TYPE.equalsIgnoreCase(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData.length > 0) {
                String newMatchType = (String) changeData[0].getNewValue();
                int rowIndex = changeData[0].getRowIndex();
                if (!StringUtils.isEmpty(newMatchType)) {
                    this.changeField(newMatchType, changeData[0].getRowIndex());
                }
                // 避免之前填写错误
                this.getModel().setValue(Key_DETAIL_CONFIG_JSON, "", rowIndex);
                this.getModel().setValue(Key_FRONTEND_CONFIG, "", rowIndex);
                this.getModel().setValue(Key_D_START_CONDITION, "", rowIndex);
                this.getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", rowIndex);
            }
        } else if (Key_SOURCEENTITYNUMBER.equalsIgnoreCase(propertyName)) {

            // The first choice of a source entity only caches it and rebuilds the combo; later
            // changes prompt before everything is cleared, unless editType is system, which
            // confirmCallBack sets while restoring the old value so that restoring does not prompt
            // again.
            if (e.getChangeSet()[0].getOldValue() == null && e.getChangeSet()[0].getNewValue() != null) {
                DynamicObject currentSourceObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                this.getPageCache().put(Key_SOURCEENTITYNUMBER, currentSourceObj == null ? "" : (String) currentSourceObj.getPkValue());
                this.refreshMatchTypeCombo();
            } else {

                // 改源单，会提示清空配置内容
                String editType = this.getPageCache().get("editType");
                if (!"system".equalsIgnoreCase(editType)) {
                    String message = ResManager.loadKDString("修改源单后，原方案的配置内容将被清空。是否确认修改？", "IDISchemaFormPlugin_20", "data-idi-formplugin");
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(ActionId_CHANGE_SOURCENUMBER, this));
                }

            }
            // editType goes back to user after each source change, so the system flag covers
            // exactly one change.
            this.getPageCache().put("editType", "user");

        } else if (Key_ANALYSIS_MODE.equals(propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            this.changeAnalysisMode((String) changeData[0].getNewValue());
        } else if (Key_START_CONDITION.equals(propertyName)) {
            String startConditionStr = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(startConditionStr)) {
                this.getModel().setValue(Key_START_CONDITION_JSON, "");
            }
        }else if(KEY_C_AREASTARTCONDITION.equals(propertyName)){
            String areaStartConditionStr = (String) e.getChangeSet()[0].getNewValue();
            int currentEntryRow = this.getModel().getEntryCurrentRowIndex(Key_C_PANEL);
            if (StringUtils.isEmpty(areaStartConditionStr)) {
                this.getModel().setValue(KEY_C_AREASTARTCONDITION_JSON, "", currentEntryRow);
            }
        }else if(Key_D_START_CONDITIONDISPLAY.equals(propertyName)){
            String decisionStartConditionStr = (String) e.getChangeSet()[0].getNewValue();
            int currentEntryRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
            if (StringUtils.isEmpty(decisionStartConditionStr)) {
                this.getModel().setValue(Key_D_START_CONDITION, "", currentEntryRow);
            }
        } else if(Key_DETAIL_CONFIG.equals(propertyName)){
            String decisionConfigStr = (String) e.getChangeSet()[0].getNewValue();
            int currentEntryRow = this.getModel().getEntryCurrentRowIndex(Key_D_PANEL);
            if (StringUtils.isEmpty(decisionConfigStr)) {
                this.getModel().setValue(Key_DETAIL_CONFIG_JSON, "", currentEntryRow);
                this.getModel().setValue(Key_FRONTEND_CONFIG, "", currentEntryRow);
                this.getModel().setValue(Key_LINKUPBILLCONFIG_JSON, "", currentEntryRow);
                this.getModel().setValue(Key_D_START_CONDITIONDISPLAY, "", currentEntryRow);
            }
        }
    }

    /**
     * Switching to no-score mode strips scoring from the current d_panel rows and from the JSON of
     * every other category, hides the mark column and clears the grade configuration; score mode
     * only shows and enables them again.
     */
    private void changeAnalysisMode(String analysisMode) {
        if(AnalysisMode.NOSCORE.getType().equals(analysisMode)) {
            IDataModel dataModel = this.getModel();
            this.processCurrentAreaForAnalysisModel(dataModel);
            this.processOtherAreaForAnalysisModel(dataModel);
            this.getView().setVisible(false, Key_DECISIONREMARK);
            dataModel.setValue(Key_GRADECONFIGJSON, null);
            dataModel.setValue(Key_GRADECONFIG, null);
            getView().setEnable(false, Key_GRADECONFIG);
        } else if(AnalysisMode.SCORE.getType().equals(analysisMode)) {
            this.getView().setVisible(true, Key_DECISIONREMARK);
            getView().setEnable(true, Key_GRADECONFIG);
        }

    }

    /**
     * For link-up bill rows, vote checks and deduction percentages are reset and the deduction
     * grade list emptied; alarm rows lose the vote check; every row's mark becomes 0.
     */
    private void processCurrentAreaForAnalysisModel(IDataModel dataModel) {
        int rowCount = dataModel.getEntryRowCount(Key_D_PANEL);
        if(rowCount > 0) {
            for(int i=0;i<rowCount;i++){
                String matchType = (String)dataModel.getValue(Key_MATCH_TYPE, i);
                if(MatchType.LINKUP_BILL.getType().equals(matchType)) {
                    String detailConfig = (String)dataModel.getValue(Key_DETAIL_CONFIG_JSON, i);
                    if(StringUtils.isNotEmpty(detailConfig)) {
                        List<DecisionRule> ruleList = IDIJSONUtils.jsonCastToList(detailConfig, DecisionRule.class);
                        if(ruleList != null) {
                            for(DecisionRule rule : ruleList) {
                                rule.setCheckVote(false);
                                rule.setDeductionGradePercent(0);
                            }
                        }
                        dataModel.setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(ruleList), i);
                    }
                    String linkupBillConfigJson = (String)dataModel.getValue(Key_LINKUPBILLCONFIG_JSON, i);
                    if(StringUtils.isNotEmpty(linkupBillConfigJson)) {
                        LinkUpBillConfig linkUpBillConfig = IDIJSONUtils.cast(linkupBillConfigJson, LinkUpBillConfig.class);
                        linkUpBillConfig.setDeductionGradeConfigList(Collections.emptyList());
                        dataModel.setValue(Key_LINKUPBILLCONFIG_JSON, IDIJSONUtils.toJsonString(linkUpBillConfig), i);
                    }
                } else if (MatchType.ALARM.getType().equals(matchType)) {
                    String detailConfig = (String)dataModel.getValue(Key_DETAIL_CONFIG_JSON, i);
                    if(StringUtils.isNotEmpty(detailConfig)) {
                        AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
                        alarmConfig.setCheckVote(false);
                        dataModel.setValue(Key_DETAIL_CONFIG_JSON, IDIJSONUtils.toJsonString(alarmConfig), i);
                    }
                }
                dataModel.setValue(Key_DECISIONREMARK,0,i);
            }
        }
    }

    /**
     * The current category is skipped because its items are in d_panel and were handled above; its
     * JSON is refreshed from d_panel at the next flush.
     */
    private void processOtherAreaForAnalysisModel(IDataModel dataModel){
        int areaCount = dataModel.getEntryRowCount(Key_C_PANEL);
        if(areaCount > 0) {
            int areaIndex = dataModel.getEntryCurrentRowIndex(Key_C_PANEL);
            for(int i=0;i<areaCount; i++) {
                if(i!=areaIndex) {
                    String decisionJson = (String)this.getModel().getValue(Key_C_DECISION_JSON, i);
                    if(StringUtils.isNotEmpty(decisionJson)) {
                        List<Decision> decisionList = IDIJSONUtils.jsonCastToList(decisionJson, Decision.class);
                        for(Decision decision : decisionList) {
                            if(MatchType.LINKUP_BILL.getType().equals(decision.getMatchType())) {
                                List<DecisionRule> ruleList = decision.getRules();
                                if (ruleList != null && !ruleList.isEmpty()) {
                                    for (DecisionRule rule : ruleList) {
                                        rule.setDeductionGradePercent(0);
                                        rule.setCheckVote(false);
                                    }
                                }
                                LinkUpBillConfig linkUpBillConfig = decision.getLinkUpBillConfig();
                                if (linkUpBillConfig != null) {
                                    linkUpBillConfig.setDeductionGradeConfigList(Collections.emptyList());
                                }
                            } else if (MatchType.ALARM.getType().equals(decision.getMatchType())) {
                                if (decision.getAlarm() != null) {
                                    decision.getAlarm().setCheckVote(false);
                                }
                            }
                            decision.setMark(0);
                        }
                        decisionJson = IDIJSONUtils.toJsonString(decisionList);
                        this.getModel().setValue(Key_C_DECISION_JSON, decisionJson, i);
                    }
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Confirming a source change caches the new source, clears the scheme start condition and
        // both grids, and rebuilds the combo for the new source.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if (ActionId_CHANGE_SOURCENUMBER.equalsIgnoreCase(actionId)) {
                DynamicObject currentSourceObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
                this.getPageCache().put(Key_SOURCEENTITYNUMBER, currentSourceObj == null ? "" : (String) currentSourceObj.getPkValue());
                this.getModel().setValue(Key_START_CONDITION,null);
                this.getModel().deleteEntryData(Key_C_PANEL);
                this.getModel().deleteEntryData(Key_D_PANEL);
                this.refreshMatchTypeCombo();
            } else if(ActionId_SET_ENABLE.equalsIgnoreCase(actionId)) {
                String billIdStr = messageBoxClosedEvent.getCustomVaule();
                // Enables the saved scheme by the id carried as the confirm box's custom value; on
                // success the model's enable field becomes 1 and the form is marked unchanged.
                OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "idi_schema", new Object[]{billIdStr}, OperateOption.create());
                if(enableResult != null && enableResult.isSuccess()){
                    this.getModel().setValue(Key_ENABLE, "1");
                    getView().getModel().setDataChanged(false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "IDISchemaFormPlugin_17", "data-idi-formplugin"));
                }
            }
        } else {
            // Declining a source change restores the cached previous source; declining anything
            // else reports that the scheme stays saved but disabled.
            if (ActionId_CHANGE_SOURCENUMBER.equalsIgnoreCase(actionId)) {
                // 恢复源单编号
                this.getPageCache().put("editType", "system");
                this.getModel().setValue(Key_SOURCEENTITYNUMBER, this.getPageCache().get(Key_SOURCEENTITYNUMBER));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("已保存为禁用状态，需手动启用。", "IDISchemaFormPlugin_18", "data-idi-formplugin"));
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The license is checked unless the product version is 1.0; the form opens only when the
        // group license is present, and the cancel message and parameter come from the check
        // result.
        String version = LicenseServiceHelper.getProductVersion();
        if(!"1.0".equals(version)){
            LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_IDI");
            boolean hasLicense = checkResult.getHasLicense();
            e.setCancel(!hasLicense);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Adding a check item needs a selected category, since the new row will be flushed into
        // that category's JSON.
        if("d_btnadd".equals(evt.getItemKey())){
            EntryGrid entryGrid = this.getView().getControl("c_panel");
            int[] selectedRow = entryGrid.getSelectRows();
            if(selectedRow.length == 0){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择分类。", "IDISchemaFormPlugin_3", "data-idi-formplugin"));
            }
        }
    }

    /**
     * 展示附件检查项界面
     */
    private void showCheckAttachment(BillEntityType sourceBill) {
        // Scoring details are only relevant in score mode, so the analysis mode is passed only
        // then; the bill name is always passed.
        String analysisMode = (String) this.getModel().getValue(Key_ANALYSIS_MODE);
        showFormAboutBillType(FORMID_IDI_CHECKATTACHMENT, FORMID_IDI_CHECKATTACHMENT, sourceBill, AnalysisMode.SCORE.getType().equals(analysisMode),true);
    }

    /**
     * 展示AI附件检查项界面
     */
    private void showCheckAIAttachment(BillEntityType sourceBill){
        String analysisMode = (String) this.getModel().getValue(Key_ANALYSIS_MODE);
        showFormAboutBillType("idi_checkaiattachment", ActionId_SET_CHECKAIATTACHEMNT, sourceBill, AnalysisMode.SCORE.getType().equals(analysisMode),true);
    }

    /**
     * 刷新检查项列表
     */
    private void refreshMatchTypeCombo(){
        // The combo holds every enabled built-in type plus, once a source entity is chosen, the
        // extension types available for it; an extension item's value is its id as a string, and
        // that value is what preSaveVerity looks up by match type.
        ComboEdit matchTypeCe = this.getControl("match_type");
        if (matchTypeCe != null) {
            DynamicObject sourceNumberObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(Key_SOURCEENTITYNUMBER);
            String srcEntityNum = sourceNumberObj != null ? (String) sourceNumberObj.getPkValue() : null;
            List<ComboItem> comboItems = new ArrayList<>(this.buildBaseDecisionTypeCombos());
            if (srcEntityNum != null) {
                // 动态检查项类型
                List<ExtDecisionInfo> extInfos = decisionExtInfoService.findAvailableExtInfo(srcEntityNum);
                for (ExtDecisionInfo extInfo : extInfos) {
                    comboItems.add(new ComboItem(new LocaleString(extInfo.getName()), String.valueOf(extInfo.getId())));
                }
            }
            matchTypeCe.setComboItems(comboItems);
        }
    }
    
    /**
     * 构建基础检查项类型下拉选项
     * @return ComboItem集合
     */
    private List<ComboItem> buildBaseDecisionTypeCombos() {
        // Keeps only MatchType values whose isEnable is true, each shown by its name with its type
        // code as the value.
        return Arrays.stream(MatchType.values()).filter(MatchType::isEnable).map(matchType -> new ComboItem(new LocaleString(matchType.getName()), matchType.getType())).collect(Collectors.toList());
    }

    private void dealAreaStartCondition(String result){
        dealEntryStartCondition(result,"c_panel",KEY_C_AREASTARTCONDITION,KEY_C_AREASTARTCONDITION_JSON);
    }

    private void dealDecisionStartCondition(String result){
        dealEntryStartCondition(result,"d_panel",Key_D_START_CONDITIONDISPLAY,Key_D_START_CONDITION);
    }

    /**
     * Shared by category and check item start conditions: an empty result leaves the row as it is,
     * a result parsing to null clears both fields, and otherwise the readable text and the raw
     * JSON are stored in the current row of the given grid.
     */
    private void dealEntryStartCondition(String result, String entryName, String startConditionDisplayField, String startConditionField){
        int currentEntryRow = this.getModel().getEntryCurrentRowIndex(entryName);
        if (StringUtils.isNotEmpty(result)) {
            IDICondition condition = IDIJSONUtils.cast(result, IDICondition.class);
            if (condition == null) {
                this.getModel().setValue(startConditionField, "", currentEntryRow);
                this.getModel().setValue(startConditionDisplayField, "", currentEntryRow);
            } else {
                String exprTran = this.getExprDesc(condition);
                this.getModel().setValue(startConditionDisplayField, String.format(ResManager.loadKDString("%s", "IDISchemaFormPlugin_2", "data-idi-formplugin"), exprTran),currentEntryRow);
                this.getModel().setValue(startConditionField, result,currentEntryRow);
            }
        }
    }
}

/*
 * Backs a modal settings form for one attachment check. It loads an AIAttachmentConfig JSON passed
 * in through the show parameters into header fields and several entry grids. It keeps those grids
 * consistent as the check type, templates and rules change. On OK it validates the form and
 * serializes it back into a config that is returned to the parent. The source bill entity number
 * from the custom parameters drives the field-caption maps, the field trees for the rule editor
 * and bill-field picker, the template filtering and the parsing of rule variables. Attachment
 * template fields come from an IAttachmentService chosen by check method, and the child forms for
 * rules, bill fields and GPT rules report back through closedCallBack by action id.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.attachment.AIAttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.data.attachment.GptRiskTip;
import kd.data.idi.data.attachment.RuleRepo;
import kd.data.idi.data.basedata.CreateOrgBaseDataConfig;
import kd.data.idi.data.basedata.StandardBaseDataConfig;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.util.ExpressionTranslator;
import kd.data.idi.util.FieldTreeBuilder;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.Pair;

/**
 * Implements BeforeF7SelectListener only to filter the attachment template picker. All other
 * working state sits in the form data model and the page cache rather than in instance fields, so
 * every handler reads fresh values from the model.
 */
public class IDIAIAttachmentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Control key of the OK button; clicking it runs preVerity and, on success, returns the
     * serialized config to the parent view.
     */
    private static final String Key_BTN_OK = "btnok";

    /**
     * Custom parameter names shared with the parent and child forms. entitynumber carries the
     * source bill entity number, which field captions, field trees, template filtering and
     * rule-variable parsing all depend on.
     */
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_ANALYSIS_MODE = "analysis_mode";
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_CURRENTSELECTFIELDS = "currentSelectField";
    private static final String CustomParam_LIMITFIELDS = "limitfields";
    private static final String CustomParam_FORMULA = "formula";
    private static final String CustomParam_TREENODES = "treenodes";
    private static final String CustomParam_SOURCEENTITYNUMBER = "sourceentitynumber";

    /**
     * Used in two ways: as a custom parameter name for the template-field JSON sent to child
     * forms, and as the billtype combo value marking a hover row whose field comes from an
     * attachment template rather than the source bill.
     */
    private static final String CustomParam_ATTACHMENTFIELD = "attachmentField";
    private static final String CustomParam_ONLY_ATTACHMENTFIELD = "onlyAttachmentField";
    private static final String CustomParam_ONLY_ATTACHMENTFILENAME = "onlyAttachmentFileName";

    /**
     * Header field keys. checktype selects among content, existence and file-name checks, and it
     * governs which tabs, defaults and validations apply below.
     */
    private static final String Key_CHECKTYPE = "checktype";
    private static final String Key_CHECKMETHOD = "checkmethod";
    private static final String Key_FGPTASTEMPLATE = "fgptastemplate";
    private static final String Key_ENABLERULEBASE = "enablerulebase";

    private static final String Key_WORDSCONFIG = "wordsconfig";
    private static final String Key_MULEXISTWORDS = "mulexistwords";
    private static final String Key_MULNOTEXISTWORDS = "mulnotexistwords";

    /**
     * Keys of the check-rule grid. Each row keeps a readable description in rule and the condition
     * JSON in rulejson, and the JSON is what later drives entry and table filtering.
     */
    private static final String Key_RULEPANEL = "rulepanel";
    private static final String Key_RULE_LIST = "rulelist";
    private static final String Key_MULTITLE = "multitle";
    private static final String Key_ISPASS = "ispass";
    private static final String Key_RULE_JSON = "rulejson";
    private static final String Key_RULE = "rule";
    private static final String Key_PERCENT = "percent";
    private static final String Key_STATUS = "status";
    private static final String Key_SHOWALLCHECKTRUE = "showallchecktrue";
    /**
     * Keys of the rule-repository grid, which is loaded only when the config has rule base
     * enabled.
     */
    private static final String Key_RULEREPOPANEL = "rulerepopanel";
    private static final String Key_RULEREPOENTRY = "rulerepoentry";
    private static final String Key_RULEREPOTIP = "rulerepotip";
    private static final String Key_RULEREPO = "rulerepo";
    private static final String Key_RULEREPOPERCENT = "rulerepopercent";
    private static final String KEY_TIPPANEL = "tippanel";
    /**
     * Columns of the exception-tip grid. setErrorTipsPanel writes rows by position in the order
     * deductitem, mulerrortips, isshowerrortips, deductpercent.
     */
    private static final String Key_SETENTRY = "setentry";
    private static final String Key_DEDUCTITEM = "deductitem";
    private static final String Key_MULERRORTIPS = "mulerrortips";
    private static final String KEY_ISSHOWERRORTIPS = "isshowerrortips";
    private static final String Key_DEDUCTPERCENT = "deductpercent";
    private static final String KEY_GPTPANEL = "gptpanel";
    private static final String KEY_GPTRISKTIPENTRY = "gptrisktipentry";

    /**
     * Keys of the GPT risk-tip grid. gptrule shows at most 255 characters while gptrule_backend
     * keeps the full rule text; billpositionging and checkattachemntfield hold comma-joined field
     * keys.
     */
    private static final String KEY_GPTTIP = "gpttip";
    private static final String KEY_BILLPOSITIONGING = "billpositionging";
    private static final String KEY_CHECKATTACHEMNTFIELD = "checkattachemntfield";
    private static final String KEY_GPTRULE = "gptrule";
    private static final String KEY_GPTRULEEND = "gptrule_backend";
    private static final String KEY_GPTPERCENT = "gptpercent";
    private static final String KEY_GPTRISKTIP = "gptrisktip";
    private static final String KEY_GPTID = "gptid";

    /**
     * Keys of the hover-info grid show_list, which is limited to five rows at save time.
     */
    private static final String Key_BAR_FRONTEND = "bar_frontend";
    private static final String Key_BTN_NEW = "btn_new";
    private static final String Key_SHOW_LIST = "show_list";
    /**
     * Combo value meaning a hover row takes its field from the source bill; any other billtype
     * value is handled as an attachment-field row.
     */
    private static final String KEY_SOURCEBILL = "srcbill";

    private static final String Key_BILLTYPE = "billtype";
    private static final String Key_PROPNAME = "propname";
    private static final String Key_MULDISPLAYNAME = "muldisplayname";
    private static final String Key_PROPDISPLAYNAME = "propdisplayname";

    /**
     * Page-cache key. When its value parses as true, the next propertyChanged call returns early
     * and removes the key, so exactly one change event is skipped.
     */
    private static final String PAGECACHE_INTERRUPT = "interrupt";

    /**
     * Action ids matched in closedCallBack to route each child form's return data.
     */
    private static final String ActionId_SET_BILLFIELD = "setBillField";

    private static final String ActionId_SET_GPPTRULE = "ide_largertextedit_callBack";

    @Override
    public void registerListener(EventObject e) {
        // The literals "rule", "propdisplayname" and "gptrule" equal Key_RULE, Key_PROPDISPLAYNAME
        // and KEY_GPTRULE. click switches on the same literals, so renaming a key means changing
        // both places.
        this.addClickListeners(new String[]{Key_BTN_OK, "rule", "propdisplayname", "gptrule"});
        this.addItemClickListeners(new String[]{Key_BAR_FRONTEND});
        // Registers this plugin so beforeF7Select can narrow the template list to templates that
        // apply to the source bill.
        BasedataEdit fgptTemplateEdit = this.getControl(Key_FGPTASTEMPLATE);
        fgptTemplateEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        // Score mode is on only when the analysis_mode parameter equals the SCORE type. It decides
        // whether percent values are loaded and whether percent columns stay visible.
        String analysisMode = (String) fsp.getCustomParam(CustomParam_ANALYSIS_MODE);
        boolean scoreMode = AnalysisMode.SCORE.getType().equals(analysisMode);
        String detailConfig = (String) fsp.getCustomParam(CustomParam_DETAIL_CONFIG);
        // A non-null result means an existing check is being edited; otherwise the else branch
        // seeds the defaults for a new one.
        AIAttachmentConfig aiAttachmentConfig = IDIJSONUtils.cast(detailConfig, AIAttachmentConfig.class);
        if (aiAttachmentConfig != null) {
            // setBase must run first. It writes the check type, check method and templates into
            // the model, and setRule later reads the method and templates back from the model
            // through createFieldTree and buildParam to build its field tree.
            setBase(aiAttachmentConfig);
            setWords(aiAttachmentConfig);
            setRule(aiAttachmentConfig, scoreMode);
            setRuleRepo(aiAttachmentConfig, scoreMode);
            setGPTTips(aiAttachmentConfig, scoreMode);
            // Passes the saved tips so the grid shows them instead of the per-type defaults.
            setErrorTipsPanel(aiAttachmentConfig.getCheckType(), aiAttachmentConfig.getExceptionTipList(), scoreMode);
            setFrontConfig(aiAttachmentConfig);
            // 初始化“字段来源”下拉项，与模板数据保持一致
            updateBillTypeCombo(aiAttachmentConfig.getFgptasTemplate(), aiAttachmentConfig.getCheckMethod());
            // 初始化“参与检查附件字段”，与模板字段数据保持一致
            if (aiAttachmentConfig.getCheckType() == CheckAttachmentTypeEnum.CHECKBILLCONTENT && !aiAttachmentConfig.isEnableRuleBase()) {
                // With rule base enabled the GPT panel is hidden, so the attachment-field combo of
                // the GPT grid is filled only for content checks without rule base.
                updateCheckAttachmentField(aiAttachmentConfig.getFgptasTemplate(), aiAttachmentConfig.getCheckMethod());
            }
        }else {
            // A new check starts as a content check, so the default exception rows include the
            // not-exists tip, and the GPT prompt is preset from the enabled initialization record.
            setErrorTipsPanel(CheckAttachmentTypeEnum.CHECKBILLCONTENT,null, scoreMode);
            getModel().setValue(KEY_GPTRISKTIP,getDefaultPrompt());
            // 初始化“字段来源”下拉项
            updateBillTypeCombo(null, CheckMethodEnum.FGPTAS);
        }
        // Visibility and enablement run in both branches. Both methods accept a null config and
        // then behave as for a content check without rule base.
        setVisibility(aiAttachmentConfig,scoreMode);
        setEnable(aiAttachmentConfig);
        // Runs whatever the config, because the bill-field combo of the GPT grid depends only on
        // the source bill.
        initBillPositionging();
    }

    /**
     * Queries one fgptas_audit_init record whose enable is "1" and returns its prompt_risk value,
     * or null when no record matches. Used for new configs and when switching to a content check.
     */
    private Object getDefaultPrompt() {
        DynamicObject initConfig = QueryServiceHelper.queryOne("fgptas_audit_init", "prompt_risk",
            new QFilter[] {new QFilter("enable", "=", "1")});
        return initConfig == null ? null : initConfig.get("prompt_risk");
    }

    /**
     * Locks check type and template only for a loaded config with rule base enabled; new configs
     * and configs without rule base leave both fields editable.
     */
    private void setEnable(AIAttachmentConfig aiAttachmentConfig) {
        if(aiAttachmentConfig!=null && aiAttachmentConfig.isEnableRuleBase()){
            this.getView().setEnable(false,Key_CHECKTYPE,Key_FGPTASTEMPLATE);
        }
    }

    /**
     * Builds one list of keys to hide: the percent columns of the rule, rule-repo, GPT and
     * exception-tip grids when not scoring, plus the tabs chosen by setHiddenField. Example: a new
     * config in non-score mode hides those four columns, then wordsconfig and rulerepopanel.
     */
    private void setVisibility(AIAttachmentConfig aiAttachmentConfig, boolean scoreMode) {
        CheckAttachmentTypeEnum checkType = aiAttachmentConfig == null ? CheckAttachmentTypeEnum.CHECKBILLCONTENT : aiAttachmentConfig.getCheckType();
        boolean enableRuleBase = aiAttachmentConfig == null ? false : aiAttachmentConfig.isEnableRuleBase();

        List<String> hiddenList = new ArrayList<>();
        if(!scoreMode){
            hiddenList.add(Key_PERCENT);
            hiddenList.add(Key_RULEREPOPERCENT);
            hiddenList.add(KEY_GPTPERCENT);
            hiddenList.add(Key_DEDUCTPERCENT);
        }
        setHiddenField(checkType, hiddenList, enableRuleBase);
        //执行隐藏操作
        this.getView().setVisible(false, hiddenList.toArray(new String[]{}));
    }

    /**
     * Only appends keys to hide and never shows anything, so a caller that switches type must make
     * the needed keys visible itself, as changeCheckType does. Content checks hide wordsconfig
     * plus either the rule and GPT panels (rule base on) or the rule-repo panel (rule base off).
     * Existence checks hide rule base, rules, rule repo and GPT. File-name checks keep the rule
     * panel but hide method, template, rule base, words, rule repo and GPT.
     */
    private void setHiddenField(CheckAttachmentTypeEnum checkType, List<String> hiddenList, boolean enableRuleBase) {
        // 不同的检查类型隐藏对应的适配器页签
        switch (checkType) {
            case CHECKBILLCONTENT:
                // 检查单据内容 默认隐藏文字检查适配器
                hiddenList.add(Key_WORDSCONFIG);
                // The break inside this branch means the rule-repo panel stays visible only when
                // rule base is enabled.
                if(enableRuleBase){
                    // 启用规则库，隐藏检查规则、AI智能审核页签
                    hiddenList.add(Key_RULEPANEL);
                    hiddenList.add(KEY_GPTPANEL);
                    break;
                }
                // 隐藏规则库页签
                hiddenList.add(Key_RULEREPOPANEL);
                break;
            case CHECKEXISTS:
                // 检查附件存在性 隐藏启用规则库、检查规则、规则库、AI智能审核页签
                hiddenList.add(Key_ENABLERULEBASE);
                hiddenList.add(Key_RULEPANEL);
                hiddenList.add(Key_RULEREPOPANEL);
                hiddenList.add(KEY_GPTPANEL);
                break;
            case CHECKFILENAME:
                //检查附件文件名 隐藏其他页签
                hiddenList.add(Key_CHECKMETHOD);
                hiddenList.add(Key_FGPTASTEMPLATE);
                hiddenList.add(Key_ENABLERULEBASE);
                hiddenList.add(Key_CHECKMETHOD);
                hiddenList.add(Key_WORDSCONFIG);
                hiddenList.add(Key_RULEREPOPANEL);
                hiddenList.add(KEY_GPTPANEL);
                break;
        }
    }

    /**
     * 初始化原始单据参与字段值
     */
    private void initBillPositionging() {
        // Fills the billpositionging combo with every key and caption produced by
        // achieveFieldCaption. Stored billpositionging values are therefore comma-joined keys in
        // that same format, which lets showGPTrule map them back to captions.
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        Map<String, String> propToCaptionMap = achieveFieldCaption(sourceBillEntityType);

        ComboEdit comboEdit = this.getControl(KEY_BILLPOSITIONGING);
        List<ComboItem> comboItemList = new ArrayList<>(2);

        propToCaptionMap.forEach((prop,caption)->{
            ComboItem srcBillComboItem = new ComboItem();
            srcBillComboItem.setCaption(new LocaleString(caption));
            srcBillComboItem.setValue(prop);
            comboItemList.add(srcBillComboItem);
        });

        comboEdit.setComboItems(comboItemList);

    }

    /**
     * Always offers the source-bill option. The attachment-field option is added when at least one
     * template id is given or no check method is set, which is the file-name case. Example: a
     * content check with no template selected offers only the source-bill option.
     */
    private void updateBillTypeCombo(Object[] newTemplateValues, CheckMethodEnum checkMethodEnum) {
        ComboEdit comboEdit = this.getControl(Key_BILLTYPE);
        List<ComboItem> comboItemList = new ArrayList<>(2);
        ComboItem srcBillComboItem = new ComboItem();
        srcBillComboItem.setCaption(ResManager.getLocaleString("源单字段", "IDIDecisionFormPlugin_8", "data-idi-formplugin"));
        srcBillComboItem.setValue(KEY_SOURCEBILL);
        comboItemList.add(srcBillComboItem);
        // 已选附件模板或未指定检查方式时，才提供“附件字段”选项
        if((newTemplateValues != null && newTemplateValues.length > 0) || checkMethodEnum == null){
            ComboItem templateComboItem = new ComboItem();
            templateComboItem.setCaption(ResManager.getLocaleString("附件字段", "IDIDecisionFormPlugin_14", "data-idi-formplugin"));
            templateComboItem.setValue(CustomParam_ATTACHMENTFIELD);
            comboItemList.add(templateComboItem);
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 设置前台配置信息
     *
     * @param aiAttachmentConfig 前台配置
     */
    private void setFrontConfig(AIAttachmentConfig aiAttachmentConfig) {
        // Rebuilds hover rows from the saved config. Saved attachment rows carry the template id
        // in billType, because getFrontEndConfig splits it off, so here billtype becomes
        // attachmentField and propname is re-joined. Example: stored billType "123" and propName
        // "invoice.amount" give billtype attachmentField and propname "123,invoice.amount".
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DecisionFrontEndConfig decisionFrontEndConfig = aiAttachmentConfig.getFrontEndConfig();

        if (decisionFrontEndConfig != null) {
            List<DecisionFrontEndConfigField> contents = decisionFrontEndConfig.getHoverFieldContents();
            if (contents != null) {
                Map<String, String> srcFieldMap = null;
                // Only the "filename" attachment field has a localized caption here; other
                // attachment rows fall back to the stored display name.
                Map<String,String> attachmentFieldMap = new HashMap<>(2);
                attachmentFieldMap.put("filename",ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"));
                // The row writes sit between beginInit and endInit, and updateView then refreshes
                // the grid once.
                model.beginInit();
                for (DecisionFrontEndConfigField configField : contents) {
                    String billType = configField.getBillType();
                    int row = model.createNewEntryRow(Key_SHOW_LIST);
                    boolean isSrc = KEY_SOURCEBILL.equals(billType);
                    // The source-bill caption map is built lazily, at most once, and only when
                    // some row references the source bill.
                    if(isSrc && srcFieldMap==null){
                        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
                        srcFieldMap = achieveFieldCaption(EntityMetadataCache.getDataEntityType(sourceBill));
                    }
                    String mulPropDisplayName = isSrc ? srcFieldMap.get(configField.getPropName()) : attachmentFieldMap.get(configField.getPropName());
                    //单据类型 源单字段、附件字段
                    model.setValue(Key_BILLTYPE, isSrc ? billType : CustomParam_ATTACHMENTFIELD, row);
                    // 附件字段标识
                    model.setValue(Key_PROPNAME,isSrc ? configField.getPropName() : billType + ","+configField.getPropName() ,row);
                    // 字段展示名称 优先展示当前语种的名称
                    model.setValue(Key_PROPDISPLAYNAME, StringUtils.isNotEmpty(mulPropDisplayName) ? mulPropDisplayName : configField.getPropDisplayName(), row);
                    // The multi-language display name is copied unchanged from the saved field.
                    model.setValue(Key_MULDISPLAYNAME, configField.getMulDisplayName(), row);
                }
                model.endInit();
                view.updateView(Key_SHOW_LIST);
            }
        }
    }

    /**
     * Maps field keys to captions. Header fields keep their name, entry fields get an "entry."
     * prefix, and sub-entry fields get "parent.subentry.". Multi-basedata paths gain
     * ".fbasedataid." after the property name, so mulbasedata column "tags.name" in entry
     * "entryentity" becomes "entryentity.tags.fbasedataid.name". Returns an empty map for a null
     * entity type, and a repeated key keeps the last caption.
     */
    private Map<String, String> achieveFieldCaption(MainEntityType entityType) {
        Map<String, String> fieldMap = new HashMap<>(10);
        if(entityType == null){
            return fieldMap;
        }
        Map<String, EntityType> entityTypeMap = entityType.getAllEntities();
        Map<String, IDataEntityProperty> propertyMap = entityType.getAllFields();
        List<Map<String, Object>> cols = FilterGridHelper.getAllFilterColumnsAndMulBase(entityType);
        String billEntityType = entityType.getName();
        for (Map<String, Object> map : cols) {
            String entryEntity = (String) map.get("entryEntity");
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            String fieldHead = fieldName;

            // indexOf > 0 requires a dot after the first character; only the part before the first
            // dot is looked up as the property.
            if (fieldName.indexOf(".") > 0) {
                // 多基础资料字段 字段名.内容
                String[] feilds = fieldName.split("\\.");
                fieldHead = feilds[0];
            }
            IDataEntityProperty property = propertyMap.get(fieldHead);
            String value = fieldName;
            if (property instanceof MulBasedataProp) {
                value = fieldName.replace(property.getName() + ".", property.getName() + ".fbasedataid.");
            }
            boolean entryEntityNotEmpty = StringUtils.isNotEmpty(entryEntity);
            // A column whose entryEntity equals the bill entity name is a header field and gets no
            // prefix.
            boolean isEntry = !billEntityType.equals(entryEntity);
            if (entryEntityNotEmpty && isEntry) {
                EntityType entryType = entityTypeMap.get(entryEntity);
                // Sub-entries are prefixed with their parent entry name, so the key gives the full
                // path from the header.
                value = entryType instanceof SubEntryType
                        ? entryType.getParent().getName() + "." + entryEntity + "." + value
                        : entryEntity + "." + value;
            }
            fieldMap.put(value, fieldCaption);
        }

        return fieldMap;
    }


    /**
     * 设置AI-GPT审核风险提示-根据配置设置AI-GPT审核风险提示
     *
     * @param aiAttachmentConfig 检查风险提示配置数据
     * @param scoreMode          是否计分模式
     */
    private void setGPTTips(AIAttachmentConfig aiAttachmentConfig, boolean scoreMode) {
        // Replaces the GPT rows only when the config has some; an empty list leaves the rows
        // already in the model untouched.
        IDataModel model = this.getModel();
        if (CollectionUtils.isNotEmpty(aiAttachmentConfig.getGptRiskTipList())) {
            model.deleteEntryData(KEY_GPTRISKTIPENTRY);
            List<GptRiskTip> gptRiskTipList = aiAttachmentConfig.getGptRiskTipList();

            for (GptRiskTip gptRiskTip : gptRiskTipList) {
                int rowIndex = model.createNewEntryRow(KEY_GPTRISKTIPENTRY);
                // AI智能风险提示展示字段
                model.setValue(KEY_GPTTIP, gptRiskTip.getGptTip(), rowIndex);
                // 智能审核参与检查的单据字段
                model.setValue(KEY_BILLPOSITIONGING, gptRiskTip.getBillPositionings() == null ? null : String.join(",",gptRiskTip.getBillPositionings()), rowIndex);
                // 智能审核参与检查的附件字段
                model.setValue(KEY_CHECKATTACHEMNTFIELD, gptRiskTip.getCheckAttachmentField() == null ? null : String.join(",",gptRiskTip.getCheckAttachmentField()), rowIndex);
                // The full rule goes to gptrule_backend, which getGptTip and showGPTrule read; the
                // truncated copy is for display only.
                String rule = gptRiskTip.getGptRule();
                // AI智能风险提示规则 前端展示（最大长度255）
                model.setValue(KEY_GPTRULE, StringUtils.isNotEmpty(rule) && rule.length() > 255 ? rule.substring(0, 255) : rule, rowIndex);
                // AI智能风险提示规则 后端展示
                model.setValue(KEY_GPTRULEEND, rule, rowIndex);
                // GPT提示规则id
                model.setValue(KEY_GPTID,gptRiskTip.getId(), rowIndex);
                // Outside score mode the percent column keeps its default.
                if (scoreMode) {
                    model.setValue(KEY_GPTPERCENT, gptRiskTip.getPercent(), rowIndex);
                }
            }
        }


        // The prompt reference is resolved through loadBaseData on gai_prompt, and the first
        // returned key is set. With no saved prompt the field keeps its current value.
        CreateOrgBaseDataConfig createOrgBaseDataConfig = aiAttachmentConfig.getGptRiskTip();

        if (createOrgBaseDataConfig != null) {

            Object[] pks = CreateOrgBaseDataConfig.loadBaseData("gai_prompt", new CreateOrgBaseDataConfig[]{createOrgBaseDataConfig});

            model.setValue(KEY_GPTRISKTIP, pks[0]);
        }
    }

    /**
     * 设置检查风险提示-根据配置设置检查风险提示
     *
     * @param tipList   检查风险提示配置数据
     * @param scoreMode 是否计分模式
     */
    private void setErrorTipsPanel(CheckAttachmentTypeEnum checkAttachmentTypeEnum, List<ExceptionTip> tipList, boolean scoreMode) {
        // Clears the exception grid first, so afterwards the grid holds exactly the rows written
        // here. Each row array must follow the addField order.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.deleteEntryData(Key_SETENTRY);
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(Key_DEDUCTITEM);
        tvs.addField(Key_MULERRORTIPS);
        tvs.addField(KEY_ISSHOWERRORTIPS);
        tvs.addField(Key_DEDUCTPERCENT);
        // Defaults when no tips are saved: existence checks get only NO_MATCH_START. Other types
        // get NOEXISTS (not shown by default) plus NO_MATCH_START and NO_MATCH_RULE (shown). Each
        // default has zero percent and zh_CN text.
        if (tipList == null || tipList.isEmpty()) {
            if (CheckAttachmentTypeEnum.CHECKEXISTS != checkAttachmentTypeEnum) {
                tvs.addRow(new Object[]{ExceptionTipEnum.NOEXISTS.getType(), new LocaleString(Lang.zh_CN.toString(), ExceptionTipEnum.NOEXISTS.convertDescription()), false, 0});
            }
            tvs.addRow(new Object[]{ExceptionTipEnum.NO_MATCH_START.getType(), new LocaleString(Lang.zh_CN.toString(), ExceptionTipEnum.NO_MATCH_START.convertDescription()), true, 0});
            if (CheckAttachmentTypeEnum.CHECKEXISTS != checkAttachmentTypeEnum) {
                tvs.addRow(new Object[]{ExceptionTipEnum.NO_MATCH_RULE.getType(), new LocaleString(Lang.zh_CN.toString(), ExceptionTipEnum.NO_MATCH_RULE.convertDescription()), true, 0});
            }
        } else {
            for (ExceptionTip tip : tipList) {
                LocaleString mulTipWords = tip.getMulTipWords();
                if (mulTipWords == null) {
                    // Saved tips without multi-language text reuse the plain tip words as the
                    // zh_CN value.
                    mulTipWords = new LocaleString(Lang.zh_CN.toString(), tip.getTipWords());
                }
                // The percent is written as zero when not scoring, so a saved percent does not
                // appear in non-score mode.
                tvs.addRow(new Object[]{tip.getExceptionTipItem().getType(), mulTipWords, tip.getShowErrorTips(), scoreMode ? tip.getPercent() : 0});
            }
        }
        abstractModel.beginInit();
        abstractModel.batchCreateNewEntryRow(Key_SETENTRY, tvs);
        abstractModel.endInit();
        view.updateView(Key_SETENTRY);
    }

    /**
     * Loads rule-repo rows only when rule base is enabled and the list is non-empty. Each
     * repository reference is resolved to a key through fgptas_rule_repo, and the first key is
     * used.
     */
    private void setRuleRepo(AIAttachmentConfig aiAttachmentConfig, boolean scoreMode) {
        if (aiAttachmentConfig.isEnableRuleBase()) {
            if (CollectionUtils.isNotEmpty(aiAttachmentConfig.getRuleRepoList())) {
                List<RuleRepo> ruleRepoList = aiAttachmentConfig.getRuleRepoList();
                IDataModel model = this.getModel();
                model.deleteEntryData(Key_RULEREPOENTRY);
                for (RuleRepo ruleRepo : ruleRepoList) {
                    int rowIndex = model.createNewEntryRow(Key_RULEREPOENTRY);
                    model.setValue(Key_RULEREPOTIP, ruleRepo.getRuleRepoTip(), rowIndex);
                    StandardBaseDataConfig standardBaseDataConfig = ruleRepo.getRuleRepo();
                    Object[] pks = StandardBaseDataConfig.loadBaseData("fgptas_rule_repo", new StandardBaseDataConfig[]{standardBaseDataConfig});
                    model.setValue(Key_RULEREPO, pks[0], rowIndex);
                    model.setValue(Key_RULEREPOTIP, ruleRepo.getRuleRepoTip(), rowIndex);
                    if (scoreMode) {
                        model.setValue(Key_RULEREPOPERCENT, ruleRepo.getPercent(), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * File-name checks store no method and skip templates. Other types resolve saved template
     * references to keys and set them only when some resolve. The rule-base flag is forced to
     * false unless the check type is a content check.
     */
    private void setBase(AIAttachmentConfig aiAttachmentConfig) {
        IDataModel model = this.getModel();
        model.setValue(Key_CHECKTYPE, aiAttachmentConfig.getCheckType().getType());
        if (CheckAttachmentTypeEnum.CHECKFILENAME != aiAttachmentConfig.getCheckType()) {
            model.setValue(Key_CHECKMETHOD, aiAttachmentConfig.getCheckMethod().getType());
            StandardBaseDataConfig[] fgptasTemplates = aiAttachmentConfig.getFgptasTemplate();
            Object[] templatePks = StandardBaseDataConfig.loadBaseData("fgptas_attachtemplate", fgptasTemplates);
            if (templatePks != null && templatePks.length > 0) {
                model.setValue(Key_FGPTASTEMPLATE, templatePks);
            }
        }else {
            model.setValue(Key_CHECKMETHOD, null);
        }

        model.setValue(Key_ENABLERULEBASE, CheckAttachmentTypeEnum.CHECKBILLCONTENT == aiAttachmentConfig.getCheckType() ? aiAttachmentConfig.isEnableRuleBase() : false);
    }

    /**
     * Existence and non-existence wording applies only to existence checks; other types leave
     * those fields empty.
     */
    private void setWords(AIAttachmentConfig aiAttachmentConfig) {
        IDataModel model = this.getModel();
        if (CheckAttachmentTypeEnum.CHECKEXISTS == aiAttachmentConfig.getCheckType()) {
            model.setValue(Key_MULEXISTWORDS, aiAttachmentConfig.getMulExistWords());
            model.setValue(Key_MULNOTEXISTWORDS, aiAttachmentConfig.getMulNotExistWords());
        }

    }

    /**
     * Builds the field tree once, then fills pre-created rows 0..n-1 so each row index matches its
     * rule in the list. Each condition passes through ExpressionTranslator before getExprDesc, so
     * the description can use the translated expression.
     */
    private void setRule(AIAttachmentConfig aiAttachmentConfig, boolean scoreMode) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<DecisionRule> ruleList = aiAttachmentConfig.getRuleList();
        if (ruleList != null && !ruleList.isEmpty()) {
            String sourceBill = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据对象", "IDIDecisionFormPlugin_2", "data-idi-formplugin"), true);
            root.setIsOpened(true);
            // A null pair means buildParam stopped because no template is selected. The translator
            // then gets null for both the field map and the file-name-only flag.
            Pair<Map<AITemplate, List<AttachmentField>>, Boolean> pair = createFieldTree(sourceBill,root);
            // 清空实体
            model.beginInit();
            model.deleteEntryData(Key_RULE_LIST);
            model.batchCreateNewEntryRow(Key_RULE_LIST, ruleList.size());
            for (int row = 0; row < ruleList.size(); row++) {
                DecisionRule rule = ruleList.get(row);
                //分录字段赋值
                model.setValue(Key_MULTITLE, rule.getMulName(), row);
                model.setValue(Key_ISPASS, rule.isPass(), row);
                if (scoreMode){
                    model.setValue(Key_PERCENT, rule.getDeductionGradePercent(), row);
                }
                model.setValue(Key_STATUS, rule.getDecisionStatus(), row);
                IDICondition realRule = rule.getRule();
                ExpressionTranslator.tranFilterCondition(realRule, sourceBill, sourceBill, pair == null ? null : pair.getKey(),pair == null ? null : pair.getValue(), false, root, true,
                        aiAttachmentConfig.getCheckType() == CheckAttachmentTypeEnum.CHECKBILLCONTENT);
                model.setValue(Key_RULE, getExprDesc(realRule), row);
                model.setValue(Key_RULE_JSON, rule.getRule() == null ? "" : IDIJSONUtils.toJsonString(rule.getRule()), row);
                model.setValue(Key_SHOWALLCHECKTRUE, rule.isShowAllCheckTrue(), row);
            }
            model.endInit();
            view.updateView(Key_RULE_LIST);
        }
    }

    /**
     * Returns null only when buildParam stops for a missing template, and callers treat null as a
     * signal to stop. With a check method, template fields are grouped by template and added under
     * root. With no method, the flag records that only the attachment file name can be checked.
     * The source-bill node is then added collapsed.
     */
    private Pair<Map<AITemplate, List<AttachmentField>>, Boolean> createFieldTree(String sourceBill, TreeNode root) {
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) this.getModel().getValue(Key_CHECKMETHOD));
        boolean onlyAttachmentFileName = false;
        Map<AITemplate, List<AttachmentField>> fieldClassifyMap = null;
        if(checkMethodEnum !=null){
            IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
            AIParam fieldQueryParam = buildParam();
            if (fieldQueryParam == null)
                return null;
            fieldQueryParam.setEntityNumber(sourceBill);
            List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
            if (fieldList != null){
                fieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(AttachmentField::getTemplate));
                FieldTreeBuilder.buildAttachFieldNode(fieldClassifyMap, root, true);
            }
        }else{
            // 未指定检查方式时仅能检查附件文件名称
            onlyAttachmentFileName = Boolean.TRUE;
        }
        if(StringUtils.isNotEmpty(sourceBill)){
            MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            TreeNode sourceBillTreeNode = FieldTreeBuilder.buildBillFieldNode(sourceBillEntityType, root);
            sourceBillTreeNode.setIsOpened(false);
        }
        return new Pair<>(fieldClassifyMap, onlyAttachmentFileName);
    }

    /**
     * Returns a parameter with neither template nor method when the check method is unknown.
     * Returns null only for an FGPTAS method without templates, after showing a tip. Template
     * configs pair the fbasedataid_id value with the referenced template's number.
     */
    private AIParam buildParam() {
        AIParam fieldQueryParam = new AIParam();
        IDataModel model = this.getModel();
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
        if (checkMethodEnum == null)
            return fieldQueryParam;
        IFormView view = this.getView();
        // 收集入参
        switch (checkMethodEnum) {
            //优策附件审核 赋值模板参数
            case FGPTAS:
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) model.getValue(Key_FGPTASTEMPLATE);

                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    view.showTipNotification(ResManager.loadKDString("请选择“附件模板”。", "IDIAIAttachmentFormPlugin_2", "data-idi-formplugin"));
                    return null;
                }
                StandardBaseDataConfig[] dataConfigs = new StandardBaseDataConfig[dynamicObjectCollection.size()];
                int index = 0;
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    DynamicObject templateObj = dynamicObject.getDynamicObject("fbasedataid");
                    dataConfigs[index++] = new StandardBaseDataConfig(dynamicObject.get("fbasedataid_id"), templateObj.getString("number"));
                }
                fieldQueryParam.setFgptasTemplates(dataConfigs);
                break;
            default:
                break;
        }
        fieldQueryParam.setCheckMethod(checkMethodEnum);
        return fieldQueryParam;
    }

    /**
     * Description priority is the manual description, then the translated expression, then the raw
     * expression; a null condition yields an empty string.
     */
    private String getExprDesc(IDICondition condition) {
        if(condition == null){
            return "";
        }
        String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc)){
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran())
                ? condition.getExprTran()
                : condition.getExpression();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (isInterruptPropertyChange()) {
            clearInterruptPropertyChange();
            return;
        }
        String property = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        switch (property) {
            // 切换检查类型
            case Key_CHECKTYPE: {
                // Changing the check type resets tips, panels and dependent fields, and ends by
                // re-running the template handling.
                CheckAttachmentTypeEnum checkAttachmentTypeEnum = CheckAttachmentTypeEnum.convertFromMatchType(String.valueOf(newValue));
                changeCheckType(checkAttachmentTypeEnum);
                break;
            }
            // 切换附件模板
            case Key_FGPTASTEMPLATE:
                // A template change clears the rules and the attachment-based hover rows, then
                // refreshes the combos.
                changeFgptTemplate((DynamicObjectCollection) newValue);
                break;
            // 更改检查规则界面表格规则配置，联动删除对应的json串
            case Key_RULE:
                // Clearing the rule text also clears its JSON in the current row. In either case,
                // hover rows are then pruned against the remaining rules and templates.
                if(StringUtils.isEmpty(String.valueOf(newValue))){
                    int currentIndex = model.getEntryCurrentRowIndex(Key_RULE_LIST);
                    model.setValue(Key_RULE_JSON,"",currentIndex);
                }
                deleteEntryAndTableField();
                break;
            // 更新字段展示名称时，对字段标识和来源重置
            case Key_PROPDISPLAYNAME:
                // Clearing the display name resets the whole hover row, so no key is left without
                // a caption.
                if(StringUtils.isEmpty(String.valueOf(newValue))){
                    int currentIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
                    model.setValue(Key_PROPNAME,null,currentIndex);
                    model.setValue(Key_MULDISPLAYNAME,null,currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME,null,currentIndex);
                }
                break;

            case Key_BILLTYPE: {
                // Choosing the attachment source in a file-name check fills in the only available
                // field, the file name. Any other choice resets the row so a field must be picked
                // again.
                int currentIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
                CheckAttachmentTypeEnum checkAttachmentTypeEnum = CheckAttachmentTypeEnum.convertFromMatchType((String) model.getValue(Key_CHECKTYPE));
                if(CheckAttachmentTypeEnum.CHECKFILENAME == checkAttachmentTypeEnum && CustomParam_ATTACHMENTFIELD.equals(String.valueOf(newValue))){
                    model.setValue(Key_PROPNAME,"filename",currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME,ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"),currentIndex);
                }else {
                    model.setValue(Key_PROPNAME,null,currentIndex);
                    model.setValue(Key_MULDISPLAYNAME,null,currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME,null,currentIndex);
                }
                break;
            }

            case KEY_GPTRULE:
                // Clearing the displayed GPT rule also clears the full rule text, which is the
                // value getGptTip and preVerity read.
                int currentGptIndex = model.getEntryCurrentRowIndex(KEY_GPTRISKTIPENTRY);
                String gptRule = (String) newValue;
                if(StringUtils.isEmpty(gptRule)){
                    model.setValue(KEY_GPTRULEEND,null,currentGptIndex);
                }
                break;
        }

    }

    /**
     * Removes the interrupt key so later property changes are handled again.
     */
    private void clearInterruptPropertyChange() {
        getPageCache().remove(PAGECACHE_INTERRUPT);
    }

    /**
     * Boolean.parseBoolean returns false for a missing key, so by default events are processed.
     */
    private boolean isInterruptPropertyChange() {
        return Boolean.parseBoolean(getPageCache().get(PAGECACHE_INTERRUPT));
    }

    /**
     * 中断属性变更事件
     */
    private void interruptPropertyChange() {
        // Sets the flag read by isInterruptPropertyChange; the next propertyChanged call consumes
        // it.
        getPageCache().put(PAGECACHE_INTERRUPT, "true");
    }


    /**
     * Runs in a fixed order: reset exception tips to the type defaults, reset type-specific
     * fields, show the type's panels, hide through setHiddenField with rule base off, then call
     * changeFgptTemplate with the current template value. A null type is ignored.
     */
    private void changeCheckType(CheckAttachmentTypeEnum checkAttachmentTypeEnum) {
        if (checkAttachmentTypeEnum == null)
            return;

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String analysisMode = (String) showParameter.getCustomParam(CustomParam_ANALYSIS_MODE);
        boolean scoreMode = AnalysisMode.SCORE.getType().equals(analysisMode);

        // 重置异常提示页签
        setErrorTipsPanel(checkAttachmentTypeEnum, null, scoreMode);

        // Keys collected here are shown explicitly, because setHiddenField only hides.
        List<String> visableList = new ArrayList<>(10);
        IDataModel dataModel = this.getModel();
        switch (checkAttachmentTypeEnum) {
            // Content checks clear the existence wording, start the GPT grid with one empty row
            // and preset the default prompt.
            case CHECKBILLCONTENT:
                dataModel.setValue(Key_CHECKMETHOD, CheckMethodEnum.FGPTAS.getType());
                dataModel.setValue(Key_MULEXISTWORDS, null);
                dataModel.setValue(Key_MULNOTEXISTWORDS, null);
                // 清空AI审核分录行
                dataModel.deleteEntryData(KEY_GPTRISKTIPENTRY);
                // 默认新增一行
                dataModel.createNewEntryRow(KEY_GPTRISKTIPENTRY);

                dataModel.setValue(KEY_GPTRISKTIP,getDefaultPrompt());
                visableList.add(Key_CHECKMETHOD);
                visableList.add(Key_FGPTASTEMPLATE);
                visableList.add(Key_ENABLERULEBASE);
                visableList.add(Key_RULEPANEL);
                visableList.add(KEY_GPTPANEL);
                break;
            // Existence checks keep the FGPTAS method but clear the templates, the GPT grid and
            // the prompt.
            case CHECKEXISTS:
                dataModel.setValue(Key_FGPTASTEMPLATE, null);
                dataModel.setValue(Key_CHECKMETHOD, CheckMethodEnum.FGPTAS.getType());
                dataModel.deleteEntryData(KEY_GPTRISKTIPENTRY);
                dataModel.setValue(KEY_GPTRISKTIP,null);
                visableList.add(Key_CHECKMETHOD);
                visableList.add(Key_WORDSCONFIG);
                break;
            // File-name checks clear the method, templates, wording and GPT data, and also empty
            // the hover grid.
            case CHECKFILENAME:
                dataModel.setValue(Key_CHECKMETHOD, null);
                dataModel.setValue(Key_FGPTASTEMPLATE, null);
                dataModel.setValue(Key_MULEXISTWORDS, null);
                dataModel.setValue(Key_MULNOTEXISTWORDS, null);
                dataModel.deleteEntryData(KEY_GPTRISKTIPENTRY);
                dataModel.setValue(KEY_GPTRISKTIP,null);
                dataModel.deleteEntryData(Key_SHOW_LIST);
                visableList.add(Key_RULEPANEL);
                break;
        }

        // 不同检查适配器显示隐藏逻辑
        List<String> hiddenList = new ArrayList<>(10);
        // Rule base is passed as false, so a type switch always hides the rule-repo panel.
        setHiddenField(checkAttachmentTypeEnum, hiddenList, false);
        this.getView().setVisible(true, visableList.toArray(new String[]{}));
        this.getView().setVisible(false, hiddenList.toArray(new String[]{}));

        // 更新相关字段
        DynamicObjectCollection newTemplateCols = (DynamicObjectCollection) dataModel.getValue(Key_FGPTASTEMPLATE);
        // For existence and file-name checks the template was just cleared, so this refreshes the
        // combos with no templates.
        changeFgptTemplate(newTemplateCols);
    }


    /**
     * Clears every rule and drops every hover row whose source is not the source bill. It then
     * refreshes the field-source and attachment-field combos and prunes GPT attachment-field
     * selections whose template is no longer selected.
     */
    private void changeFgptTemplate(DynamicObjectCollection newTemplateCols) {
        IDataModel dataModel = this.getModel();
        // 模板变更，需要清空检查规则分录及悬停信息中的附件字段
        dataModel.deleteEntryData(Key_RULE_LIST);
        // Row indices are collected first and deleted in one call, so remaining indices do not
        // shift during the scan.
        int rowCount = dataModel.getEntryRowCount(Key_SHOW_LIST);
        List<Integer> rowIndexList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            String billType = (String) dataModel.getValue(Key_BILLTYPE, i);
            if (!KEY_SOURCEBILL.equals(billType)) {
                rowIndexList.add(i);
            }
        }
        int[] deleteIndexs = new int[rowIndexList.size()];
        for (int i = 0; i < deleteIndexs.length; i++) {
            deleteIndexs[i] = rowIndexList.get(i);
        }
        dataModel.deleteEntryRows(Key_SHOW_LIST, deleteIndexs);

        Object[] templateIds = null;
        StandardBaseDataConfig[] templateDatas = null;
        Set<String> templatePrefixed = new HashSet<>(3);
        // templatePrefixed holds template numbers; GPT attachment-field values begin with such a
        // number followed by a dot.
        if (CollectionUtils.isNotEmpty(newTemplateCols)) {
            templateDatas = new StandardBaseDataConfig[newTemplateCols.size()];
            templateIds = new Object[newTemplateCols.size()];
            int index = 0;
            for (DynamicObject newTemplateCol : newTemplateCols) {
                templateIds[index] = newTemplateCol.get("fbasedataid_id");
                templateDatas[index] = new StandardBaseDataConfig(templateIds[index],
                        newTemplateCol.getString("fbasedataid.number"));
                templatePrefixed.add(templateDatas[index].getNumber());
                index++;
            }
        }

        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) dataModel.getValue(Key_CHECKMETHOD));
        //更新字段来源下拉项
        updateBillTypeCombo(templateIds, checkMethodEnum);
        //更新参与检查的附件字段
        updateCheckAttachmentField(templateDatas, checkMethodEnum);

        // Example: with only template "T01" selected, a row value "T01.amount,T02.date" becomes
        // "T01.amount"; if nothing remains, the field is cleared.
        int count = dataModel.getEntryRowCount(KEY_GPTRISKTIPENTRY);
        // 更新AI智能检查对应的字段，防止选中的字段不在模板数据范围内
        for (int i = 0; i < count; i++) {
            String checkAttachmentFieldStr = (String) dataModel.getValue(KEY_CHECKATTACHEMNTFIELD,i);
            if (StringUtils.isNotEmpty(checkAttachmentFieldStr)) {
                String[] checkAttachmentFields = checkAttachmentFieldStr.split(",");
                if (checkAttachmentFields.length > 0) {
                    List<String> newcheckAttachmentFieldList = new ArrayList<>(checkAttachmentFields.length);
                    for (String checkAttachmentField : checkAttachmentFields) {
                        if(StringUtils.isEmpty(checkAttachmentField)){
                            continue;
                        }
                        String prefix = checkAttachmentField.substring(0, checkAttachmentField.indexOf("."));
                        // 原field所属模板被移除，删除该字段（新模板中包含该模板的field拼接）
                        if (templatePrefixed.contains(prefix)) {
                            newcheckAttachmentFieldList.add(checkAttachmentField);
                        }
                    }
                    if (newcheckAttachmentFieldList.isEmpty()) {
                        dataModel.setValue(KEY_CHECKATTACHEMNTFIELD, null, i);
                    } else {
                        dataModel.setValue(KEY_CHECKATTACHEMNTFIELD, String.join(",", newcheckAttachmentFieldList.toArray(new String[]{})), i);
                    }
                }

            }
        }
    }

    /**
     * Prunes hover rows after a rule change. An attachment row ("templateId,fullName") stays only
     * if attachmentFieldFilter still allows that field for its template. A source row whose key
     * starts with an entry of the bill stays only if some rule references that entry. Example: if
     * rules mention only entryentity, "entryentity.qty" stays, a row for another entry is removed,
     * and header field "amount" stays.
     */
    private void deleteEntryAndTableField() {
        // Stops without changes when buildParam shows the missing-template tip or when no check
        // method is set.
        AIParam fieldQueryParam = buildParam();
        if (fieldQueryParam == null)
            return;
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) getModel().getValue(Key_CHECKMETHOD));
        if (checkMethodEnum == null)
            return;

        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        fieldQueryParam.setEntityNumber(sourceBill);

        IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
        // 查附件模板字段
        List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
        // A null field list becomes an empty list, so every attachment row checked below fails its
        // lookup and is removed.
        Map<Long, List<AttachmentField>> fieldClassifyMap = attachmentFieldFilter(fieldList == null ? new ArrayList<AttachmentField>() : fieldList, sourceBill);
        // 查规则中引用的分录
        Set<String> entrySet = billFieldFilter(sourceBill);

        // The entity map is used to tell real entry names apart from other dotted prefixes.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceBill);
        Map<String, EntityType> entityMap = mainType.getAllEntities();

        int rowCount = getModel().getEntryRowCount(Key_SHOW_LIST);
        List<String> deleteRowIndexList = new ArrayList<>(5);
        // 遍历分录
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                String propName = (String) getModel().getValue(Key_PROPNAME, i);
                if(propName==null || propName.isEmpty()){
                    continue;
                }
                // A comma marks an attachment row whose value is "templateId,fieldPath". Without a
                // comma, the text before the first dot is taken as a possible entry name.
                int splitIndex = propName.indexOf(",");
                String templateIdStr = "";
                String fullPropName = "";
                String entryKey = "";

                if(splitIndex>-1){
                    templateIdStr = propName.substring(0,splitIndex);
                    fullPropName = propName.substring(splitIndex + 1);
                }else{
                    int index = propName.indexOf(".");
                    if (index > -1) {
                        entryKey = propName.substring(0, index);
                    }
                }

                // Rows whose prefix is the literal attachmentField are not checked here.
                if (StringUtils.isNotEmpty(templateIdStr) && !CustomParam_ATTACHMENTFIELD.equals(templateIdStr) && StringUtils.isNotEmpty(fullPropName)) {
                    List<AttachmentField> templateFieldList = fieldClassifyMap.get(Long.valueOf(templateIdStr));
                    String finalFullPropName = fullPropName;
                    Optional<AttachmentField> field = templateFieldList == null ? Optional.empty() : templateFieldList.stream().filter(fieldObj -> fieldObj.getFullName().equals(finalFullPropName)).findFirst();
                    if (!field.isPresent()) {
                        deleteRowIndexList.add(String.valueOf(i));
                    }
                }

                if (StringUtils.isNotEmpty(entryKey) && entityMap.containsKey(entryKey) && !entrySet.contains(entryKey)) {
                    deleteRowIndexList.add(String.valueOf(i));
                }
            }
        }
        // Indices are stored as strings and parsed back before the single bulk delete.
        if (!deleteRowIndexList.isEmpty()) {
            int[] deleteIndexs = new int[deleteRowIndexList.size()];
            for (int i = 0; i < deleteIndexs.length; i++) {
                deleteIndexs[i] = Integer.parseInt(deleteRowIndexList.get(i));
            }
            getModel().deleteEntryRows(Key_SHOW_LIST, deleteIndexs);
        }
    }

    /**
     * Groups fields by template id and keeps, per template, top-level non-table fields. When some
     * rule uses a table of that template, that table's child fields are kept too. Example: if
     * rules use table "items", then "amount" and "items.price" stay, while table "items" itself
     * and "lines.qty" are removed. Fields with no template are skipped entirely.
     */
    private Map<Long, List<AttachmentField>> attachmentFieldFilter(List<AttachmentField> fieldList, String sourceBill) {
        Map<Long, List<AttachmentField>> fieldClassifyMap = new HashMap<>(1);
        Map<Long, String> idToNumberMap = new HashMap<>(10);
        for (AttachmentField attachmentField : fieldList) {
            AITemplate template = attachmentField.getTemplate();
            if (template != null) {
                Long templateId = template.getId();
                idToNumberMap.put(templateId, template.getNumber());
                List<AttachmentField> attachmentFields = fieldClassifyMap.computeIfAbsent(templateId, k -> new ArrayList<>(1));
                attachmentFields.add(attachmentField);
            }
        }
        // 获取模板对应的表格名称
        Map<String, String> templateTableMap = getTemplateTable(idToNumberMap.values(), sourceBill);
        // Table names come from the rule variables through getTemplateTable and are keyed by
        // template number, so idToNumberMap links each group's id to its number.
        for (Map.Entry<Long, List<AttachmentField>> entry : fieldClassifyMap.entrySet()) {
            Long templateId = entry.getKey();
            List<AttachmentField> attachmentFieldList = entry.getValue();
            ListIterator<AttachmentField> attachmentFieldListIterator = attachmentFieldList.listIterator();
            while (attachmentFieldListIterator.hasNext()) {
                AttachmentField attachmentField = attachmentFieldListIterator.next();
                if (attachmentField == null) {
                    attachmentFieldListIterator.remove();
                    continue;
                }
                // Without a table in use, only top-level non-table fields are kept.
                boolean reserve = false;
                String tableKey = templateTableMap.get(idToNumberMap.get(templateId));
                if (StringUtils.isNotEmpty(tableKey)) {
                    // 指定了表格字段
                    if (attachmentField.getParent() == null && !attachmentField.isTable()) {
                        reserve = true;
                    } else {
                        reserve = attachmentField.getParent() != null && tableKey.equals(attachmentField.getParent().getName());
                    }
                } else {
                    if (attachmentField.getParent() == null && !attachmentField.isTable()) {
                        reserve = true;
                    }
                }
                if (!reserve) {
                    attachmentFieldListIterator.remove();
                }
            }

        }
        return fieldClassifyMap;
    }

    /**
     * Collects entry names referenced by rule scripts. Variables starting with
     * "<sourceBill>_billObj." lose that prefix, and each entry name other than the bill itself
     * that the rest contains is added. Example: "bill_billObj.entryentity.qty" adds "entryentity".
     * Matching uses substring containment.
     */
    private Set<String> billFieldFilter(String sourceBill) {
        int ruleCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
        String mainVarName = sourceBill + "_billObj.";
        Set<String> fieldLimitSet = new HashSet<>();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceBill);
        Map<String, EntityType> entityMap = mainType.getAllEntities();
        for (int i = 0; i < ruleCount; i++) {
            String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, i);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                String script = condition.getScript();
                // Variables are taken from each row's stored JSON, not from the displayed
                // description.
                Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{sourceBill});
                for (String field : vars) {
                    if (field.startsWith(mainVarName)) {
                        String fullField = field.substring(mainVarName.length());
                        for (String entryKey : entityMap.keySet()) {
                            if (!entryKey.equals(sourceBill) && fullField.contains(entryKey)) {
                                fieldLimitSet.add(entryKey);
                            }
                        }
                    }
                }
            }
        }
        return fieldLimitSet;
    }


    /**
     * 获取指定模板编号对应的表格名称
     * 出现多个时，取第一个
     *
     * @param templateNumberList 模板
     * @param sourceBill         源单
     * @return 模板编号：表格实体，没有则无key
     */
    private Map<String, String> getTemplateTable(Collection<String> templateNumberList, String sourceBill) {
        IDataModel model = this.getModel();
        int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < ruleCount; i++) {
            String ruleJson = (String) model.getValue(Key_RULE_JSON, i);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                String script = condition.getScript();
                Set<String> vars = ScriptFormIdHandler.extractVariables(script, new String[]{sourceBill});
                for (String number : templateNumberList) {
                    String prefix = IDIStringUtils.templatePrefix(number);
                    for (String var : vars) {
                        String[] properties = var.split("\\.");
                        if (properties.length > 2 && var.startsWith(prefix)) {
                            // 取第一个表格
                            String previousTable = map.get(number);
                            // A later, different table for the same template is skipped, so the
                            // first table found wins.
                            if (previousTable != null && !previousTable.equals(properties[1])) {
                                continue;
                            }
                            map.put(number, properties[1]);
                        }
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            // 保存按钮
            case Key_BTN_OK:
                // preVerity can delete blank rule and hover rows before returning true, so the
                // JSON built next reflects the cleaned grids.
                if (preVerity()) {
                    IFormView view = this.getView();
                    view.returnDataToParent(IDIJSONUtils.toJsonString(buildAIAttachmentConfig()));
                    view.close();
                }
                break;
            // 规则 弹框
            case "rule":
                showRuleForm();
                break;
            // 打开字段确定界面
            case "propdisplayname":
                showBillFieldForm();
                break;
            // 打开弹窗进行AI-GPT规则添加
            case "gptrule":
                showGPTrule();
                break;
            default:
                break;
        }
    }

    /**
     * 打开AI智能审核规则设置界面
     */
    private void showGPTrule() {
        // Builds readable captions for the current GPT row's bill fields and attachment fields. It
        // then opens the rule editor with the full rule text from gptrule_backend, tagged with the
        // GPT callback id.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex(KEY_GPTRISKTIPENTRY);
        String riule = (String) model.getValue(KEY_GPTRULEEND,row);
        String billFieldStr;
        String billTypeStr = (String) model.getValue(KEY_BILLPOSITIONGING, row);
        // When no bill fields are set, a prompt text is shown in place of captions.
        if (StringUtils.isEmpty(billTypeStr)) {
            billFieldStr = ResManager.loadKDString("请配置【参与检查单据字段】", "IDIAIAttachmentFormPlugin_6", "data-idi-formplugin");
        } else {
            // 单据字段
            String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            Map<String, String> propToCaptionMap = achieveFieldCaption(sourceBillEntityType);

            // Example: "amount,entryentity.qty" becomes the two captions joined by commas; empty
            // pieces are skipped and the trailing comma is cut off.
            String[] billTypes = billTypeStr.split(",");
            StringBuilder sb = new StringBuilder();
            for (String billType : billTypes) {
                if(StringUtils.isEmpty(billType)){
                    continue;
                }
                sb.append(propToCaptionMap.get(billType)).append(",");
            }
            billFieldStr = sb.substring(0, sb.length() - 1);
        }


        String checkAttachmentFieldStr = (String) model.getValue(KEY_CHECKATTACHEMNTFIELD, row);
        String checkAttachmentFieldCaption;
        if (StringUtils.isEmpty(checkAttachmentFieldStr)) {
            // 需要配置【参与检查附件字段】
            checkAttachmentFieldCaption = ResManager.loadKDString("请配置【参与检查附件字段】", "IDIAIAttachmentFormPlugin_7", "data-idi-formplugin");
        } else {
            // 附件字段

            DynamicObjectCollection newTemplateCols = (DynamicObjectCollection) model.getValue(Key_FGPTASTEMPLATE);
            StandardBaseDataConfig[] templateDatas = null;
            if (CollectionUtils.isNotEmpty(newTemplateCols)) {
                templateDatas = new StandardBaseDataConfig[newTemplateCols.size()];
                int index = 0;
                for (DynamicObject newTemplateCol : newTemplateCols) {
                    templateDatas[index] = new StandardBaseDataConfig(newTemplateCol.get("fbasedataid_id"),
                            newTemplateCol.getString("fbasedataid.number"));
                    index++;
                }
            }
            AIParam fieldQueryParam = new AIParam();
            fieldQueryParam.setFgptasTemplates(templateDatas);
            CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
            // The service is chosen by the model's check method, and fields are queried with only
            // the selected templates set.
            IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
            List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
            Map<String, String> propToCaptionMap = new HashMap<>(10);
            if (fieldList != null) {
                Map<AITemplate, List<AttachmentField>> fieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(AttachmentField::getTemplate));
                for (List<AttachmentField> value : fieldClassifyMap.values()) {
                    if(CollectionUtils.isNotEmpty(value)){
                        for (AttachmentField attachmentField : value) {
                            if(attachmentField.isTable()){
                                continue;
                            }
                            // Keys use getFullNameAndTemplate, the same value stored in the
                            // attachment-field combo, so saved selections map back to their
                            // captions. Table fields are skipped, as they are in the combo.
                            propToCaptionMap.put(attachmentField.getFullNameAndTemplate(),attachmentField.getFullDisplayNameAndTemplate());
                        }
                    }
                }
            }

            String[] checkAttachmentFields = checkAttachmentFieldStr.split(",");
            StringBuilder sb = new StringBuilder();
            for (String checkAttachmentField : checkAttachmentFields) {
                if(StringUtils.isEmpty(checkAttachmentField)){
                    continue;
                }
                sb.append(propToCaptionMap.get(checkAttachmentField)).append(",");
            }
            checkAttachmentFieldCaption = sb.substring(0, sb.length() - 1);
        }

        IDIAIAttachmentRuleSetFormPlugin.openSetting(view, this, riule, billFieldStr, checkAttachmentFieldCaption, ActionId_SET_GPPTRULE);
    }

    /**
     * 构建参数
     *
     * @return 配置数据
     */
    private AIAttachmentConfig buildAIAttachmentConfig() {
        // Reads the header fields and then the grids into a new config object. Type-specific
        // parts, the templates and the existence wording, are set only for their check types.
        AIAttachmentConfig config = new AIAttachmentConfig();
        IDataModel model = this.getModel();
        CheckAttachmentTypeEnum checkAttachmentTypeEnum = CheckAttachmentTypeEnum.convertFromMatchType((String) model.getValue(Key_CHECKTYPE));
        config.setCheckType(checkAttachmentTypeEnum);
        config.setCheckMethod(CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD)));
        if (CheckAttachmentTypeEnum.CHECKFILENAME != checkAttachmentTypeEnum) {
            DynamicObjectCollection templateCols = (DynamicObjectCollection) model.getValue(Key_FGPTASTEMPLATE);
            if (CollectionUtils.isNotEmpty(templateCols)) {
                StandardBaseDataConfig[] templates = new StandardBaseDataConfig[templateCols.size()];
                int index = 0;
                for (DynamicObject rowObj : templateCols) {
                    DynamicObject templateObj = rowObj.getDynamicObject("fbasedataid");
                    // Unlike buildParam, this takes the key from the referenced object's own
                    // primary key.
                    templates[index++] = new StandardBaseDataConfig(templateObj.getPkValue(), templateObj.getString("number"));
                }
                config.setFgptasTemplate(templates);
            }
        }

        // The rule-base flag is cast directly from the model value.
        config.setEnableRuleBase((Boolean) model.getValue(Key_ENABLERULEBASE));

        // Empty existence wording gets a default text under the current language only.
        if (CheckAttachmentTypeEnum.CHECKEXISTS == checkAttachmentTypeEnum) {
            LocaleString mulExistWord = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULEXISTWORDS));
            LocaleString mulNotExistWord = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULNOTEXISTWORDS));
            // 不存在异常提示，默认“附件不存在”
            if (IDIStringUtils.localeIsEmpty(mulNotExistWord)) {
                if (mulNotExistWord == null) {
                    mulNotExistWord = new LocaleString();
                }
                mulNotExistWord.put(Lang.get().toString(), ResManager.loadKDString("附件不存在", "IDIAttachmentFormPlugin_6", "data-idi-formplugin"));
            }
            config.setMulNotExistWords(mulNotExistWord);
            // 存在异常提示，默认“附件存在”
            if (IDIStringUtils.localeIsEmpty(mulExistWord)) {
                if (mulExistWord == null) {
                    mulExistWord = new LocaleString();
                }
                mulExistWord.put(Lang.get().toString(), ResManager.loadKDString("附件存在", "IDIAttachmentFormPlugin_5", "data-idi-formplugin"));
            }
            config.setMulExistWords(mulExistWord);
        }

        // 规则
        config.setRuleList(getFormulaData());
        // 规则库分录
        config.setRuleRepoList(getRuleRepo());
        // AI智能审核风险提示分录
        config.setGptRiskTipList(getGptTip());
        // The prompt is saved with its own key and number plus its create-organization id and
        // number.
        DynamicObject gptRiskTipObj = (DynamicObject) model.getValue(KEY_GPTRISKTIP);
        if (gptRiskTipObj != null) {
            DynamicObject createOrgObj = gptRiskTipObj.getDynamicObject("createorg");
            CreateOrgBaseDataConfig createOrgBaseDataConfig = new CreateOrgBaseDataConfig(gptRiskTipObj.getPkValue(), gptRiskTipObj.getString("number"),
                    createOrgObj.getLong("id"), createOrgObj.getString("number"));
            config.setGptRiskTip(createOrgBaseDataConfig);
        }
        // 异常提示分录
        config.setExceptionTipList(getExceptionTips());
        // 悬停信息分录
        config.setFrontEndConfig(getFrontEndConfig());
        return config;
    }

    /**
     * 获取分录实体中获取AI智能审核风险提示相关信息
     *
     * @return AI智能审核风险提示信息
     */
    private List<GptRiskTip> getGptTip() {
        // Returns null rather than an empty list when the GPT grid has no rows. Rows lacking
        // either a description or a rule are dropped without notice.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(KEY_GPTRISKTIPENTRY);
        List<GptRiskTip> gprRiskTipList = null;
        if (rowCount > 0) {
            gprRiskTipList = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                GptRiskTip gptRiskTip = new GptRiskTip();
                LocaleString mulTips = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(KEY_GPTTIP, i));
                gptRiskTip.setGptTip(mulTips);
                // 检查单据字段
                String billPositionging = (String) model.getValue(KEY_BILLPOSITIONGING, i);
                // Comma-joined keys are split and empty pieces skipped, reversing the join in
                // setGPTTips.
                if (StringUtils.isNotEmpty(billPositionging)) {
                    String[] positiongings = billPositionging.split(",");
                    List<String> positiongingsList = new ArrayList<>(positiongings.length);
                    for (String positionging : positiongings) {
                        if(StringUtils.isEmpty(positionging)){
                            continue;
                        }
                        positiongingsList.add(positionging);
                    }
                    gptRiskTip.setBillPositionings(positiongingsList.toArray(new String[]{}));
                }

                // 检查附件字段
                String checkAttachmentFieldStr = (String) model.getValue(KEY_CHECKATTACHEMNTFIELD, i);
                if (StringUtils.isNotEmpty(checkAttachmentFieldStr)) {
                    String[] checkAttachmentFields = checkAttachmentFieldStr.split(",");
                    List<String> checkAttachmentFieldList = new ArrayList<>(checkAttachmentFields.length);
                    for (String checkAttachmentField : checkAttachmentFields) {
                        if(StringUtils.isEmpty(checkAttachmentField)){
                            continue;
                        }
                        checkAttachmentFieldList.add(checkAttachmentField);
                    }
                    gptRiskTip.setCheckAttachmentField(checkAttachmentFieldList.toArray(new String[]{}));
                }

                // AI智能审核提示规则Gpt-rule
                gptRiskTip.setGptRule((String) model.getValue(KEY_GPTRULEEND, i));

                gptRiskTip.setPercent((Integer) model.getValue(KEY_GPTPERCENT, i));

                // Rows without an id get a new Uuid16 string. Once saved, that id comes back
                // through setGPTTips and is kept.
                gptRiskTip.setId((String) model.getValue(KEY_GPTID, i));
                if(StringUtils.isEmpty(gptRiskTip.getId())){
                    gptRiskTip.setId(Uuid16.create().toString());
                }

                // 结果描述和规则均不为空时才保存
                if (!IDIStringUtils.localeIsEmpty(mulTips) && StringUtils.isNotEmpty(gptRiskTip.getGptRule())) {
                    gprRiskTipList.add(gptRiskTip);
                }
            }
        }
        return gprRiskTipList;
    }

    /**
     * 获取分录实体中获取规则库相关信息
     *
     * @return 规则库信息 可能为空
     */
    private List<RuleRepo> getRuleRepo() {
        // Returns an empty list when there are no rows. A row whose repository reference is gone
        // throws KDBizException, which stops the OK action.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(Key_RULEREPOENTRY);
        List<RuleRepo> ruleRepoList = new ArrayList<>(rowCount);
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                RuleRepo rr = new RuleRepo();
                LocaleString mulTips = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_RULEREPOTIP, i));
                rr.setRuleRepoTip(mulTips);
                DynamicObject ruleRepoObj = (DynamicObject) model.getValue(Key_RULEREPO, i);
                if (ruleRepoObj == null) {
                    throw new KDBizException(ResManager.loadKDString("规则库已被删除。", "IDIAIAttachmentFormPlugin_5", "data-idi-formplugin"));
                }
                rr.setRuleRepo(new StandardBaseDataConfig(ruleRepoObj.getPkValue(), ruleRepoObj.getString("number")));
                rr.setPercent((Integer) model.getValue(Key_RULEREPOPERCENT, i));
                ruleRepoList.add(rr);
            }
        }
        return ruleRepoList;
    }

    /**
     * 获取分录实体中获取检查规则
     *
     * @return 检查规则
     */
    private List<DecisionRule> getFormulaData() {
        // Every rule row is converted, including its JSON rule and its percent even in non-score
        // mode.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_RULE_LIST);
        List<DecisionRule> ruleList = new ArrayList<>();
        for (DynamicObject obj : entryEntity) {
            LocaleString mulName = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) obj.get(Key_MULTITLE));
            boolean isPass = obj.getBoolean(Key_ISPASS);
            String ruleJson = obj.getString(Key_RULE_JSON);
            int percent = obj.getInt(Key_PERCENT);
            String status = obj.getString(Key_STATUS);
            boolean showAllCheckTrue = obj.getBoolean(Key_SHOWALLCHECKTRUE);
            DecisionRule rule = new DecisionRule();
            rule.setMulName(mulName);
            rule.setRule(IDIJSONUtils.cast(ruleJson, IDICondition.class));
            rule.setDeductionGradePercent(percent);
            rule.setDecisionStatus(status);
            rule.setPass(isPass);
            rule.setShowAllCheckTrue(showAllCheckTrue);
            ruleList.add(rule);
        }
        return ruleList;
    }

    /**
     * 获取分录实体中获取异常提示
     *
     * @return 异常提示
     */
    private List<ExceptionTip> getExceptionTips() {
        // Sequence numbers follow row order; empty tip text falls back to the enum's description.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(Key_SETENTRY);
        List<ExceptionTip> exceptionTipList = new ArrayList<>(rowCount);
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                ExceptionTip exceptionTip = new ExceptionTip();
                exceptionTip.setSeq(i);
                ExceptionTipEnum exceptionTipEnum = ExceptionTipEnum.convertFromMatchType((String) model.getValue(Key_DEDUCTITEM, i));
                exceptionTip.setExceptionTipItem(exceptionTipEnum);
                LocaleString mulTips = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULERRORTIPS, i));
                if (IDIStringUtils.localeIsEmpty(mulTips)) {
                    mulTips = new LocaleString(exceptionTipEnum.convertDescription());
                }
                exceptionTip.setMulTipWords(mulTips);
                exceptionTip.setShowErrorTips((Boolean) model.getValue(KEY_ISSHOWERRORTIPS, i));
                exceptionTip.setPercent((Integer) model.getValue(Key_DEDUCTPERCENT, i));
                exceptionTipList.add(exceptionTip);
            }
        }
        return exceptionTipList;
    }

    /**
     * 组装前台配置信息
     *
     * @return 前台配置信息
     */
    private DecisionFrontEndConfig getFrontEndConfig() {
        // Always returns a config; hover contents are left unset when the grid is empty.
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();
        int rowCount = this.getModel().getEntryRowCount(Key_SHOW_LIST);
        if (rowCount > 0) {
            List<DecisionFrontEndConfigField> hoverContents = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                String fieldNumber = (String) this.getModel().getValue(Key_BILLTYPE, i);
                String propDisplayName = (String) this.getModel().getValue(Key_PROPDISPLAYNAME, i);
                String propName = (String) this.getModel().getValue(Key_PROPNAME, i);
                LocaleString mulDisplayName = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) this.getModel().getValue(Key_MULDISPLAYNAME, i));
                DecisionFrontEndConfigField configField = new DecisionFrontEndConfigField();
                configField.setBillType(fieldNumber);
                configField.setPropDisplayName(propDisplayName);
                configField.setPropName(propName);
                configField.setMulDisplayName(mulDisplayName);

                // Attachment rows stored as "templateId,fieldPath" are split so billType holds the
                // id. Example: "123,invoice.amount" saves billType "123" and propName
                // "invoice.amount"; source rows keep billtype "srcbill".
                if(propName!=null && !propName.isEmpty()){
                    int splitIndex = propName.indexOf(",");
                    if(splitIndex>-1){
                        configField.setBillType(propName.substring(0,splitIndex));
                        configField.setPropName(propName.substring(splitIndex + 1));
                    }
                }

                hoverContents.add(configField);
            }
            config.setHoverFieldContents(hoverContents);
        }
        return config;
    }

    /**
     * 保存按钮校验
     *
     * @return true-校验成功，保存数据。false-未通过校验
     */
    private boolean preVerity() {
        // Checks run in order and stop at the first failure with a notification; some steps delete
        // blank rows as they go.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        CheckAttachmentTypeEnum checkAttachmentTypeEnum = CheckAttachmentTypeEnum.convertFromMatchType(checkType);
        // Every type except file-name checks needs at least one template.
        if (checkAttachmentTypeEnum != CheckAttachmentTypeEnum.CHECKFILENAME) {
            DynamicObjectCollection fgptTemplate = (DynamicObjectCollection) model.getValue(Key_FGPTASTEMPLATE);
            if (CollectionUtils.isEmpty(fgptTemplate)) {
                view.showTipNotification(ResManager.loadKDString("请选择“附件模板”。", "IDIAIAttachmentFormPlugin_2", "data-idi-formplugin"));
                return false;
            }
        }
        boolean hasRule = false;
        if (CheckAttachmentTypeEnum.CHECKBILLCONTENT.getType().equals(checkType) || CheckAttachmentTypeEnum.CHECKFILENAME.getType().equals(checkType)) {
            int rowCount = model.getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                List<Integer> removeList = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    OrmLocaleValue modelValue = (OrmLocaleValue) model.getValue(Key_MULTITLE, rowIndex);
                    String rule = (String) model.getValue(Key_RULE, rowIndex);
                    // A row with neither title nor rule is blank and removed later; a row with
                    // only one of them fails with its 1-based row number. Example: rows blank,
                    // complete, blank delete rows 0 and 2 and set hasRule.
                    if (IDIStringUtils.ormLocaleIsEmpty(modelValue) && StringUtils.isEmpty(rule)) {
                        removeList.add(rowIndex);
                    } else {
                        if (IDIStringUtils.ormLocaleIsEmpty(modelValue)) {
                            String message = ResManager.loadKDString("检查规则第%d行“结果描述”不能为空。", "IDIDecisionFormPlugin_23", "data-idi-formplugin");
                            view.showTipNotification(String.format(message, rowIndex + 1));
                            return false;
                        }
                        if (StringUtils.isEmpty(rule)) {
                            String message = ResManager.loadKDString("检查规则第%d行“规则配置”不能为空。", "IDIDecisionFormPlugin_24", "data-idi-formplugin");
                            view.showTipNotification(String.format(message, rowIndex + 1));
                            return false;
                        }
                        hasRule = true;
                    }
                }
                // When every rule row is blank, the save is refused.
                if (removeList.size() == rowCount) {
                    view.showErrorNotification(ResManager.loadKDString("检查规则配置均不为空才能保存。", "IDIDecisionFormPlugin_25", "data-idi-formplugin"));
                    return false;
                }
                model.deleteEntryRows(Key_RULE_LIST, removeList.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        boolean hasGPTTip = false;
        // Only content checks validate exception tips and GPT rows. Each tip needs text, each GPT
        // row needs both description and rule or neither, and a complete row also needs a prompt.
        if (CheckAttachmentTypeEnum.CHECKBILLCONTENT == checkAttachmentTypeEnum) {
            // 检测异常提示是否填写
            int errorTipsCount = model.getEntryRowCount(Key_SETENTRY);
            if (errorTipsCount > 0) {
                for (int i = 0; i < errorTipsCount; i++) {
                    LocaleString mulErrorTips = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULERRORTIPS, i));
                    if (mulErrorTips == null || StringUtils.isEmpty(mulErrorTips.getLocaleValue())) {
                        view.showTipNotification(String.format(ResManager.loadKDString("请填写“特别情况提示”第%d行的提示语。", "IDIAttachmentFormPlugin_7", "data-idi-formplugin"), i + 1));
                        return false;
                    }
                }
            }

            // 检测GPT提示是否填写
            int gptRiskTipsCount = model.getEntryRowCount(KEY_GPTRISKTIPENTRY);
            if (gptRiskTipsCount > 0) {
                for (int i = 0; i < gptRiskTipsCount; i++) {

                    OrmLocaleValue gptTip = (OrmLocaleValue) model.getValue(KEY_GPTTIP, i);
                    String gptRule = (String) model.getValue(KEY_GPTRULEEND, i);

                    if (IDIStringUtils.ormLocaleIsEmpty(gptTip) && StringUtils.isNotEmpty(gptRule)) {
                        view.showTipNotification(String.format(ResManager.loadKDString("请填写“AI审核风险提示”第%d行的结果描述。", "IDIAIAttachmentFormPlugin_0", "data-idi-formplugin"), i + 1));
                        return false;
                    }

                    if (!IDIStringUtils.ormLocaleIsEmpty(gptTip) && StringUtils.isEmpty(gptRule)){
                        view.showTipNotification(String.format(ResManager.loadKDString("请填写“AI审核风险提示”第%d行的规则配置。", "IDIAIAttachmentFormPlugin_1", "data-idi-formplugin"), i + 1));
                        return false;
                    }

                    Object riskTip=getModel().getValue(KEY_GPTRISKTIP);
                    // hasGPTTip is overwritten for each row, so after the loop it reflects the
                    // last GPT row checked.
                    hasGPTTip =  !IDIStringUtils.ormLocaleIsEmpty(gptTip) && StringUtils.isNotEmpty(gptRule);
                    if(!IDIStringUtils.ormLocaleIsEmpty(gptTip) && StringUtils.isNotEmpty(gptRule)  && riskTip==null){
                        view.showTipNotification(String.format(ResManager.loadKDString("请填写提示词。", "IDIAIAttachmentFormPlugin_3", "data-idi-formplugin")));
                        return false;
                    }
                }
            }

        }
        DynamicObjectCollection collection = model.getEntryEntity(Key_SHOW_LIST);
        int size = collection.size();
        // More than five hover rows are refused before any cleanup.
        if (size > 5) {
            view.showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin"));
            return false;
        } else {

            // With GPT tips and no check rules, the hover grid is cleared entirely instead of
            // validated.
            if(!hasRule && hasGPTTip ){
                model.deleteEntryData(Key_SHOW_LIST);
            }else {
                List<String> hoverContents = new ArrayList<>(1);
                List<Integer> removeList = new ArrayList<>(1);
                for (int i = 0; i < size; i++) {
                    // 获取悬浮信息中的所有字段
                    DynamicObject dynamicObject = (DynamicObject) collection.get(i);
                    String billType = dynamicObject.getString("billtype");
                    String fieldNumber = dynamicObject.getString("propname");
                    // Rows with neither source nor field are deleted; rows with only one of them
                    // fail.
                    if (StringUtils.isEmpty(billType) && StringUtils.isEmpty(fieldNumber)) {
                        removeList.add(i);
                        continue;
                    }else if(StringUtils.isEmpty(billType) || StringUtils.isEmpty(fieldNumber)){
                        view.showTipNotification(ResManager.loadKDString("请将悬停展示字段录入完整。", "IDIDecisionFormPlugin_10", "data-idi-formplugin"));
                        return false;
                    }
                    // Duplicates are detected by "billtype_propname". Example: four rows, one
                    // blank and two identical, give three non-blank rows but only two distinct
                    // keys, so the save is refused. The blank row has already been deleted by
                    // then.
                    String key = billType + "_" + fieldNumber;
                    if(!hoverContents.contains(key)){
                        hoverContents.add(key);
                    }
                }
                // 删除空行
                int[] delArray = new int[removeList.size()];
                for (int i = 0; i < removeList.size(); i++) {
                    delArray[i] = removeList.get(i);
                }
                model.deleteEntryRows(Key_SHOW_LIST, delArray);

                if (size - removeList.size() != hoverContents.size()) {
                    view.showTipNotification(ResManager.loadKDString("悬停展示字段不能重复。", "IDIDecisionFormPlugin_1", "data-idi-formplugin"));
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 打开规则设置界面
     */
    private void showRuleForm() {
        // Opens the idi_condition_edit form modally with the current row's rule JSON, the source
        // entity and a serialized field tree; the result comes back under the "rule" action id.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String sourceBill = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        int row = model.getEntryCurrentRowIndex(Key_RULE_LIST);
        String conditionJson = (String) model.getValue(Key_RULE_JSON, row);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("idi_condition_edit");
        // 传递规则
        showParameter.getCustomParams().put(CustomParam_FORMULA, conditionJson);
        // 传递源单
        showParameter.getCustomParams().put(CustomParam_ENTITY_NUMBER, sourceBill);
        // 新建源单字段树节点
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据对象", "IDIDecisionFormPlugin_2", "data-idi-formplugin"), true);
        root.setIsOpened(true);
        Pair<Map<AITemplate, List<AttachmentField>>, Boolean> pair = createFieldTree(sourceBill, root);
        // A null pair means the missing-template tip was shown, so no form is opened.
        if (pair == null)
            return;
        Map<AITemplate, List<AttachmentField>> fieldClassifyMap = pair.getKey();
        boolean onlyAttachmentFileName = pair.getValue();
        if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
            // 原因：表格类型作为分组内容不可作为规则内容，需要将表格类型的附件字段剔除
            fieldClassifyMap.forEach((template, fieldList) -> {
                Iterator<AttachmentField> iterator = fieldList.iterator();
                while (iterator.hasNext()) {
                    AttachmentField field = iterator.next();
                    if (field.getParent() == null && field.isTable()) {
                        iterator.remove();
                    }
                }
            });
            // The template-field map is sent only when it has entries, together with the
            // onlyAttachmentField flag set to true.
            showParameter.getCustomParams().put(CustomParam_ATTACHMENTFIELD, JSON.toJSONString(fieldClassifyMap));
            showParameter.getCustomParams().put(CustomParam_ONLY_ATTACHMENTFIELD,Boolean.TRUE);
        }
        // Tells the editor whether only the file name can be checked, which is the case when no
        // check method is set.
        showParameter.getCustomParams().put(CustomParam_ONLY_ATTACHMENTFILENAME,onlyAttachmentFileName);
        String nodesJson = SerializationUtils.toJsonString(root);
        showParameter.getCustomParams().put(CustomParam_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, "rule"));
        showParameter.getCustomParams().put(CustomParam_SOURCEENTITYNUMBER, sourceBill);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 字段确定操作
     */
    private void showBillFieldForm() {
        // Opens the idi_fieldlist picker for the current hover row. Nothing happens without a
        // current row, and a row without a source shows a tip instead.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
        if (currentRowIndex > -1) {
            String billType = (String) model.getValue(Key_BILLTYPE, currentRowIndex);

            if (StringUtils.isEmpty(billType)) {
                view.showTipNotification(ResManager.loadKDString("请先填写“字段来源”。", "IDIDecisionFormPlugin_11", "data-idi-formplugin"));
                return;
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("idi_fieldlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);

            // Attachment rows get the fields allowed by attachmentFieldFilter as JSON, or an empty
            // string when the query returns none. With no method, the picker is limited to the
            // file name.
            if (!KEY_SOURCEBILL.equals(billType)) {
                AIParam fieldQueryParam = buildParam();
                if (fieldQueryParam == null)
                    return;
                fieldQueryParam.setEntityNumber(sourceBill);
                CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
                if(checkMethodEnum != null){
                    IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
                    List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
                    if (fieldList != null && !fieldList.isEmpty()) {
                        Map<Long, List<AttachmentField>> fieldClassifyMap = attachmentFieldFilter(fieldList, sourceBill);
                        fsp.getCustomParams().put(CustomParam_ATTACHMENTFIELD, JSON.toJSONString(fieldClassifyMap));
                    } else {
                        fsp.getCustomParams().put(CustomParam_ATTACHMENTFIELD, "");
                    }
                }else{
                    fsp.getCustomParams().put(CustomParam_ONLY_ATTACHMENTFILENAME,Boolean.TRUE);
                }
            }
            fsp.setCustomParam(CustomParam_ENTITY_NUMBER, sourceBill);
            // The current propname is passed so the picker can show the existing selection.
            fsp.setCustomParam(CustomParam_CURRENTSELECTFIELDS, model.getValue(Key_PROPNAME,currentRowIndex));
            String checkType = (String) model.getValue(Key_CHECKTYPE);
            // For content checks, the picker is also given the entries referenced by rules, from
            // billFieldFilter.
            if(CheckAttachmentTypeEnum.CHECKBILLCONTENT.getType().equals(checkType)){
                Set<String> fieldLimitSet = billFieldFilter(sourceBill);
                fsp.setCustomParam(CustomParam_LIMITFIELDS, fieldLimitSet);
            }
            // 设置回调，获取用户选择的源单字段
            fsp.setCloseCallBack(new CloseCallBack(this, ActionId_SET_BILLFIELD));
            view.showForm(fsp);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        // Each case casts the return data to the type its child form returns.
        switch (actionId) {
            case "rule":
                receiveCondition((String) result);
                break;
            case ActionId_SET_BILLFIELD:
                receiveBillField(result);
                break;
            case ActionId_SET_GPPTRULE:
                receiveGPTRule((String) result);
            default:
                break;
        }
    }

    /**
     * 回传AI智能审核提示规则
     *
     * @param ruleStr 规则
     */
    private void receiveGPTRule(String ruleStr) {
        // Ignores an empty result, so cancelling keeps the old rule. Example: a 300-character rule
        // is stored in full in the backend field and as its first 255 characters in the display
        // field.
        if (StringUtils.isNotEmpty(ruleStr)) {
            IDataModel model = this.getModel();
            int row = model.getEntryCurrentRowIndex(KEY_GPTRISKTIPENTRY);
            model.setValue(KEY_GPTRULEEND, ruleStr,row);
            model.setValue(KEY_GPTRULE,ruleStr.length()>255? ruleStr.substring(0, 255):ruleStr,row);
        }
    }

    /**
     * 回传规则
     *
     * @param ruleJson 规则
     */
    private void receiveCondition(String ruleJson) {
        // Stores the JSON and its description in the current rule row only when the JSON converts
        // to a condition.
        if (StringUtils.isNotEmpty(ruleJson)) {
            IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
            if(condition != null){
                IDataModel model = this.getModel();
                int row = model.getEntryCurrentRowIndex(Key_RULE_LIST);
                model.setValue(Key_RULE_JSON, ruleJson, row);
                model.setValue(Key_RULE, getExprDesc(condition), row);
            }
        }
    }

    /**
     * 回传字段显示
     *
     * @param result 结果影响范围的字段
     */
    private void receiveBillField(Object result) {
        // Expects a String[][] whose first row is {fieldKey, caption}. Only that first row is
        // used, and a null first row sets nothing.
        IDataModel model = this.getModel();
        if (result != null) {
            String[][] fields = (String[][]) result;
            int currentIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
            for (int i = 0; i < fields.length; i++) {
                String[] field = fields[i];
                if (field != null && i == 0) {
                    model.setValue(Key_PROPNAME, field[0], currentIndex);
                    // The "%s" resource format passes the caption through unchanged.
                    model.setValue(Key_PROPDISPLAYNAME, String.format(ResManager.loadKDString("%s", "IDIDecisionFormPlugin_12", "data-idi-formplugin"), field[1]), currentIndex);
                    break;
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the template field is filtered. Candidates are templates with status "C", enable
        // "1" and isextract true. A template with no applicable bills is allowed; otherwise it
        // must list the source bill among its linkbill ids.
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if (Key_FGPTASTEMPLATE.equals(fieldName)) {
            String sourceBill = (String) getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            DynamicObject[] templateObjs = BusinessDataServiceHelper.load("fgptas_attachtemplate", "id,linkbill", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"), new QFilter("isextract", "=", true)});
            List<Object> idList = new ArrayList<>(10);
            if (templateObjs != null && templateObjs.length > 0) {
                for (DynamicObject templateObj : templateObjs) {
                    DynamicObjectCollection linkbills = templateObj.getDynamicObjectCollection("linkbill");
                    // 模板没有适用单据时不做限制
                    if (CollectionUtils.isEmpty(linkbills)) {
                        idList.add(templateObj.get("id"));
                        continue;
                    }
                    for (DynamicObject linkbillRow : linkbills) {
                        // The bill id is compared with the source entity number string, so
                        // linkbill ids are expected to be entity numbers.
                        if (sourceBill.equals(linkbillRow.get("fbasedataid_id"))) {
                            idList.add(templateObj.get("id"));
                            break;
                        }
                    }
                }
            }
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", idList));
        }
    }


    /**
     * 更新参与检查的附件字段
     */
    private void updateCheckAttachmentField(StandardBaseDataConfig[] templateDatas,CheckMethodEnum checkMethodEnum) {

        // Does nothing without templates. The combo is replaced only when at least one non-table
        // field is found; otherwise the previous items remain.
        if (templateDatas != null && templateDatas.length > 0) {
            AIParam fieldQueryParam = new AIParam();
            fieldQueryParam.setFgptasTemplates(templateDatas);
            IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
            List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
            if (fieldList != null) {
                Map<AITemplate, List<AttachmentField>> fieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(AttachmentField::getTemplate));
                List<ComboItem> comboItems = new ArrayList<>(fieldList.size());
                for (List<AttachmentField> value : fieldClassifyMap.values()) {
                    if(CollectionUtils.isNotEmpty(value)){
                        for (AttachmentField attachmentField : value){
                            if(attachmentField.isTable()){
                                continue;
                            }
                            ComboItem ci = new ComboItem();
                            ci.setValue(attachmentField.getFullNameAndTemplate());
                            ci.setCaption(new LocaleString(attachmentField.getFullDisplayNameAndTemplate()));
                            comboItems.add(ci);
                        }
                    }
                }
                if(CollectionUtils.isNotEmpty(comboItems)){
                    ComboEdit comboEdit = this.getControl(KEY_CHECKATTACHEMNTFIELD);
                    comboEdit.setComboItems(comboItems);
                }

            }
        }
    }
}

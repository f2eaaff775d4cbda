/*
 * Drives a dialog that edits one attachment-check configuration and hands it back to the parent
 * form as JSON. afterCreateNewData parses the detailConfig custom parameter into an
 * AttachmentConfig and spreads it over header fields and three entries: the rule list, the
 * exception-tip entry and the hover-field list. On OK, preVerity validates and tidies those
 * entries, then buildAttachmentConfig reads the same fields back. The check type and check method
 * fields control what is visible and what gets cleared. The selected template goes through
 * buildParam to an IAttachmentService, whose template fields feed the rule-editor tree, the field
 * picker and the pruning of stale hover rows. Sub-forms open modally and report back through
 * closedCallBack, keyed by action id.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.attachment.AttachmentConfig;
import kd.data.idi.data.attachment.CheckAttachmentTypeEnum;
import kd.data.idi.data.attachment.CheckMethodEnum;
import kd.data.idi.data.attachment.ExceptionTip;
import kd.data.idi.data.attachment.ExceptionTipEnum;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.attachment.AIParam;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.attachment.AttachmentServiceFactory;
import kd.data.idi.engine.attachment.IAttachmentService;
import kd.data.idi.util.ExpressionTranslator;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.MulAccountHelper;

/**
 * 附件条件配置插件
 */
public class IDIAttachmentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(IDIAttachmentFormPlugin.class);

    /**
     * Field and control keys of this form. rulelist is the rule entry, with columns title, ispass,
     * rulejson, rule, percent, status and the two show-all flags. setentry is the exception-tip
     * entry, with columns deductitem, errortips, isshowerrortips and deductpercent. The remaining
     * keys are header fields and panels whose visibility depends on check type and method.
     */
    private static final String Key_STARTCCONDITION_FIELD = "startcondition";
    private static final String Key_STARTCCONDITION_JSON = "startcondition_json";
    private static final String Key_CHECKTYPE = "checktype";
    private static final String Key_CHECKMETHOD = "checkmethod";
    private static final String Key_TEMPLATEPANEL = "templatepanel";
    private static final String Key_VALIDTEMPLATE = "validtemplate";
    private static final String Key_CUSTOMTEMPLATE = "customtemplate";
    private static final String Key_RECOGNIZER = "recognizer";
    private static final String Key_LCTEMPLATE = "lctemplate";
    private static final String Key_WORDSCONFIG = "wordsconfig";
    private static final String Key_EXISTWORDS = "existwords";
    private static final String Key_NOTEXISTWORDS = "notexistwords";
    private static final String Key_RULEPANEL = "rulepanel";
    private static final String Key_RULE_LIST = "rulelist";
    private static final String Key_TITLE = "title";
    private static final String Key_ISPASS = "ispass";
    private static final String Key_RULE_JSON = "rulejson";
    private static final String Key_RULE = "rule";
    private static final String Key_PERCENT = "percent";
    private static final String Key_STATUS = "status";
    private static final String Key_SHOWALLCHECKTRUE = "showallchecktrue";
    private static final String KEY_TIPPANEL = "tippanel";
    private static final String Key_SETENTRY = "setentry";
    private static final String Key_DEDUCTITEM = "deductitem";
    private static final String Key_ERRORTIPS = "errortips";
    private static final String KEY_ISSHOWERRORTIPS = "isshowerrortips";
    private static final String Key_DEDUCTPERCENT = "deductpercent";

    /**
     * show_list is the hover-field entry. Each of its rows has billtype, propname, displayname and
     * propdisplayname. billtype is a combo whose item values are srcbill or attachmentField, as
     * built in updateBillTypeCombo.
     */
    private static final String Key_BAR_FRONTEND = "bar_frontend";
    private static final String Key_BTN_NEW = "btn_new";
    private static final String Key_SHOW_LIST = "show_list";
    private static final String KEY_SOURCEBILL = "srcbill";
    private static final String KEY_ATTACHMENTFIELD = "attachmentField";
    private static final String Key_BILLTYPE = "billtype";
    private static final String Key_PROPNAME = "propname";
    private static final String Key_DISPLAYNAME = "displayname";
    private static final String Key_PROPDISPLAYNAME = "propdisplayname";
    private static final String Key_BTN_OK = "btnok";

    /**
     * Custom parameter names. Some are read from this form's own show parameter; the others are
     * passed to the condition-editor and field-list sub-forms.
     */
    private static final String CustomParam_ENTITY_NUMBER = "entitynumber";
    private static final String CustomParam_ANALYSIS_MODE = "analysis_mode";
    private static final String CustomParam_CURRENTSELECTFIELDS = "currentSelectField";
    private static final String CustomParam_LIMITFIELDS = "limitfields";
    private static final String CustomParam_FORMULA = "formula";
    private static final String CustomParam_DETAIL_CONFIG = "detailConfig";
    private static final String CustomParam_TREENODES = "treenodes";
    private static final String CustomParam_SOURCEENTITYNUMBER = "sourceentitynumber";

    private static final String CustomParam_ATTACHMENTFIELD = "attachmentField";
    private static final String CustomParam_ONLY_ATTACHMENTFILENAME = "onlyAttachmentFileName";
    private static final String FormId_IDI_CONDITION_EDIT = "idi_condition_edit";

    /**
     * Action ids carried by CloseCallBack and switched on in closedCallBack. The rule editor uses
     * the rule key itself as its action id.
     */
    private static final String ActionId_SET_START_CONDITION = "setStartCondition";
    private static final String ActionId_SET_BILLFIELD = "setBillField";
    private static final String KEY_SHOWALLENTRYCHECKTRUE = "showallentrychecktrue";

    /**
     * Page-cache key for a one-shot flag that makes the next propertyChanged call return early. It
     * is stored as the string true and removed when used.
     */
    private static final String PAGECACHE_INTERRUPT = "interrupt";
    /**
     * Multilingual counterparts of the exist words, error tips, display name and rule title. They
     * hold LocaleString values and are read and written alongside the plain-text fields.
     */
    private static final String Key_MULEXISTWORDS = "mulexistwords";
    private static final String Key_MULNOTEXISTWORDS = "mulnotexistwords";
    private static final String Key_MULERRORTIPS = "mulerrortips";
    private static final String Key_MULDISPLAYNAME = "muldisplayname";
    private static final String Key_MULTITLE = "multitle";

    /**
     * Routes the OK, rule, start-condition and field-picker clicks to click, and the hover toolbar
     * to itemClick. Opening any of the four template or recognizer selectors goes through
     * beforeF7Select, which checks the vision licence and filters the list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_BTN_OK, Key_BTN_NEW, Key_RULE, Key_STARTCCONDITION_FIELD, Key_PROPDISPLAYNAME, Key_RECOGNIZER, Key_LCTEMPLATE);
        this.addItemClickListeners(Key_BAR_FRONTEND);
        IFormView view = this.getView();
        BasedataEdit validTemplate = view.getControl(Key_VALIDTEMPLATE);
        BasedataEdit customTemplate = view.getControl(Key_CUSTOMTEMPLATE);
        BasedataEdit recognizer = view.getControl(Key_RECOGNIZER);
        BasedataEdit lcTemplate = view.getControl(Key_LCTEMPLATE);
        validTemplate.addBeforeF7SelectListener(this);
        customTemplate.addBeforeF7SelectListener(this);
        recognizer.addBeforeF7SelectListener(this);
        lcTemplate.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads the form from the detailConfig JSON. Score mode decides whether the percent and
        // deduct-percent columns are shown.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter fsp = view.getFormShowParameter();
        String analysisMode = (String) fsp.getCustomParam(CustomParam_ANALYSIS_MODE);
        boolean scoreMode = AnalysisMode.SCORE.getType().equals(analysisMode);
        String detailConfig = (String) fsp.getCustomParam(CustomParam_DETAIL_CONFIG);
        // With no parsable config the else branch starts a blank bill-content check instead.
        AttachmentConfig attachmentConfig = IDIJSONUtils.cast(detailConfig, AttachmentConfig.class);
        if (attachmentConfig != null) {
            String sourceBill = (String) fsp.getCustomParam(CustomParam_ENTITY_NUMBER);
            // Called only for its effect on the start condition, since the return value is
            // discarded. It runs before setStartCondition reads getExprTran, and only the source
            // bill is given as context.
            ExpressionTranslator.tranFilterCondition(attachmentConfig.getStartCondition(), sourceBill, sourceBill, "", Boolean.FALSE, false, "");
            this.setStartCondition(attachmentConfig.getStartCondition());
            // Order matters here. This call may default checkmethod to PRESET through a plain
            // setValue, which can run the checkmethod branch of propertyChanged and clear the
            // template fields. The stored method and template are therefore written afterwards, by
            // setCheckTypeAndTemplate.
            this.setVisibleAndClearValueByCheckType(attachmentConfig.getCheckType(), true);
            this.setCheckTypeAndTemplate(attachmentConfig);
            if (StringUtils.isNotEmpty(attachmentConfig.getExistWords())) {
                model.setValue(Key_EXISTWORDS, attachmentConfig.getExistWords());
            }

            LocaleString mulExistWords = attachmentConfig.getMulExistWords();
            // Configs that carry only single-language words are wrapped as zh_CN LocaleStrings so
            // the multilingual field is not left empty.
            if (mulExistWords == null && StringUtils.isNotEmpty(attachmentConfig.getExistWords())) {
                mulExistWords = new LocaleString(Lang.zh_CN.toString(), attachmentConfig.getExistWords());
            }
            model.setValue(Key_MULEXISTWORDS, mulExistWords);

            if (StringUtils.isNotEmpty(attachmentConfig.getNotExistWords())) {
                model.setValue(Key_NOTEXISTWORDS, attachmentConfig.getNotExistWords());
            }

            LocaleString mulNotExistWords = attachmentConfig.getMulNotExistWords();
            if (mulNotExistWords == null && StringUtils.isNotEmpty(attachmentConfig.getNotExistWords())) {
                mulNotExistWords = new LocaleString(Lang.zh_CN.toString(), attachmentConfig.getNotExistWords());
            }
            model.setValue(Key_MULNOTEXISTWORDS, mulNotExistWords);
            // Rules are loaded after the method and template are in the model, because setRule
            // calls buildParam, which reads validtemplate_id and the other template id fields.
            this.setRule(attachmentConfig.getRuleList(), scoreMode);
            this.setErrorTipsPanel(attachmentConfig.getCheckType(), attachmentConfig.getExceptionTipList(), scoreMode);
            this.setFrontConfig(attachmentConfig);
        } else {
            // A new configuration starts as a bill-content check with no rules and the three
            // default exception tips.
            this.setVisibleAndClearValueByCheckType(CheckAttachmentTypeEnum.CHECKBILLCONTENT, false);
            this.setRule(null, scoreMode);
            this.setErrorTipsPanel(CheckAttachmentTypeEnum.CHECKBILLCONTENT, null, scoreMode);
        }
    }

    /**
     * OK saves only when preVerity passes: it serialises buildAttachmentConfig for the parent and
     * closes the view, and a failure leaves the dialog open with its tip. The other handled keys
     * open the start-condition editor, the rule editor or the field picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey) {
            case Key_BTN_OK:
                if (!this.preVerity()) {
                    return;
                }
                IFormView view = this.getView();
                view.returnDataToParent(IDIJSONUtils.toJsonString(this.buildAttachmentConfig()));
                view.close();
                break;
            case Key_STARTCCONDITION_FIELD:
                this.showStartConditionForm();
                break;
            case Key_RULE:
                this.showRuleForm();
                break;
            case Key_PROPDISPLAYNAME:
                this.showBillFieldForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (Key_BTN_NEW.equals(key)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            int count = model.getEntryRowCount(Key_SHOW_LIST);
            // Hover rows are capped at five here, and preVerity applies the same cap again at save
            // time.
            if (count >= 5) {
                view.showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin", new Object[0]));
                return;
            }
            model.createNewEntryRow(Key_SHOW_LIST);
        }
    }

    /**
     * Dispatches sub-form results by action id. The rule and start-condition editors return JSON
     * strings; the field list returns a two-dimensional string array. Each receiver checks for
     * empty or null data before writing anything.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case Key_RULE:
                this.receiveCondition((String) result);
                break;
            case ActionId_SET_START_CONDITION:
                this.receiveStartCondition((String) result);
                break;
            case ActionId_SET_BILLFIELD:
                this.receiveBillField(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // One-shot suppression set by changeShowAll. The flag is cleared here, so only the change
        // that changeShowAll caused is skipped.
        if (this.isInterruptPropertyChange()) {
            this.clearInterruptPropertyChange();
            return;
        }
        String property = e.getProperty().getName();
        // Only the first entry of the change set is read, and its new value drives every branch
        // below.
        Object newValue = e.getChangeSet()[0].getNewValue();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (property) {
            case Key_STARTCCONDITION_FIELD:
                // Emptying the displayed start condition also drops its JSON, so
                // buildAttachmentConfig does not return the old condition.
                if (StringUtils.isEmpty(String.valueOf(newValue))) {
                    model.setValue(Key_STARTCCONDITION_JSON, null);
                }
                break;
            case Key_CHECKTYPE:
                // Re-applies visibility for the new check type without writing checktype again.
                // The exception tips are then reset to that type's defaults, which discards any
                // edited tips.
                CheckAttachmentTypeEnum checkAttachmentTypeEnum = CheckAttachmentTypeEnum.convertFromMatchType(String.valueOf(newValue));
                this.setVisibleAndClearValueByCheckType(checkAttachmentTypeEnum, false);
                String analysisMode = (String) view.getFormShowParameter().getCustomParam(CustomParam_ANALYSIS_MODE);
                boolean scoreMode = AnalysisMode.SCORE.getType().equals(analysisMode);
                this.setErrorTipsPanel(checkAttachmentTypeEnum, null, scoreMode);
                break;
            case Key_CHECKMETHOD:
                // A new check method invalidates every rule and hover row, because they refer to
                // the old template's fields. The entry-level show-all column stays hidden until
                // setShowAllEntryCheckTrue finds entry fields again.
                model.deleteEntryData(Key_RULE_LIST);
                this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
                model.deleteEntryData(Key_SHOW_LIST);
                this.setTemplateWhenCheckMethodChanged();
                // Template is passed as null, so the attachment-field option is dropped from the
                // combo until a template is chosen. The exception is the file-name case, where the
                // method is empty and the option stays.
                updateBillTypeCombo(null, CheckMethodEnum.convertFromMatchType(String.valueOf(newValue)));
                break;
            case Key_RULE:
                // When the rule text is emptied, the row's JSON is cleared too. Hover rows that
                // point to template fields or source entries no longer used by any rule are then
                // pruned.
                if (StringUtils.isEmpty(String.valueOf(newValue))) {
                    int currentIndex = model.getEntryCurrentRowIndex(Key_RULE_LIST);
                    model.setValue(Key_RULE_JSON, "", currentIndex);
                }
                this.deleteEntryAndTableField();
                break;
            case Key_VALIDTEMPLATE:
            case Key_CUSTOMTEMPLATE:
            case Key_RECOGNIZER:
            case Key_LCTEMPLATE:
                // Switching template or recognizer also clears rules and hover rows. The combo
                // then offers attachment fields for the newly selected template.
                model.deleteEntryData(Key_RULE_LIST);
                this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
                model.deleteEntryData(Key_SHOW_LIST);
                updateBillTypeCombo(newValue, null);
                break;
            case Key_PROPDISPLAYNAME:
                // Clearing the displayed field name resets all field columns of the current hover
                // row together.
                if (StringUtils.isEmpty(String.valueOf(newValue))) {
                    int currentIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
                    model.setValue(Key_PROPNAME, null, currentIndex);
                    model.setValue(Key_DISPLAYNAME, null, currentIndex);
                    model.setValue(Key_MULDISPLAYNAME, null, currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME, null, currentIndex);
                }
                break;
            case Key_BILLTYPE:
                // In a file-name check, choosing the attachment source fills in the only
                // attachment field available, the file name. Any other choice clears the row's
                // field so a field from the previous source cannot remain.
                int currentIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
                CheckAttachmentTypeEnum checkAttachmentTypeEnum2 = CheckAttachmentTypeEnum.convertFromMatchType((String) model.getValue(Key_CHECKTYPE));
                if (CheckAttachmentTypeEnum.CHECKFILENAME == checkAttachmentTypeEnum2 && KEY_ATTACHMENTFIELD.equals(String.valueOf(newValue))) {
                    model.setValue(Key_PROPNAME, "filename", currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME, ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin", new Object[0]), currentIndex);
                } else {
                    model.setValue(Key_PROPNAME, null, currentIndex);
                    model.setValue(Key_DISPLAYNAME, null, currentIndex);
                    model.setValue(Key_MULDISPLAYNAME, null, currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME, null, currentIndex);
                }
                break;
            case Key_SHOWALLCHECKTRUE:
                // The two show-all columns exclude each other: ticking one clears the other on
                // every rule row.
                changeShowAll((Boolean) newValue, KEY_SHOWALLENTRYCHECKTRUE);
                break;
            case KEY_SHOWALLENTRYCHECKTRUE:
                changeShowAll((Boolean) newValue, Key_SHOWALLCHECKTRUE);
                break;
            default:
                break;
        }
    }

    private void deleteEntryAndTableField() {
        // Prunes hover rows that no longer fit the rules or the template. It returns without
        // changes if buildParam aborts because a template is missing, or if no check method is
        // set.
        AIParam fieldQueryParam = this.buildParam();
        if (fieldQueryParam == null) {
            return;
        }
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) this.getModel().getValue(Key_CHECKMETHOD));
        if (checkMethodEnum == null) {
            return;
        }
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        fieldQueryParam.setEntityNumber(sourceBill);
        IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
        // 重新查询结构
        List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
        // Template fields are narrowed to header fields plus the columns of the table the rules
        // use. The set of source-bill entries referenced by rule scripts is collected separately.
        Map<Long, List<AttachmentField>> fieldClassifyMap = this.attachmentFieldFilter(fieldList == null ? new ArrayList<AttachmentField>() : fieldList, sourceBill);
        Set<String> entrySet = this.billFieldFilter(sourceBill);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceBill);
        Map<String, EntityType> entityMap = mainType.getAllEntities();
        int rowCount = this.getModel().getEntryRowCount(Key_SHOW_LIST);
        List<String> deleteRowIndexList = new ArrayList<>(5);
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                String fieldNumber = (String) this.getModel().getValue(Key_BILLTYPE, i);
                String propName = (String) this.getModel().getValue(Key_PROPNAME, i);
                if (propName == null || propName.isEmpty()) {
                    continue;
                }
                // propname takes one of three forms: templateId,fullName as written by
                // setFrontConfig, a bare template field name, or a source-bill path. Example:
                // 123,amount gives template id 123 and field amount.
                int splitIndex = propName.indexOf(",");
                String templateIdStr = "";
                String fullPropName = "";
                String entryKey = "";
                if (splitIndex > -1) {
                    templateIdStr = propName.substring(0, splitIndex);
                    fullPropName = propName.substring(splitIndex + 1);
                } else if (!KEY_SOURCEBILL.equals(fieldNumber)) {
                    switch (fieldQueryParam.getCheckMethod()) {
                        case PRESET:
                            templateIdStr = String.valueOf(fieldQueryParam.getValidTemplateId());
                            break;
                        case CUSTOM:
                            templateIdStr = String.valueOf(fieldQueryParam.getCustomTemplateId());
                            break;
                        case LC:
                            templateIdStr = String.valueOf(fieldQueryParam.getLcTemplateId());
                            break;
                        default:
                            break;
                    }
                    fullPropName = propName;
                } else {
                    int index = propName.indexOf(".");
                    if (index > -1) {
                        entryKey = propName.substring(0, index);
                    }
                }
                // Rows whose prefix is the attachmentField key rather than a numeric template id
                // are skipped, so Long.valueOf only ever sees ids.
                if (StringUtils.isNotEmpty(templateIdStr) && !KEY_ATTACHMENTFIELD.equals(templateIdStr) && StringUtils.isNotEmpty(fullPropName)) {
                    List<AttachmentField> templateFieldList = fieldClassifyMap.get(Long.valueOf(templateIdStr));
                    String finalFullPropName = fullPropName;
                    // A row is kept only if its full name matches a field still kept for that
                    // template. A template missing from the map counts as a missing field.
                    Optional<AttachmentField> field = templateFieldList == null ? Optional.empty() : templateFieldList.stream().filter(fieldObj -> fieldObj.getFullName().equals(finalFullPropName)).findFirst();
                    // 模板内的字段被删除或者字段名称以及字段来源被修改，删除对应的分录行
                    if (!field.isPresent()) {
                        deleteRowIndexList.add(String.valueOf(i));
                    }
                }
                // 规则中已不再使用的源单分录，删除对应的分录行
                if (StringUtils.isNotEmpty(entryKey) && entityMap.containsKey(entryKey) && !entrySet.contains(entryKey)) {
                    // containsKey restricts pruning to real entries of the bill. A dotted path
                    // whose prefix is not an entry is left alone.
                    deleteRowIndexList.add(String.valueOf(i));
                }

            }
        }
        // Indices are collected in ascending row order as strings and converted back here. All
        // marked rows are removed in one deleteEntryRows call, using the indices as they were
        // before any deletion.
        if (!deleteRowIndexList.isEmpty()) {
            int[] deleteIndexs = new int[deleteRowIndexList.size()];
            for (int i = 0; i < deleteIndexs.length; i++) {
                deleteIndexs[i] = Integer.parseInt(deleteRowIndexList.get(i));
            }
            this.getModel().deleteEntryRows(Key_SHOW_LIST, deleteIndexs);
        }

    }


    private void clearInterruptPropertyChange() {
        // Removes the one-shot flag. Called at the start of the propertyChanged pass it
        // suppresses.
        this.getPageCache().remove(PAGECACHE_INTERRUPT);
    }

    private boolean isInterruptPropertyChange() {
        // A missing cache entry parses as false, so by default changes are handled.
        return Boolean.parseBoolean(this.getPageCache().get(PAGECACHE_INTERRUPT));
    }

    private void interruptPropertyChange() {
        // Makes the next propertyChanged call return without handling.
        this.getPageCache().put(PAGECACHE_INTERRUPT, "true");
    }

    private void changeShowAll(Boolean currentValue, String targetField) {
        // When a show-all box is ticked, writes false to targetField on every rule row. The
        // interrupt flag is set only for rows that were true, where the write actually changes the
        // value, so the propertyChanged raised for that write is skipped.
        if (currentValue) {
            int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    boolean targetValue = (Boolean) this.getModel().getValue(targetField, rowIndex);
                    if (targetValue) {
                        this.interruptPropertyChange();
                    }
                    this.getModel().setValue(targetField, false, rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // First asks the ai cvp OcrService for the vision licence. A null or false answer cancels
        // the selection and shows a tip; an exception is only logged, and the selection continues.
        try {
            Object result = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "checkCVPLicense");
            if (result == null || (result instanceof Boolean && !(Boolean) result)) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("如需使用预置模板，请先订阅AI服务云-视觉识别服务。", "IDIAttachmentFormPlugin_10", "data-idi-formplugin", new Object[0]));
                return;
            }
        } catch (Exception ex) {
            logger.error("check ai license error", ex);
        }

        // Then sets a caption and filter per selector.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilter = formShowParameter.getListFilterParameter();
        QFilter filter = null;
        switch (fieldKey) {
            case Key_VALIDTEMPLATE:
                formShowParameter.setCaption(ResManager.loadKDString("预置模板列表", "IDIAttachmentFormPlugin_8", "data-idi-formplugin", new Object[0]));
                // Preset templates are those with isvalid 1 or 2, custom templates those with
                // isvalid 0. Both also require status B and bindingdata 1.
                filter = new QFilter("isvalid", "in", Arrays.asList("1", "2")).and("status", "=", "B").and("bindingdata", "=", "1");
                break;
            case Key_CUSTOMTEMPLATE:
                formShowParameter.setCaption(ResManager.loadKDString("自定义模板列表", "IDIAttachmentFormPlugin_9", "data-idi-formplugin", new Object[0]));
                filter = new QFilter("isvalid", "=", "0").and("status", "=", "B").and("bindingdata", "=", "1");
                break;
            // The recognizer list opens with no caption change and no filter.
            case Key_RECOGNIZER:
                break;
            case Key_LCTEMPLATE:
                formShowParameter.setCaption(ResManager.loadKDString("令才科技模板列表", "IDIAttachmentFormPlugin_4", "data-idi-formplugin", new Object[0]));
                List<QFilter> qFilters = formShowParameter.getTreeFilterParameter().getQFilters();
                // The LC list is limited through the tree filter to a fixed pair of template ids,
                // not through the list filter.
                qFilters.add(new QFilter("id", "in", Arrays.asList(1736359277184102400L, 1736359278090195968L)));
                break;
            default:
                break;
        }
        // The list filter is replaced only when a case built one, so LC and recognizer keep their
        // defaults.
        if (filter != null) {
            listFilter.setFilter(filter);
        }
    }

    private void showRuleForm() {
        // Opens the condition editor for the current rule row, passing the row's existing JSON and
        // the source bill.
        IFormView view = getView();
        IDataModel model = getModel();
        String sourceBill = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        // 检查规则配置
        int row = model.getEntryCurrentRowIndex(Key_RULE_LIST);
        String conditionJson = (String) model.getValue(Key_RULE_JSON, row);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
        showParameter.getCustomParams().put(CustomParam_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustomParam_ENTITY_NUMBER, sourceBill);

        // The tree sent to the editor has this root. When a check method is set, it gets one child
        // per template holding that template's fields. It then gets the source bill's property
        // tree, with ids rewritten into script paths.
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据对象", "IDIDecisionFormPlugin_2", "data-idi-formplugin", new Object[0]), true);
        root.setIsOpened(true);
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
        if (checkMethodEnum != null) {
            IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
            // If a method is set but its template is missing, buildParam shows a tip and the
            // editor does not open.
            AIParam fieldQueryParam = buildParam();
            if (fieldQueryParam == null) {
                return;
            }
            fieldQueryParam.setEntityNumber(sourceBill);
            // 重新查询结构
            List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
            if (fieldList != null) {
                // Grouping by AITemplate depends on its equals and hashCode. The grouped map also
                // goes to the editor as JSON under attachmentField.
                Map<AITemplate, List<AttachmentField>> fieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(AttachmentField::getTemplate));
                //展示附件字段树节点
                addAttachField(fieldClassifyMap, root);
                showParameter.getCustomParams().put(CustomParam_ATTACHMENTFIELD, JSON.toJSONString(fieldClassifyMap));
            }
        } else {
            // 附件名称树节点
            showParameter.getCustomParams().put(CustomParam_ONLY_ATTACHMENTFILENAME, Boolean.TRUE);
        }

        if (StringUtils.isNotEmpty(sourceBill)) {
            //展示源单树节点
            MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            // The source bill subtree starts collapsed, while the overall root starts expanded.
            TreeNode sourceBillTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceBillEntityType, new PropTreeBuildOption());
            updateTreeNode(sourceBillTreeNode, sourceBillEntityType.getName());
            root.addChild(sourceBillTreeNode);
            sourceBillTreeNode.setIsOpened(false);
        }

        String nodesJson = SerializationUtils.toJsonString(root);
        showParameter.getCustomParams().put(CustomParam_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, Key_RULE));
        showParameter.getCustomParams().put(CustomParam_SOURCEENTITYNUMBER, sourceBill);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 构造入参
     */
    private AIParam buildParam() {
        // Returns null after a tip when the current method needs a template or recognizer that is
        // not chosen; callers treat null as abort. With no method it returns an empty AIParam with
        // no method set, which callers check for separately. Only the id matching the method is
        // filled: PRESET with template 42 gives validTemplateId 42 and checkMethod PRESET.
        AIParam fieldQueryParam = new AIParam();
        IDataModel model = this.getModel();
        // 验证模板设置
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
        if (checkMethodEnum == null) {
            return fieldQueryParam;
        }
        IFormView view = getView();
        switch (checkMethodEnum) {
            case PRESET:
                // The _id suffix reads the base data's primary key. A zero id counts as not
                // selected, the same as null.
                Long validTemplateId = (Long) model.getValue("validtemplate_id");
                if (validTemplateId == null || validTemplateId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请选择预置模板。", "IDIAttachmentFormPlugin_0", "data-idi-formplugin", new Object[0]));
                    return null;
                }
                fieldQueryParam.setValidTemplateId(validTemplateId);
                break;
            case CUSTOM:
                Long customTemplateId = (Long) model.getValue("customtemplate_id");
                if (customTemplateId == null || customTemplateId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请选择自定义模板。", "IDIAttachmentFormPlugin_1", "data-idi-formplugin", new Object[0]));
                    return null;
                }
                fieldQueryParam.setCustomTemplateId(customTemplateId);
                break;
            case LC:
                Long lcTemplateId = (Long) model.getValue("lctemplate_id");
                if (lcTemplateId == null || lcTemplateId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请选择令才科技模板。", "IDIAttachmentFormPlugin_3", "data-idi-formplugin", new Object[0]));
                    return null;
                }
                fieldQueryParam.setLcTemplateId(lcTemplateId);
                break;
            case RECOGNIZER:
                Long recognizeId = (Long) model.getValue("recognizer_id");
                if (recognizeId == null || recognizeId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请选择组合识别器。", "IDIAttachmentFormPlugin_2", "data-idi-formplugin", new Object[0]));
                    return null;
                }
                fieldQueryParam.setRecognizerId(recognizeId);
                break;
            default:
                break;
        }
        fieldQueryParam.setCheckMethod(checkMethodEnum);
        return fieldQueryParam;
    }

    /**
     * 添加附件字段节点
     */
    private void addAttachField(Map<AITemplate, List<AttachmentField>> fieldClassifyMap, TreeNode root) {
        // Adds one node per template under root. Its id is the template prefix minus the prefix's
        // last character, and each field node's id is the full prefix plus the field's full name.
        fieldClassifyMap.forEach((templateData, fields) -> {
            String templatePrefix = IDIStringUtils.templatePrefix(templateData.getId());
            TreeNode templateNode = new TreeNode(root.getId(), templatePrefix.substring(0, templatePrefix.length() - 1), templateData.getName());
            root.addChild(templateNode);
            Map<AttachmentField, TreeNode> tableNodeMap = new HashMap<>(fields.size());
            for (AttachmentField attachmentField : fields) {
                // Table fields are remembered in tableNodeMap so their columns can attach beneath
                // them. If a column arrives before its table, the parent node is created from the
                // column's side and registered, and the table later reuses that same node.
                TreeNode currentNode = tableNodeMap.get(attachmentField);
                if (currentNode == null) {
                    currentNode = new TreeNode(templateNode.getId(), templatePrefix + attachmentField.getFullName(), attachmentField.getFullDisplayName());
                    if (attachmentField.isTable()) {
                        tableNodeMap.put(attachmentField, currentNode);
                    }
                }

                // Fields with no parent hang directly on the template node; a table is attached
                // there when the table itself is processed.
                AttachmentField attachmentFieldParent = attachmentField.getParent();
                if (attachmentFieldParent != null) {
                    TreeNode parentNode = tableNodeMap.get(attachmentFieldParent);
                    if (parentNode == null) {
                        parentNode = new TreeNode(templateNode.getId(), templatePrefix + attachmentFieldParent.getFullName(), attachmentFieldParent.getFullDisplayName());
                        tableNodeMap.put(attachmentFieldParent, parentNode);
                    }
                    currentNode.setParentid(parentNode.getId());
                    parentNode.addChild(currentNode);
                } else {
                    templateNode.addChild(currentNode);
                }
            }
        });
    }


    /**
     * 更新树结构节点
     */
    private void updateTreeNode(TreeNode treeNode, String billNumber) {
        // Rewrites source-bill tree ids into the paths used in rule scripts. The root becomes
        // billNumber_billObj under root, and each direct child gets that id plus a dot in front,
        // for example bill_billObj.billhead. billFieldFilter looks for the same
        // billNumber_billObj. prefix in scripts.
        String newRootId = billNumber + "_billObj";
        treeNode.setId(newRootId);
        treeNode.setParentid("root");

        if (treeNode.getChildren() == null) {
            return;
        }
        // Deeper levels are rewritten by updateTreeNodeChild, which uses the bill's multi-basedata
        // entity numbers.
        Set<String> mulBaseDataEntitySet = ExecutorHelper.getMulBaseDataEntity(billNumber);
        for (TreeNode node : treeNode.getChildren()) {
            node.setParentid(treeNode.getId());
            node.setId(treeNode.getId() + "." + node.getId());
            if (node.getChildren() != null) {
                updateTreeNodeChild(node, mulBaseDataEntitySet);
            }
        }
    }

    /**
     * 更新子树节点
     */
    private void updateTreeNodeChild(TreeNode parentNode, Set<String> mulBaseDataEntitySet) {
        // Under a billhead node, billhead is replaced by the child's id, so header fields sit
        // directly under the bill: bill_billObj.billhead with child name becomes
        // bill_billObj.name.
        boolean isHeadField = parentNode.getId().endsWith("billhead");
        for (TreeNode node : parentNode.getChildren()) {
            node.setParentid(parentNode.getId());
            String newNodeId;
            if (isHeadField) {
                newNodeId = parentNode.getId().replace("billhead", node.getId());
            } else {
                // Elsewhere the child's last dotted segment is appended to the parent id: parent
                // bill_billObj.entry1 with child entry1.qty becomes bill_billObj.entry1.qty.
                if (node.getId().indexOf('.') > -1) {
                    newNodeId = parentNode.getId() + node.getId().substring(node.getId().lastIndexOf('.'));
                } else {
                    newNodeId = parentNode.getId() + "." + node.getId();
                }
            }
            // Any id containing a multi-basedata entity number m has every occurrence of m
            // replaced by m.fbasedataid, unless that suffix is already present. The rewritten id
            // then becomes the parent id for the next level.
            if (!mulBaseDataEntitySet.isEmpty()) {
                for (String mulEntityNumber : mulBaseDataEntitySet) {
                    if (newNodeId.contains(mulEntityNumber) && !newNodeId.contains(mulEntityNumber + ".fbasedataid")) {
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

    private void receiveCondition(String ruleJson) {
        // Stores the editor's JSON and its display text in the current rule row, then recomputes
        // whether any rule uses entry fields. If the cast yields null, nothing is written.
        if (StringUtils.isNotEmpty(ruleJson)) {
            IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
            if (condition != null) {
                IDataModel model = this.getModel();
                int row = model.getEntryCurrentRowIndex(Key_RULE_LIST);
                model.setValue(Key_RULE_JSON, ruleJson, row);
                model.setValue(Key_RULE, getExprDesc(condition), row);
                this.setShowAllEntryCheckTrue();
            }
        }
    }

    private void setShowAllEntryCheckTrue() {
        // Joins the scripts of all rule rows with || and asks ScriptUtils.getEntries which
        // source-bill entries the combined script uses. Example: rows with scripts a and b are
        // checked as a || b.
        int rowCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
        StringBuilder scriptBuild = new StringBuilder();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, rowIndex);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                scriptBuild.append(condition.getScript()).append(" || ");
            }
        }
        // When no row has a rule, the entry-level column is hidden and cleared on every row.
        if (scriptBuild.length() <= 0) {
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, Boolean.FALSE, rowIndex);
            }
            return;
        }
        // Drops the last three characters, so the script no longer ends with the || operator.
        String script = scriptBuild.substring(0, scriptBuild.length() - 3);
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        String[] billTypes = {sourceBill};
        Set<String> propSet = ScriptUtils.getEntries(EntityMetadataCache.getDataEntityType(sourceBill), script, billTypes);
        // If the rules use no entry, the entry-level column is hidden and cleared. Otherwise it is
        // shown, and the existing row values are kept.
        if (propSet.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, KEY_SHOWALLENTRYCHECKTRUE);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                this.getModel().setValue(KEY_SHOWALLENTRYCHECKTRUE, Boolean.FALSE, rowIndex);
            }

        } else {
            this.getView().setVisible(Boolean.TRUE, KEY_SHOWALLENTRYCHECKTRUE);
        }
    }

    private void receiveStartCondition(String startConditionJson) {
        // Writes the editor's result as the displayed start condition plus its JSON. An empty
        // result or a failed cast leaves both unchanged.
        if (StringUtils.isNotEmpty(startConditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
            if (condition != null) {
                String exprTran = getExprDesc(condition);
                IDataModel model = this.getModel();
                model.setValue(Key_STARTCCONDITION_FIELD, exprTran);
                model.setValue(Key_STARTCCONDITION_JSON, startConditionJson);
            }
        }
    }

    private void showStartConditionForm() {
        IFormView view = getView();
        String sourceBill = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
        // Opens only when the form was given a source bill. The current JSON is passed as the
        // formula to edit.
        if (StringUtils.isNotEmpty(sourceBill)) {
            String conditionJson = (String) this.getModel().getValue(Key_STARTCCONDITION_JSON);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FormId_IDI_CONDITION_EDIT);
            showParameter.getCustomParams().put(CustomParam_FORMULA, conditionJson);
            showParameter.getCustomParams().put(CustomParam_ENTITY_NUMBER, sourceBill);
            showParameter.setCloseCallBack(new CloseCallBack(this, ActionId_SET_START_CONDITION));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(showParameter);
        }
    }

    /**
     * 点击确定按钮时的前置校验
     *
     * @return true-通过验证；false-不通过
     */
    private boolean preVerity() {
        // Runs checks in this order: the selected method has its template; each exception tip has
        // multilingual text in a bill-content check; rule rows are complete; hover rows are
        // complete, at most five and not duplicated. Blank rule rows and blank hover rows are
        // deleted along the way, even when a later check then fails.
        IDataModel model = this.getModel();
        IFormView view = getView();
        // 验证模板设置
        CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
        if (checkMethodEnum != null) {
            switch (checkMethodEnum) {
                case PRESET:
                    Long validTemplateId = (Long) model.getValue("validtemplate_id");
                    if (validTemplateId == null || validTemplateId == 0L) {
                        view.showTipNotification(ResManager.loadKDString("请选择预置模板。", "IDIAttachmentFormPlugin_0", "data-idi-formplugin", new Object[0]));
                        return false;
                    }
                    break;
                case CUSTOM:
                    Long customTemplateId = (Long) model.getValue("customtemplate_id");
                    if (customTemplateId == null || customTemplateId == 0L) {
                        view.showTipNotification(ResManager.loadKDString("请选择自定义模板。", "IDIAttachmentFormPlugin_1", "data-idi-formplugin", new Object[0]));
                        return false;
                    }
                    break;
                case LC:
                    Long lcTemplateId = (Long) model.getValue("lctemplate_id");
                    if (lcTemplateId == null || lcTemplateId == 0L) {
                        view.showTipNotification(ResManager.loadKDString("请选择令才科技模板。", "IDIAttachmentFormPlugin_3", "data-idi-formplugin", new Object[0]));
                        return false;
                    }
                    break;

                case RECOGNIZER:
                    Long recognizeId = (Long) model.getValue("recognizer_id");
                    if (recognizeId == null || recognizeId == 0L) {
                        view.showTipNotification(ResManager.loadKDString("请选择组合识别器。", "IDIAttachmentFormPlugin_2", "data-idi-formplugin", new Object[0]));
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        // Tip text is required only for a bill-content check, and row numbers in the message are
        // 1-based.
        String checkType = (String) model.getValue(Key_CHECKTYPE);
        if (CheckAttachmentTypeEnum.CHECKBILLCONTENT.getType().equals(checkType)) {
            int errorTipsCount = model.getEntryRowCount(Key_SETENTRY);
            if (errorTipsCount > 0) {
                for (int i = 0; i < errorTipsCount; i++) {
                    LocaleString mulErrorTips = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULERRORTIPS, i));
                    if (mulErrorTips == null || StringUtils.isEmpty(mulErrorTips.getLocaleValue())) {
                        view.showTipNotification(String.format(ResManager.loadKDString("请填写“特别情况提示”第%d行的提示语。", "IDIAttachmentFormPlugin_7", "data-idi-formplugin", new Object[0]), i + 1));
                        return false;
                    }
                }
            }
        }

        // 验证检查规则
        if (CheckAttachmentTypeEnum.CHECKBILLCONTENT.getType().equals(checkType) || CheckAttachmentTypeEnum.CHECKFILENAME.getType().equals(checkType)) {
            // A rule row with both title and rule empty counts as unused and is deleted. A row
            // with only one of the two stops the save. If every row is blank the save is refused;
            // an empty list passes.
            int rowCount = model.getEntryRowCount(Key_RULE_LIST);
            if (rowCount > 0) {
                List<Integer> removeList = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    OrmLocaleValue modelValue = (OrmLocaleValue) model.getValue(Key_MULTITLE, rowIndex);
                    String rule = (String) model.getValue(Key_RULE, rowIndex);
                    if (IDIStringUtils.ormLocaleIsEmpty(modelValue) && StringUtils.isEmpty(rule)) {
                        removeList.add(rowIndex);
                    } else {
                        if (IDIStringUtils.ormLocaleIsEmpty(modelValue)) {
                            String message = ResManager.loadKDString("检查规则第%d行“结果描述”不能为空。", "IDIDecisionFormPlugin_23",
                                    "data-idi-formplugin", new Object[0]);
                            view.showTipNotification(String.format(message, rowIndex + 1));
                            return false;
                        }

                        if (StringUtils.isEmpty(rule)) {
                            String message = ResManager.loadKDString("检查规则第%d行“规则配置”不能为空。", "IDIDecisionFormPlugin_24",
                                    "data-idi-formplugin", new Object[0]);
                            view.showTipNotification(String.format(message, rowIndex + 1));
                            return false;
                        }
                    }
                }
                if (removeList.size() == rowCount) {
                    view.showErrorNotification(ResManager.loadKDString("检查规则配置均不为空才能保存。",
                            "IDIDecisionFormPlugin_25", "data-idi-formplugin", new Object[0]));
                    return false;
                }
                // Blank rule rows are removed only once all non-blank rows are known to be
                // complete.
                model.deleteEntryRows(Key_RULE_LIST, removeList.stream().mapToInt(Integer::intValue).toArray());
            }
        }


        // 验证悬停信息
        DynamicObjectCollection collection = model.getEntryEntity(Key_SHOW_LIST);
        int size = collection.size();
        // The same five-row cap as itemClick, checked against the entry's actual size.
        if (size > 5) {
            view.showTipNotification(ResManager.loadKDString("“悬停信息配置”分录行数应≤5行。", "IDIDecisionFormPlugin_0", "data-idi-formplugin", new Object[0]));
            return false;
        }
        List<String> hoverContents = new ArrayList<>(1);
        List<Integer> removeList = new ArrayList<>(1);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = collection.get(i);
            String billType = dynamicObject.getString(Key_BILLTYPE);
            String fieldNumber = dynamicObject.getString(Key_PROPNAME);
            // A hover row with neither source nor field is dropped; a row with only one of the two
            // stops the save.
            if (StringUtils.isEmpty(billType) && StringUtils.isEmpty(fieldNumber)) {
                removeList.add(i);
                continue;
            } else if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(fieldNumber)) {
                view.showTipNotification(ResManager.loadKDString("请将悬停展示字段录入完整。", "IDIDecisionFormPlugin_10", "data-idi-formplugin", new Object[0]));
                return false;
            }
            // Duplicates are detected by source plus field, for example srcbill_billno. With three
            // rows, one blank and two identical, 3 - 1 = 2 differs from one distinct key, so the
            // save stops.
            String key = billType + "_" + fieldNumber;
            if (!hoverContents.contains(key)) {
                hoverContents.add(key);
            }
        }
        int[] delArray = new int[removeList.size()];
        for (int i = 0; i < removeList.size(); i++) {
            delArray[i] = removeList.get(i);
        }
        model.deleteEntryRows(Key_SHOW_LIST, delArray);
        if (size - removeList.size() != hoverContents.size()) {
            view.showTipNotification(ResManager.loadKDString("悬停展示字段不能重复。", "IDIDecisionFormPlugin_1", "data-idi-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void setStartCondition(IDICondition startCondition) {
        // Writes the display text and JSON inside beginInit/endInit, then refreshes both controls
        // with updateView. A null condition leaves the fields as they are.
        if (startCondition != null) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            model.beginInit();
            model.setValue(Key_STARTCCONDITION_FIELD, startCondition.getExprTran());
            model.setValue(Key_STARTCCONDITION_JSON, IDIJSONUtils.toJsonString(startCondition));
            model.endInit();
            view.updateView(Key_STARTCCONDITION_FIELD);
            view.updateView(Key_STARTCCONDITION_JSON);
        }
    }

    private void setVisibleAndClearValueByCheckType(CheckAttachmentTypeEnum checkAttachmentTypeEnum, boolean needSetValue) {
        // Sets visibility and clears values the check type does not use. With needSetValue,
        // checktype is written inside an init bracket and refreshed; propertyChanged uses false,
        // because the user has already changed the value.
        IFormView view = getView();
        IDataModel model = getModel();
        if (needSetValue) {
            model.beginInit();
            model.setValue(Key_CHECKTYPE, checkAttachmentTypeEnum.getType());
            model.endInit();
            view.updateView(Key_CHECKTYPE);
        }

        EntryGrid ruleEntry = this.getControl(Key_RULE_LIST);
        // Existence check: method, template and word settings are shown, and rules are hidden and
        // emptied. The rule columns become optional, and an empty method defaults to PRESET.
        if (CheckAttachmentTypeEnum.CHECKEXISTS == checkAttachmentTypeEnum) {
            view.setVisible(Boolean.TRUE, Key_CHECKMETHOD, Key_VALIDTEMPLATE, Key_WORDSCONFIG);
            view.setVisible(Boolean.FALSE, Key_RULEPANEL, KEY_SHOWALLENTRYCHECKTRUE);
            model.deleteEntryData(Key_RULE_LIST);
            String checkMethod = (String) model.getValue(Key_CHECKMETHOD);
            if (checkMethod == null || checkMethod.isEmpty()) {
                model.setValue(Key_CHECKMETHOD, CheckMethodEnum.PRESET.getType());
            }
            ruleEntry.setMustInput(Key_MULTITLE, false);
            ruleEntry.setMustInput(Key_RULE, false);
        } else if (CheckAttachmentTypeEnum.CHECKBILLCONTENT == checkAttachmentTypeEnum) {
            view.setVisible(Boolean.TRUE, Key_CHECKMETHOD, Key_VALIDTEMPLATE, Key_RULEPANEL, KEY_TIPPANEL);
            view.setVisible(Boolean.FALSE, Key_WORDSCONFIG);
            model.setValue(Key_EXISTWORDS, null);
            model.setValue(Key_NOTEXISTWORDS, null);
            model.setValue(Key_MULEXISTWORDS, null);
            model.setValue(Key_MULNOTEXISTWORDS, null);
            String checkMethod = (String) model.getValue(Key_CHECKMETHOD);
            if (checkMethod == null || checkMethod.isEmpty()) {
                model.setValue(Key_CHECKMETHOD, CheckMethodEnum.PRESET.getType());
            }
            ruleEntry.setMustInput(Key_MULTITLE, true);
            ruleEntry.setMustInput(Key_RULE, true);
        } else if (CheckAttachmentTypeEnum.CHECKFILENAME == checkAttachmentTypeEnum) {
            view.setVisible(Boolean.TRUE, Key_RULEPANEL, KEY_TIPPANEL);
            view.setVisible(Boolean.FALSE, Key_CHECKMETHOD, Key_VALIDTEMPLATE, Key_CUSTOMTEMPLATE, Key_RECOGNIZER, Key_LCTEMPLATE, Key_WORDSCONFIG);
            model.setValue(Key_CHECKMETHOD, null);
            model.setValue(Key_VALIDTEMPLATE, null);
            model.setValue(Key_CUSTOMTEMPLATE, null);
            model.setValue(Key_RECOGNIZER, null);
            model.setValue(Key_LCTEMPLATE, null);
            model.setValue(Key_EXISTWORDS, null);
            model.setValue(Key_NOTEXISTWORDS, null);
            model.setValue(Key_MULEXISTWORDS, null);
            model.setValue(Key_MULNOTEXISTWORDS, null);
            model.deleteEntryData(Key_RULE_LIST);
            model.deleteEntryData(Key_SHOW_LIST);
            ruleEntry.setMustInput(Key_MULTITLE, true);
            ruleEntry.setMustInput(Key_RULE, true);
        }
    }

    /**
     * @param ruleList  检查规则
     * @param scoreMode 分析模式是否为评分模式
     */
    private void setRule(List<DecisionRule> ruleList, boolean scoreMode) {
        // Loads saved rules into the rule list. The percent column is visible only in score mode.
        // With null or empty rules only that visibility changes. If buildParam aborts, the rows
        // are not filled.
        IFormView view = this.getView();
        view.setVisible(scoreMode, Key_PERCENT);
        if (ruleList != null && !ruleList.isEmpty()) {
            IDataModel model = this.getModel();
            String sourceBill = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            //展示源单树节点、附件字段树节点
            TreeNode root = new TreeNode("", "root", ResManager.loadKDString("单据对象", "IDIDecisionFormPlugin_2", "data-idi-formplugin", new Object[0]), true);
            root.setIsOpened(true);
            // Builds the same tree as showRuleForm. With the grouped template fields and the
            // file-name-only flag, it is passed to tranFilterCondition for each rule before that
            // rule's display text is read.
            CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
            boolean onlyAttachmentFileName=false;
            Map<AITemplate, List<AttachmentField>> fieldClassifyMap=null;
            if (checkMethodEnum != null) {
                IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
                AIParam fieldQueryParam = buildParam();
                if (fieldQueryParam == null) {
                    return;
                }
                fieldQueryParam.setEntityNumber(sourceBill);
                // 重新查询结构
                List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
                if (fieldList != null) {
                    fieldClassifyMap = fieldList.stream().collect(Collectors.groupingBy(AttachmentField::getTemplate));
                    //展示附件字段树节点
                    addAttachField(fieldClassifyMap, root);
                }
            } else {
                onlyAttachmentFileName=Boolean.TRUE;
            }

            if (StringUtils.isNotEmpty(sourceBill)) {
                //展示源单树节点
                MainEntityType sourceBillEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
                TreeNode sourceBillTreeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceBillEntityType, new PropTreeBuildOption());
                updateTreeNode(sourceBillTreeNode, sourceBillEntityType.getName());
                root.addChild(sourceBillTreeNode);
                sourceBillTreeNode.setIsOpened(false);
            }

            // Existing rows are cleared, and new ones are created and filled inside one init
            // bracket. The grid is then refreshed, and entry-level show-all visibility is
            // recomputed from the loaded scripts.
            model.beginInit();
            model.deleteEntryData(Key_RULE_LIST);
            model.batchCreateNewEntryRow(Key_RULE_LIST, ruleList.size());
            for (int row = 0; row < ruleList.size(); row++) {
                DecisionRule rule = ruleList.get(row);
                model.setValue(Key_TITLE, rule.getName(), row);
                LocaleString mulName = rule.getMulName();
                // A rule without a multilingual name gets its plain name as a zh_CN LocaleString.
                if (mulName == null) {
                    mulName = new LocaleString(Lang.zh_CN.toString(), rule.getName());
                }
                model.setValue(Key_MULTITLE, mulName, row);
                model.setValue(Key_ISPASS, rule.isPass(), row);
                if (scoreMode) {
                    // Percent is written only in score mode, matching the column's visibility.
                    model.setValue(Key_PERCENT, rule.getDeductionGradePercent(), row);
                }
                model.setValue(Key_STATUS, rule.getDecisionStatus(), row);
                IDICondition realRule = rule.getRule();
                ExpressionTranslator.tranFilterCondition(realRule, sourceBill, sourceBill, fieldClassifyMap, onlyAttachmentFileName, false, root);
                model.setValue(Key_RULE, getExprDesc(realRule), row);
                // A rule with no condition stores an empty JSON string. billFieldFilter,
                // getTemplateTable and setShowAllEntryCheckTrue skip such rows.
                model.setValue(Key_RULE_JSON, rule.getRule() == null ? "" : IDIJSONUtils.toJsonString(rule.getRule()), row);
                model.setValue(Key_SHOWALLCHECKTRUE, rule.isShowAllCheckTrue(), row);
                model.setValue(KEY_SHOWALLENTRYCHECKTRUE, rule.isShowAllEntryCheckTrue(), row);
            }
            model.endInit();
            view.updateView(Key_RULE_LIST);
            this.setShowAllEntryCheckTrue();
        }
    }

    /**
     * 设置异常提示信息
     */
    private void setErrorTipsPanel(CheckAttachmentTypeEnum checkAttachmentTypeEnum, List<ExceptionTip> tipList,
                                   boolean scoreMode) {

        // Rebuilds the exception-tip entry from saved tips or from defaults. The deduct-percent
        // column is shown only in score mode.
        IFormView view = this.getView();
        view.setVisible(scoreMode, Key_DEDUCTPERCENT);
        IDataModel model = this.getModel();
        model.deleteEntryData(Key_SETENTRY);
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
        // Values are gathered in a TableValueSetter. Each addRow array must follow the addField
        // order: item type, plain tip, multilingual tip, show flag, percent.
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField(Key_DEDUCTITEM);
        tvs.addField(Key_ERRORTIPS);
        tvs.addField(Key_MULERRORTIPS);
        tvs.addField(KEY_ISSHOWERRORTIPS);
        tvs.addField(Key_DEDUCTPERCENT);
        if (tipList != null && !tipList.isEmpty()) {
            for (ExceptionTip tip : tipList) {
                LocaleString mulTipWords = tip.getMulTipWords();
                // Saved tips keep their order. A missing multilingual text is built from the plain
                // tip under zh_CN, and outside score mode the percent is written as 0.
                if (mulTipWords == null) {
                    mulTipWords = new LocaleString(Lang.zh_CN.toString(), tip.getTipWords());
                }
                tvs.addRow(new Object[]{
                        tip.getExceptionTipItem().getType(),
                        tip.getTipWords(),
                        mulTipWords,
                        tip.getShowErrorTips(),
                        scoreMode ? tip.getPercent() : 0
                });
            }
        } else {
            // Default rows. An existence check gets only the unmatched-start-condition tip, shown.
            // Other types get three rows: no attachment (hidden), unmatched start condition
            // (shown) and unmatched rule (shown).
            if (CheckAttachmentTypeEnum.CHECKEXISTS != checkAttachmentTypeEnum) {
                tvs.addRow(new Object[]{
                        ExceptionTipEnum.NOEXISTS.getType(),
                        null,
                        new LocaleString(Lang.zh_CN.toString(), ExceptionTipEnum.NOEXISTS.convertDescription()),
                        false,
                        0
                });
            }
            tvs.addRow(new Object[]{
                    ExceptionTipEnum.NO_MATCH_START.getType(),
                    null,
                    new LocaleString(Lang.zh_CN.toString(), ExceptionTipEnum.NO_MATCH_START.convertDescription()),
                    true,
                    0
            });
            if (CheckAttachmentTypeEnum.CHECKEXISTS != checkAttachmentTypeEnum) {
                tvs.addRow(new Object[]{
                        ExceptionTipEnum.NO_MATCH_RULE.getType(),
                        null,
                        new LocaleString(Lang.zh_CN.toString(), ExceptionTipEnum.NO_MATCH_RULE.convertDescription()),
                        true,
                        0
                });
            }
        }
        // All rows are created in one batch inside an init bracket, then the entry is refreshed.
        abstractModel.beginInit();
        abstractModel.batchCreateNewEntryRow(Key_SETENTRY, tvs);
        abstractModel.endInit();
        view.updateView(Key_SETENTRY);
    }

    /**
     * 获取检查配置
     */
    private List<DecisionRule> getFormulaData() {
        // Reads every rule row back into a DecisionRule, parsing rulejson into an IDICondition.
        // Percent is copied whatever the analysis mode.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_RULE_LIST);
        List<DecisionRule> ruleList = new ArrayList<>();
        for (DynamicObject obj : entryEntity) {
            String name = obj.getString(Key_TITLE);
            LocaleString mulName = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) obj.get(Key_MULTITLE));
            boolean isPass = obj.getBoolean(Key_ISPASS);
            String ruleJson = obj.getString(Key_RULE_JSON);
            int percent = obj.getInt(Key_PERCENT);
            String status = obj.getString(Key_STATUS);
            boolean showAllCheckTrue = obj.getBoolean(Key_SHOWALLCHECKTRUE);
            boolean showAllEntryCheckTrue = obj.getBoolean(KEY_SHOWALLENTRYCHECKTRUE);
            DecisionRule rule = new DecisionRule();
            rule.setName(name);
            rule.setMulName(mulName);
            rule.setRule(IDIJSONUtils.cast(ruleJson, IDICondition.class));
            rule.setDeductionGradePercent(percent);
            rule.setDecisionStatus(status);
            rule.setPass(isPass);
            rule.setShowAllCheckTrue(showAllCheckTrue);
            rule.setShowAllEntryCheckTrue(showAllEntryCheckTrue);
            ruleList.add(rule);
        }
        return ruleList;
    }

    private DecisionFrontEndConfig getFrontEndConfig() {
        // Turns hover rows into DecisionFrontEndConfigField items. Blank rows are included too,
        // though on the OK path preVerity has already deleted them.
        DecisionFrontEndConfig config = new DecisionFrontEndConfig();
        int rowCount = this.getModel().getEntryRowCount(Key_SHOW_LIST);
        if (rowCount > 0) {
            List<DecisionFrontEndConfigField> hoverContents = new ArrayList<>(rowCount);
            for (int i = 0; i < rowCount; i++) {
                String fieldNumber = (String) this.getModel().getValue(Key_BILLTYPE, i);
                String propDisplayName = (String) this.getModel().getValue(Key_PROPDISPLAYNAME, i);
                String propName = (String) this.getModel().getValue(Key_PROPNAME, i);
                String displayName = (String) this.getModel().getValue(Key_DISPLAYNAME, i);
                LocaleString mulDisplayName = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) this.getModel().getValue(Key_MULDISPLAYNAME, i));

                DecisionFrontEndConfigField configField = new DecisionFrontEndConfigField();
                configField.setBillType(fieldNumber);
                configField.setDisplayName(displayName);
                configField.setPropDisplayName(propDisplayName);
                configField.setPropName(propName);
                configField.setMulDisplayName(mulDisplayName);
                // A propname of the form templateId,field is split, the reverse of setFrontConfig:
                // 123,amount gives billType 123 and propName amount. Other rows keep the combo
                // value, srcbill or attachmentField, as billType.
                if (propName != null && !propName.isEmpty()) {
                    int splitIndex = propName.indexOf(",");
                    if (splitIndex > -1) {
                        configField.setBillType(propName.substring(0, splitIndex));
                        configField.setPropName(propName.substring(splitIndex + 1));
                    }
                }
                hoverContents.add(configField);
            }
            config.setHoverFieldContents(hoverContents);
        }
        return config;
    }

    private String getExprDesc(IDICondition condition) {
        // Chooses the text shown for a condition. A non-empty hand-written description comes
        // first, then exprTran, then the raw expression; null gives an empty string.
        if (condition == null) {
            return "";
        }
        String handDesc = condition.getDescription() != null ? condition.getDescription().toString() : "";
        if (StringUtils.isNotEmpty(handDesc)) {
            return handDesc;
        }
        return StringUtils.isNotEmpty(condition.getExprTran()) ? condition.getExprTran() : condition.getExpression();
    }

    private void showBillFieldForm() {
        // Opens the field list for the current hover row. Nothing happens when no row is current,
        // and a field source must be chosen first.
        IFormView view = getView();
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
        if (currentRowIndex > -1) {
            String billType = (String) model.getValue(Key_BILLTYPE, currentRowIndex);
            if (StringUtils.isEmpty(billType)) {
                view.showTipNotification(ResManager.loadKDString("请先填写“字段来源”。", "IDIDecisionFormPlugin_11", "data-idi-formplugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("idi_fieldlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            String sourceBill = (String) view.getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
            // For attachment sources it sends the filtered template fields, an empty string when
            // the template has none, or the file-name-only flag when no method is set. Source-bill
            // rows send none of these. If buildParam aborts, nothing opens.
            if (!KEY_SOURCEBILL.equals(billType)) {
                AIParam fieldQueryParam = buildParam();
                if (fieldQueryParam == null) {
                    return;
                }
                fieldQueryParam.setEntityNumber(sourceBill);
                CheckMethodEnum checkMethodEnum = CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
                if (checkMethodEnum != null) {
                    IAttachmentService attachmentService = AttachmentServiceFactory.getServiceInstance(checkMethodEnum);
                    List<AttachmentField> fieldList = attachmentService.queryTemplateField(fieldQueryParam);
                    if (fieldList != null && !fieldList.isEmpty()) {
                        Map<Long, List<AttachmentField>> fieldClassifyMap = attachmentFieldFilter(fieldList, sourceBill);
                        fsp.getCustomParams().put(CustomParam_ATTACHMENTFIELD, JSON.toJSONString(fieldClassifyMap));
                    } else {
                        fsp.getCustomParams().put(CustomParam_ATTACHMENTFIELD, "");
                    }
                } else {
                    fsp.getCustomParams().put(CustomParam_ONLY_ATTACHMENTFILENAME, Boolean.TRUE);
                }
            }
            fsp.setCustomParam(CustomParam_ENTITY_NUMBER, sourceBill);
            // The row's current propname is passed as the preselection. In a bill-content check,
            // the choice is further limited to the source entries the rules already use.
            fsp.setCustomParam(CustomParam_CURRENTSELECTFIELDS, model.getValue(Key_PROPNAME, currentRowIndex));
            String checkType = (String) model.getValue(Key_CHECKTYPE);
            if (CheckAttachmentTypeEnum.CHECKBILLCONTENT.getType().equals(checkType)) {
                Set<String> fieldLimitSet = this.billFieldFilter(sourceBill);
                fsp.setCustomParam(CustomParam_LIMITFIELDS, fieldLimitSet);
            }
            fsp.setCloseCallBack(new CloseCallBack(this, ActionId_SET_BILLFIELD));
            view.showForm(fsp);
        }
    }

    /**
     * 过滤单据条件表达式提取的字段范围
     *
     * @param sourceBill 单据编码
     */
    private Set<String> billFieldFilter(String sourceBill) {
        //配置单据字段时被表达式使用的字段过滤
        int ruleCount = this.getModel().getEntryRowCount(Key_RULE_LIST);
        // Collects the source-bill entries referenced by rule scripts. Each variable starting with
        // sourceBill_billObj. has that prefix removed and is matched against every entity key
        // except the bill itself, by substring containment. Example: bill b, variable
        // b_billObj.entry1.qty leaves entry1.qty, which contains entry1, so entry1 is added.
        String mainVarName = sourceBill + "_billObj.";
        Set<String> fieldLimitSet = new HashSet<>();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceBill);
        Map<String, EntityType> entityMap = mainType.getAllEntities();
        for (int i = 0; i < ruleCount; i++) {
            String ruleJson = (String) this.getModel().getValue(Key_RULE_JSON, i);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                String script = condition.getScript();
                Set<String> vars = ScriptFormIdHandler.extractVariables(script, sourceBill);
                for (String field : vars) {
                    if (field.startsWith(mainVarName)) {
                        String fullField = field.substring(mainVarName.length());
                        for (String entryKey : entityMap.keySet()) {
                            if (entryKey.equals(sourceBill)) {
                                continue;
                            }
                            if (fullField.contains(entryKey)) {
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
     * Groups fields by template id and drops fields that have no template. Each group is then
     * pruned in place using the table the rules use for that template.
     */
    private Map<Long, List<AttachmentField>> attachmentFieldFilter(List<AttachmentField> fieldList, String sourceBill) {
        //按模板分组，只保留表头字段以及规则中已使用的表格下的字段
        Map<Long, List<AttachmentField>> fieldClassifyMap = new HashMap<>(1);
        for (AttachmentField attachmentField : fieldList) {
            AITemplate template = attachmentField.getTemplate();
            if (template != null) {
                Long templateId = template.getId();
                List<AttachmentField> attachmentFields = fieldClassifyMap.computeIfAbsent(templateId, k -> new ArrayList<>(1));
                attachmentFields.add(attachmentField);
            }
        }
        List<Long> templateIdList = new ArrayList<>(fieldClassifyMap.keySet());
        Map<Long, String> templateTableMap = getTemplateTable(templateIdList, sourceBill);
        for (Map.Entry<Long, List<AttachmentField>> entry : fieldClassifyMap.entrySet()) {
            Long templateId = entry.getKey();
            List<AttachmentField> attachmentFieldList = entry.getValue();
            ListIterator<AttachmentField> attachmentFieldListIterator = attachmentFieldList.listIterator();
            while (attachmentFieldListIterator.hasNext()) {
                AttachmentField attachmentField = attachmentFieldListIterator.next();
                // Header fields, meaning no parent and not a table, are always kept. When a table
                // is known for the template, columns whose parent name equals it are kept too.
                // Tables themselves and columns of other tables are removed: with table t1 known,
                // t1's columns stay and t2's go.
                if (attachmentField == null) {
                    attachmentFieldListIterator.remove();
                    continue;
                }
                boolean reserve = false;
                String tableKey = templateTableMap.get(templateId);
                if (StringUtils.isNotEmpty(tableKey)) {
                    if (attachmentField.getParent() == null&&!attachmentField.isTable()) {
                       reserve = true;
                    } else {
                        reserve = attachmentField.getParent() != null && tableKey.equals(attachmentField.getParent().getName());
                    }
                } else {
                    if (attachmentField.getParent() == null&&!attachmentField.isTable()) {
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
     * Finds, per template, the table that rule scripts use. A variable qualifies when it starts
     * with the template's prefix and splits into more than two dotted parts; its second part is
     * taken as the table name.
     */
    private Map<Long, String> getTemplateTable(List<Long> templateIdList, String sourceBill) {
        IDataModel model = this.getModel();
        int ruleCount = model.getEntryRowCount(Key_RULE_LIST);
        Map<Long, String> map = new HashMap<>();
        for (int i = 0; i < ruleCount; i++) {
            String ruleJson = (String) model.getValue(Key_RULE_JSON, i);
            if (StringUtils.isNotEmpty(ruleJson)) {
                IDICondition condition = IDIJSONUtils.cast(ruleJson, IDICondition.class);
                String script = condition.getScript();
                Set<String> vars = ScriptFormIdHandler.extractVariables(script, sourceBill);
                for (Long templateId : templateIdList) {
                    String prefix = IDIStringUtils.templatePrefix(templateId);
                    for (String var : vars) {
                        String[] properties = var.split("\\.");
                        if (properties.length > 2 && var.startsWith(prefix)) {
                            String previousTable = map.get(templateId);
                            // The first table recorded for a template wins. Later variables naming
                            // a different table are ignored, so each template maps to at most one
                            // table.
                            if (previousTable == null || previousTable.equals(properties[1])) {
                                map.put(templateId, properties[1]);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    private void receiveBillField(Object result) {
        IDataModel model = getModel();
        // Reads only the first row of the picker's String[][] result: element 0 goes to propname
        // and element 1 to the displayed field name. A null first row writes nothing, and later
        // rows are never used.
        if (result != null) {
            String[][] fields = (String[][]) result;
            int currentIndex = model.getEntryCurrentRowIndex(Key_SHOW_LIST);
            for (int i = 0; i < fields.length; i++) {
                String[] field = fields[i];
                if (field != null && i == 0) {
                    model.setValue(Key_PROPNAME, field[0], currentIndex);
                    model.setValue(Key_PROPDISPLAYNAME, String.format(ResManager.loadKDString("%s", "IDIDecisionFormPlugin_12", "data-idi-formplugin", new Object[0]), field[1]), currentIndex);
                    break;
                }
            }
        }
    }

    private void setFrontConfig(AttachmentConfig attachmentConfig) {
        // Restores hover rows from the saved front-end config. The billtype combo is rebuilt
        // first, from the template id that belongs to the saved method.
        Long templateId = null;
        CheckMethodEnum checkMethod = attachmentConfig.getCheckMethod();
        if (checkMethod != null) {
            switch (checkMethod) {
                case PRESET:
                    templateId = attachmentConfig.getValidTemplateId();
                    break;
                case CUSTOM:
                    templateId = attachmentConfig.getCustomTemplateId();
                    break;
                case LC:
                    templateId = attachmentConfig.getLcTemplateId();
                    break;
                case RECOGNIZER:
                    templateId = attachmentConfig.getRecognizerId();
                    break;
                default:
                    break;
            }
        }
        updateBillTypeCombo(templateId, checkMethod);
        IFormView view = getView();
        IDataModel model = getModel();
        DecisionFrontEndConfig decisionFrontEndConfig = attachmentConfig.getFrontEndConfig();
        if (decisionFrontEndConfig != null) {
            List<DecisionFrontEndConfigField> contents = decisionFrontEndConfig.getHoverFieldContents();
            if (contents != null) {
                Map<String, String> srcFieldMap = null;
                // File name is the only attachment field with a known caption. For other
                // attachment fields the saved propDisplayName is used.
                Map<String, String> attachmentFieldMap=new HashMap<>(2);
                attachmentFieldMap.put("filename", ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin", new Object[0]));
                model.beginInit();
                for (DecisionFrontEndConfigField configField : contents) {
                    String billType = configField.getBillType();
                    int row = model.createNewEntryRow(Key_SHOW_LIST);
                    boolean isSrc = KEY_SOURCEBILL.equals(billType);
                    // The source-bill caption map is built once, on the first source row, keyed by
                    // the paths achieveFieldCaption produces.
                    if(isSrc&& srcFieldMap == null){
                        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam(CustomParam_ENTITY_NUMBER);
                        srcFieldMap = achieveFieldCaption(EntityMetadataCache.getDataEntityType(sourceBill));
                    }
                    String mulPropDisplayName = isSrc ? srcFieldMap.get(configField.getPropName()) :attachmentFieldMap.get(configField.getPropName());
                    // Every non-source row becomes an attachmentField row whose propname is
                    // billType,propName, for example 123,amount. getFrontEndConfig splits that
                    // form back apart.
                    model.setValue(Key_BILLTYPE, KEY_SOURCEBILL.equals(billType) ? billType : KEY_ATTACHMENTFIELD, row);
                    model.setValue(Key_PROPDISPLAYNAME, StringUtils.isNotEmpty(mulPropDisplayName)?mulPropDisplayName:configField.getPropDisplayName(), row);
                    model.setValue(Key_PROPNAME, KEY_SOURCEBILL.equals(billType) ? configField.getPropName() : billType + "," + configField.getPropName(), row);
                    model.setValue(Key_DISPLAYNAME, configField.getDisplayName(), row);
                    LocaleString mulDisplayName = configField.getMulDisplayName();
                    // A missing multilingual display name is built from the plain one under zh_CN.
                    if (mulDisplayName == null) {
                        mulDisplayName = new LocaleString(Lang.zh_CN.toString(), configField.getDisplayName());
                    }
                    model.setValue(Key_MULDISPLAYNAME, mulDisplayName, row);
                }
                model.endInit();
                view.updateView(Key_SHOW_LIST);
            }
        }
    }

    private void setTemplateWhenCheckMethodChanged() {
        // Clears all four selectors inside one init bracket, then refreshes the template panel.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(Key_VALIDTEMPLATE, null);
        model.setValue(Key_CUSTOMTEMPLATE, null);
        model.setValue(Key_RECOGNIZER, null);
        model.setValue(Key_LCTEMPLATE, null);
        model.endInit();
        view.updateView(Key_TEMPLATEPANEL);
    }

    /**
     * 更新单据字段属性下拉框属性
     *
     * @param newTemplateValue 模板对象
     */
    private void updateBillTypeCombo(Object newTemplateValue, CheckMethodEnum checkMethodEnumParam) {
        // Rebuilds the billtype options. The method comes from the argument, or otherwise from the
        // model, and that method's selector is made visible.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String templateDataIdStr = null;
        CheckMethodEnum checkMethodEnum = checkMethodEnumParam != null ? checkMethodEnumParam : CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD));
        if (checkMethodEnum != null) {
            if (newTemplateValue != null) {
                // A DynamicObject template contributes its primary key, and any other non-null
                // value is used as it is.
                if (newTemplateValue instanceof DynamicObject) {
                    templateDataIdStr = String.valueOf(((DynamicObject) newTemplateValue).getPkValue());
                } else {
                    templateDataIdStr = String.valueOf(newTemplateValue);
                }
            }
            switch (checkMethodEnum) {
                case PRESET:
                    view.setVisible(Boolean.TRUE, Key_VALIDTEMPLATE);
                    break;
                case CUSTOM:
                    view.setVisible(Boolean.TRUE, Key_CUSTOMTEMPLATE);
                    break;
                case LC:
                    view.setVisible(Boolean.TRUE, Key_LCTEMPLATE);
                    break;
                case RECOGNIZER:
                    view.setVisible(Boolean.TRUE, Key_RECOGNIZER);
                    break;
                default:
                    break;
            }
        }
        ComboEdit comboEdit = getControl(Key_BILLTYPE);
        List<ComboItem> comboItemList = new ArrayList<>(2);
        ComboItem srcBillComboItem = new ComboItem();
        srcBillComboItem.setCaption(ResManager.getLocaleString("源单字段", "IDIDecisionFormPlugin_8", "data-idi-formplugin"));
        srcBillComboItem.setValue(KEY_SOURCEBILL);
        comboItemList.add(srcBillComboItem);
        // Source-bill fields are always offered. Attachment fields are added when a template is
        // known or when no method applies, as in a file-name check. Example: PRESET with a null
        // template offers only the source option.
        if (templateDataIdStr != null||checkMethodEnum == null) {
            ComboItem templateComboItem = new ComboItem();
            templateComboItem.setCaption(ResManager.getLocaleString("附件字段", "IDIDecisionFormPlugin_14", "data-idi-formplugin"));
            templateComboItem.setValue(KEY_ATTACHMENTFIELD);
            comboItemList.add(templateComboItem);
        }
        comboEdit.setComboItems(comboItemList);
    }

    private void setCheckTypeAndTemplate(AttachmentConfig attachmentConfig) {
        // Restores the method and template inside an init bracket. Preset, custom and recognizer
        // values go through MulAccountHelper with the stored id and number; the LC template is set
        // directly from its id. A null method changes nothing.
        CheckMethodEnum checkMethod = attachmentConfig.getCheckMethod();
        if (checkMethod != null) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue(Key_CHECKMETHOD, checkMethod.getType());
            switch (checkMethod) {
                case PRESET:
                    model.setValue(Key_VALIDTEMPLATE, MulAccountHelper.queryTemplateId(attachmentConfig.getValidTemplateId(), attachmentConfig.getValidTemplateNumber()));
                    break;
                case CUSTOM:
                    model.setValue(Key_CUSTOMTEMPLATE, MulAccountHelper.queryTemplateId(attachmentConfig.getCustomTemplateId(), attachmentConfig.getCustomTemplateNumber()));
                    break;
                case LC:
                    model.setValue(Key_LCTEMPLATE, attachmentConfig.getLcTemplateId());
                    break;
                case RECOGNIZER:
                    model.setValue(Key_RECOGNIZER, MulAccountHelper.queryRecognizerId(attachmentConfig.getRecognizerId(), attachmentConfig.getRecognizerNumber()));
                    break;
                default:
                    break;
            }
            model.endInit();
            view.updateView(Key_CHECKMETHOD);
            view.updateView(Key_TEMPLATEPANEL);
        }
    }

    private List<ExceptionTip> getExceptionTips() {
        IDataModel model = this.getModel();
        // Reads tip rows back in order, using the row index as seq.
        int rowCount = model.getEntryRowCount(Key_SETENTRY);
        List<ExceptionTip> exceptionTipList = new ArrayList<>(rowCount);
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                ExceptionTip exceptionTip = new ExceptionTip();
                exceptionTip.setSeq(i);
                ExceptionTipEnum exceptionTipEnum = ExceptionTipEnum.convertFromMatchType((String) model.getValue(Key_DEDUCTITEM, i));
                exceptionTip.setExceptionTipItem(exceptionTipEnum);
                String tips = (String) model.getValue(Key_ERRORTIPS, i);
                LocaleString mulTips = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULERRORTIPS, i));
                exceptionTip.setMulTipWords(mulTips);
                // An empty plain tip falls back to the item's default description.
                exceptionTip.setTipWords(StringUtils.isNotEmpty(tips) ? tips : exceptionTipEnum.convertDescription());
                exceptionTip.setShowErrorTips((Boolean) model.getValue(KEY_ISSHOWERRORTIPS, i));
                exceptionTip.setPercent((Integer) model.getValue(Key_DEDUCTPERCENT, i));
                exceptionTipList.add(exceptionTip);
            }
        }
        return exceptionTipList;
    }

    private AttachmentConfig buildAttachmentConfig() {
        // Builds the config returned on OK. Every selector that has a value is copied whatever the
        // method. Rules, tips and hover fields come from getFormulaData, getExceptionTips and
        // getFrontEndConfig.
        AttachmentConfig config = new AttachmentConfig();
        IDataModel model = this.getModel();
        config.setStartCondition(IDIJSONUtils.cast((String) model.getValue(Key_STARTCCONDITION_JSON), IDICondition.class));
        CheckAttachmentTypeEnum checkAttachmentTypeEnum = CheckAttachmentTypeEnum.convertFromMatchType((String) model.getValue(Key_CHECKTYPE));
        config.setCheckType(checkAttachmentTypeEnum);
        config.setCheckMethod(CheckMethodEnum.convertFromMatchType((String) model.getValue(Key_CHECKMETHOD)));
        DynamicObject validTemplateObj = (DynamicObject) model.getValue(Key_VALIDTEMPLATE);
        if (validTemplateObj != null) {
            config.setValidTemplateId(validTemplateObj.getLong("id"));
            config.setValidTemplateNumber(validTemplateObj.getString("number"));
        }
        DynamicObject customTemplateObj = (DynamicObject) model.getValue(Key_CUSTOMTEMPLATE);
        if (customTemplateObj != null) {
            config.setCustomTemplateId(customTemplateObj.getLong("id"));
            config.setCustomTemplateNumber(customTemplateObj.getString("number"));
        }
        DynamicObject recognizerObj = (DynamicObject) model.getValue(Key_RECOGNIZER);
        if (recognizerObj != null) {
            // The recognizer name is taken in the current language only.
            config.setRecognizerName(((OrmLocaleValue) recognizerObj.get("name")).get(Lang.get().toString()));
            config.setRecognizerId(recognizerObj.getLong("id"));
            config.setRecognizerNumber(recognizerObj.getString("number"));
        }

        config.setLcTemplateId((Long) model.getValue("lctemplate_id"));
        // Words are stored only for an existence check. Empty plain words become the default
        // texts. A missing multilingual value is created from the default, and an empty one gets
        // the default under the current language.
        if (CheckAttachmentTypeEnum.CHECKEXISTS == checkAttachmentTypeEnum) {
            String existWord = (String) model.getValue(Key_EXISTWORDS);
            String notExistWord = (String) model.getValue(Key_NOTEXISTWORDS);
            LocaleString mulExistWord = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULEXISTWORDS));
            LocaleString mulNotExistWord = IDIStringUtils.ormLocaleToLocate((OrmLocaleValue) model.getValue(Key_MULNOTEXISTWORDS));
            config.setExistWords(StringUtils.isEmpty(existWord) ? ResManager.loadKDString("附件存在", "IDIAttachmentFormPlugin_5", "data-idi-formplugin", new Object[0]) : existWord);
            config.setNotExistWords(StringUtils.isEmpty(notExistWord) ? ResManager.loadKDString("附件不存在", "IDIAttachmentFormPlugin_6", "data-idi-formplugin", new Object[0]) : notExistWord);
            mulNotExistWord = (mulNotExistWord == null) ? new LocaleString(ResManager.loadKDString("附件不存在", "IDIAttachmentFormPlugin_6", "data-idi-formplugin", new Object[0])) : mulNotExistWord;
            if (mulNotExistWord.isEmpty()) {
                mulNotExistWord.put(Lang.get().toString(), ResManager.loadKDString("附件不存在", "IDIAttachmentFormPlugin_6", "data-idi-formplugin", new Object[0]));
            }
            config.setMulNotExistWords(mulNotExistWord);
            mulExistWord = (mulExistWord == null) ? new LocaleString(ResManager.loadKDString("附件存在", "IDIAttachmentFormPlugin_5", "data-idi-formplugin", new Object[0])) : mulExistWord;
            if (mulExistWord.isEmpty()) {
                mulExistWord.put(Lang.get().toString(), ResManager.loadKDString("附件存在", "IDIAttachmentFormPlugin_5", "data-idi-formplugin", new Object[0]));
            }
            config.setMulExistWords(mulExistWord);
        }
        config.setRuleList(this.getFormulaData());
        config.setExceptionTipList(this.getExceptionTips());
        config.setFrontEndConfig(this.getFrontEndConfig());
        return config;
    }

    private Map<String, String> achieveFieldCaption(MainEntityType entityType) {
        // Maps source-bill field paths to captions for setFrontConfig. A null entity type gives an
        // empty map.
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
            // Columns whose entryEntity is empty or the bill itself are header fields and are
            // keyed by field name alone.
            boolean isEntry = !billEntityType.equals(entryEntity);
            if (entryEntityNotEmpty && isEntry) {
                EntityType entryType = entityTypeMap.get(entryEntity);
                // Entry fields are keyed entry.field, and sub-entry fields parent.entry.field.
                // Example: qty in sub-entry sub under entry1 gives entry1.sub.qty.
                value = entryType instanceof SubEntryType ? entryType.getParent().getName() + "." + entryEntity + "." + fieldName : entryEntity + "." + fieldName;
            }
            fieldMap.put(value, fieldCaption);
        }
        return fieldMap;
    }
}

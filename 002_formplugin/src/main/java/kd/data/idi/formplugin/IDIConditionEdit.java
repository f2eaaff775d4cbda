/*
 * Drives a modal editor in which a rule condition is built from a filter part and a free
 * expression, then handed back to the opening form as a serialized IDICondition. Custom parameters
 * from the parent pick one of three filter modes: a filter grid over the target entity's fields, a
 * filter grid over attachment fields when opened from the AI attachment form, or an entry of
 * attachment or file-name rows. initialize, afterCreateNewData, afterBindData, getFormulaObj and
 * tranFormula each re-derive that mode from the same parameters, so their tests must stay in step.
 * The platform fills the form through initialize, afterCreateNewData and afterBindData in that
 * order. Pressing OK in click runs getFormulaObj, then tranFormula, which joins the filter script
 * and the expression into one script plus a readable description.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.MulTenantBillInfo;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.ScriptBuilder;
import kd.data.idi.engine.ScriptFormIdHandler;
import kd.data.idi.engine.ScriptUtils;
import kd.data.idi.engine.attachment.AITemplate;
import kd.data.idi.engine.attachment.AttachmentField;
import kd.data.idi.engine.functions.CustomFuncEnum;
import kd.data.idi.util.AttachmentFieldHelper;
import kd.data.idi.util.CompareColumnHelper;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

public class IDIConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Keys under which the parent passes custom parameters through the FormShowParameter; the Key_
     * constants below are field and control keys of this form instead.
     */
    private static final String CustParamKey_EntityNumber = "entitynumber";
    private static final String CustParamKey_Formula = "formula";
    private static final String CustParamKey_OnlyHeadField = "onlyheadfield";
    private static final String CustParamKey_TreeNodes = "treenodes";
    private static final String CustParamKey_SourceEntityNumber = "sourceentitynumber";
    private static final String CustParamKey_AttachmentField = "attachmentField";
    private static final String CustParamKey_SUPPORTTARGETSELF = "targetSelf";
    private static final String CustParamKey_SUPPORTSUBENTRY = "supportSubEntry";
    private static final String CustomParam_ONLY_ATTACHMENTFILENAME = "onlyAttachmentFileName";
    /**
     * The description, expression and translated-expression fields of the model, followed by the
     * filter grid, the field tree and the expression edit buttons.
     */
    private static final String Key_FDescription = "fdescription";
    private static final String Key_FExpression = "fexpression";
    private static final String Key_FFilterGrid = "ffiltergrid";
    private static final String Key_FTranExpr = "ftranexpr";
    private static final String Key_TreeView = "tv_fields";
    private static final String Key_btnBackSpace = "backspace";
    private static final String Key_btnCancel = "btncancel";
    private static final String Key_btnClr = "clr";
    private static final String Key_btnFunction = "btnfunction";
    private static final String Key_btnOK = "btnok";
    /**
     * Used both as a custom parameter key and as a page cache key: a non-blank parameter is copied
     * into the page cache so the OK handler can decide on the entry count check.
     */
    private static final String IDI_CONDITION_CONFIG = "idi_condition_config";
    /**
     * 数据类型可使用的比较类型
     */
    private final Map<Integer, Set<String>> acceptCompareType = new HashMap<>();
    /**
     * JSON describing a cross-tenant target bill; when present it overrides the entitynumber
     * parameter in getCustParamEntityNumber and getTargetEntity.
     */
    private static final String CustomParam_MULTENANTBILLINFO = "mulTenantBillInfo";
    /**
     * Boolean flag; in attachment mode it switches field keys from template id prefixes to
     * template number prefixes and adds the template name to combo captions.
     */
    private static final String CustomParam_ONLY_ATTACHMENTFIELD = "onlyAttachmentField";

    /**
     * Registers listeners and fills acceptCompareType before any data is created, because
     * afterCreateNewData already filters grid columns against that map.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");
        this.addClickListeners(Key_btnFunction, Key_btnClr, Key_btnBackSpace);
        // Each operator button and the add-condition button end up in click; keys without their
        // own branch there fall through to clickCompareButton, which ignores keys it has no
        // operator for.
        this.addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison",
            /* */"btnequal", "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal",
            /* */"btnand", "btnor", "btnleft", "btnright", "addcondition");

        TreeView tv = this.getView().getControl(Key_TreeView);
        // Tree node clicks insert the node id into the expression field, see treeNodeClick.
        tv.addTreeNodeClickListener(this);

        // Group -1 holds the compare types accepted for any group not listed separately, covering
        // equality, null checks, ordering, today-relative checks, item class checks, check box
        // checks, like and in.
        Set<String> set = new HashSet<>(18);
        this.acceptCompareType.put(-1, set);
        set.add(CompareTypeEnum.EQUAL.getId());
        set.add(CompareTypeEnum.NOTEQUAL.getId());
        set.add(CompareTypeEnum.ISNULL.getId());
        set.add(CompareTypeEnum.ISNOTNULL.getId());
        set.add(CompareTypeEnum.GREATEROREQUAL.getId());
        set.add(CompareTypeEnum.LESSOREQUAL.getId());
        set.add(CompareTypeEnum.GREATER.getId());
        set.add(CompareTypeEnum.LESS.getId());
        set.add(CompareTypeEnum.LESSTHANOREQUALTODAY.getId());
        set.add(CompareTypeEnum.MORETHANOREQUALTODAY.getId());
        set.add(CompareTypeEnum.ITEMCLASSEQUALS.getId());
        set.add(CompareTypeEnum.ITEMCLASSNOTEQUALS.getId());
        set.add(CompareTypeEnum.ITEMCLASSLIKE.getId());
        set.add(CompareTypeEnum.ITEMCLASSNOTLIKE.getId());
        set.add(CompareTypeEnum.ITEMCLASSIN.getId());
        set.add(CompareTypeEnum.ITEMCLASSNOTIN.getId());
        set.add(CompareTypeEnum.ITEMCLASSISNULL.getId());
        set.add(CompareTypeEnum.ITEMCLASSISNOTNULL.getId());
        set.add(CompareTypeEnum.CHECKBOXEQUAL.getId());
        set.add(CompareTypeEnum.CHECKBOXNOTEQUAL.getId());
        set.add(CompareTypeEnum.LIKE.getId());
        set.add(CompareTypeEnum.NOTLIKE.getId());
        set.add(CompareTypeEnum.IN.getId());
        set.add(CompareTypeEnum.NOTIN.getId());

        // Group 5 keeps only the nine relative date ranges.
        set = new HashSet<>(9);
        this.acceptCompareType.put(5, set);
        set.add(CompareTypeEnum.TODAY.getId());
        set.add(CompareTypeEnum.YESTERDAY.getId());
        set.add(CompareTypeEnum.THISWEEK.getId());
        set.add(CompareTypeEnum.LASTWEEK.getId());
        set.add(CompareTypeEnum.THISMONTH.getId());
        set.add(CompareTypeEnum.LASTMONTH.getId());
        set.add(CompareTypeEnum.TOMORROW.getId());
        set.add(CompareTypeEnum.NEXTWEEK.getId());
        set.add(CompareTypeEnum.NEXTMONTH.getId());

        // Group 4 keeps the four ordering comparisons; time columns get this group's compare types
        // appended in checkFilterColumns, which then filters them with this set.
        set = new HashSet<>(5);
        this.acceptCompareType.put(4, set);
        set.add(CompareTypeEnum.GREATEROREQUAL.getId());
        set.add(CompareTypeEnum.LESSOREQUAL.getId());
        set.add(CompareTypeEnum.GREATER.getId());
        set.add(CompareTypeEnum.LESS.getId());

        // Group 7 accepts the org equal and org in types plus the two ids written literally.
        set = new HashSet<>(4);
        this.acceptCompareType.put(7, set);
        set.add(CompareTypeEnum.ORGEQUAL.getId());
        set.add("114");
        set.add(CompareTypeEnum.ORGIN.getId());
        set.add("115");
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        String attachmentJson = (String)fsp.getCustomParam(CustParamKey_AttachmentField);
        Object onlyAttachmentFileName = fsp.getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
        // The grid gets an entity type built from the attachment fields only for the AI attachment
        // parent and only when the dialog is not limited to file names; afterCreateNewData later
        // sets this grid's columns from the same JSON. A flag value that is not a Boolean would
        // fail the cast here.
        if ((onlyAttachmentFileName == null || !(Boolean)onlyAttachmentFileName) && StringUtils.isNotBlank(attachmentJson)
            && isFromAiAttachment()) {
            Map<AITemplate, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentJson,
                new TypeReference<Map<AITemplate, List<AttachmentField>>>() {}, new Feature[0]);
            FilterGrid filterGrid = this.getControl(Key_FFilterGrid);
            filterGrid.setMainEntityType(AttachmentFieldHelper.createAttachmentEntityType(fieldClassifyMap));
        }
    }

    /**
     * 检查可用字段，仅显示可用字段
     * 
     * @param cols
     */
    private void checkFilterColumns(List<Map<String, Object>> cols, String fieldDisplayPrefix) {
        // Works on cols in place: every column gets the prefix on its caption, its compareTypes
        // list is cut down to ids accepted by acceptCompareType for each entry's group, and the
        // column itself is removed when it has no list or nothing is left. For example a
        // CompareTypeDto with group id 5 survives only if it is one of the nine date ranges, while
        // one from group 3, which has no set of its own, is checked against the -1 set.
        Iterator<Map<String, Object>> colsIterator = cols.iterator();
        while (colsIterator.hasNext()) {
            Map<String, Object> item = colsIterator.next();
            String fieldDisplayName = (String)item.get("fieldCaption");
            String propertyType = (String)item.get("type");
            // With an empty prefix the caption is unchanged; a missing caption becomes the text
            // null after concatenation.
            fieldDisplayName = fieldDisplayPrefix + fieldDisplayName;
            item.put("fieldCaption", fieldDisplayName);
            Object compareTypes = item.get("compareTypes");
            if (compareTypes instanceof List) {
                List compareTypeList = (List)compareTypes;
                // 时间类取得并用4组的比较类型来筛选
                if ("time".equals(propertyType)) {
                    List<CompareType> newCompareTypeList =
                        FilterMetadata.get().getCompareTypes("4");
                    FilterUtil.getCompareTypeDtos(newCompareTypeList);
                    compareTypeList.addAll(FilterUtil.getCompareTypeDtos(newCompareTypeList));
                }
                Iterator compareTypesIterator = compareTypeList.iterator();
                while (compareTypesIterator.hasNext()) {
                    Object obj = compareTypesIterator.next();
                    // Entries that are not CompareTypeDto objects are dropped too, so only typed
                    // compare types reach the grid.
                    if (obj instanceof CompareTypeDto) {
                        CompareTypeDto compareType = (CompareTypeDto)obj;
                        Set<String> set = this.acceptCompareType.get(compareType.getGroupId());
                        if (set == null) {
                            set = this.acceptCompareType.get(-1);
                        }
                        if (set != null && !set.contains(compareType.getId())) {
                            compareTypesIterator.remove();
                        }
                    } else {
                        compareTypesIterator.remove();
                    }
                }
                if (compareTypeList.isEmpty()) {
                    colsIterator.remove();
                }
            } else {
                colsIterator.remove();
            }
            // After filtering, a time column is handed to the grid as a text column while keeping
            // its appended ordering comparisons.
            if ("time".equals(propertyType)) {
                item.put("type", "text");
            }
        }
    }

    /**
     * 获取父页面传参的实体编码，如果是跨租户规则则取自定义参数里规则设置的目标单据实体编码
     *
     * @return 目标主体标识
     */
    private String getCustParamEntityNumber() {
        // The multi-tenant JSON, when non-blank, wins even if the entitynumber parameter is also
        // set; without either the result is null, which afterCreateNewData and tranFormula treat
        // as having no entity filter.
        String mulTenantBillInfoStr = (String)this.getView().getFormShowParameter().getCustomParam(CustomParam_MULTENANTBILLINFO);
        String targetEntity = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        if (StringUtils.isNotBlank(mulTenantBillInfoStr)) {
            MulTenantBillInfo mulTenantBillInfo = IDIJSONUtils.cast(mulTenantBillInfoStr, MulTenantBillInfo.class);
            return mulTenantBillInfo.getEntityNumber();
        } else {
            return targetEntity;
        }
    }

    /**
     * Optional; used with the target number when extracting expression variables and when checking
     * entry counts on OK.
     */
    private String getCustParamSourceEntityNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_SourceEntityNumber);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Picks the filter mode from the parameters (file names only, attachment fields, or target
        // entity fields), then decides which tab pages show and fills the field choices for that
        // mode.
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();

        // The saved expression and description are loaded first, and an empty formula parameter
        // gives a fresh IDICondition. setFormulaObj translates the expression, so a saved
        // expression using exact on head fields already throws here.
        String conditionJson = (String)fsp.getCustomParam(CustParamKey_Formula);
        IDICondition formulaObj = this.deserialize(conditionJson);
        this.setFormulaObj(formulaObj);
        Tab tab = this.getControl("tabap_condition");
        String attachmentJson = (String)fsp.getCustomParam(CustParamKey_AttachmentField);
        Object onlyAttachmentFileName = fsp.getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
        // File names only: the other two pages are hidden and the field combo offers the single
        // value filename, the only key getAttachmentScripts knows when no attachment JSON is
        // passed.
        if (onlyAttachmentFileName != null && (Boolean)onlyAttachmentFileName) {
            view.setVisible(Boolean.FALSE, new String[] {"tabpageap_condition", "tabpageap_expression"});
            tab.activeTab("attachment_condition");
            List<ComboItem> comboItemList = new ArrayList<>(1);
            ComboItem fileNameItem = new ComboItem();
            fileNameItem.setCaption(
                ResManager.getLocaleString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"));
            fileNameItem.setValue("filename");
            comboItemList.add(fileNameItem);
            ComboEdit comboEdit = this.getControl("fieldname");
            comboEdit.setComboItems(comboItemList);
        } else if (StringUtils.isNotBlank(attachmentJson)) {
            Object onlyAttachmentFiled = fsp.getCustomParam(CustomParam_ONLY_ATTACHMENTFIELD);
            // 从表单ID判断是否是ai识别附件规则
            String parentFormId = fsp.getParentFormId();
            // Same test as isFromAiAttachment: the AI attachment parent gets the filter grid,
            // every other parent gets the row entry.
            boolean isFromAiAttachment = "idi_checkaiattachment".equals(parentFormId);
            boolean needTemplate = false;
            // With onlyAttachmentField set, the expression page is hidden for non-AI parents and
            // field keys are built from template numbers instead of template ids.
            if (onlyAttachmentFiled != null && (Boolean)onlyAttachmentFiled) {
                if (!isFromAiAttachment) {
                    view.setVisible(Boolean.FALSE, new String[] {"tabpageap_expression"});
                }
                needTemplate = true;
            }
            // Non-AI attachment mode: the condition grid page is hidden and the row entry's field
            // combo lists every field of every template in the JSON.
            if (!isFromAiAttachment) {
                view.setVisible(Boolean.FALSE, new String[] {"tabpageap_condition"});
                tab.activeTab("attachment_condition");
                Map<AITemplate, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentJson,
                    new TypeReference<Map<AITemplate, List<AttachmentField>>>() {}, new Feature[0]);
                if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
                    List<ComboItem> comboItemList = new ArrayList<>(fieldClassifyMap.size());
                    // needTemplate is reassigned above, so it is not effectively final and needs
                    // this copy to be used inside the lambda.
                    boolean finalNeedTemplate = needTemplate;
                    fieldClassifyMap.forEach((templateData, fields) -> {
                        // 仅附件字段时名称前带上模板名称，并以模板编码作前缀
                        String templatePrefix =
                            finalNeedTemplate ? IDIStringUtils.templatePrefix(templateData.getNumber())
                                : IDIStringUtils.templatePrefix(templateData.getId());
                        for (AttachmentField attachmentField : fields) {
                            ComboItem comboItem = new ComboItem();
                            comboItem.setCaption(new LocaleString(
                                finalNeedTemplate ? templateData.getName() + "." + attachmentField.getFullDisplayName()
                                    : attachmentField.getFullDisplayName()));
                            // The value is template prefix plus full field name, the same key
                            // getAttachmentScripts builds to look up descriptions, so both places
                            // must build it alike; a row whose key is missing there is described
                            // as null.
                            comboItem.setValue(templatePrefix + attachmentField.getFullName());
                            comboItemList.add(comboItem);
                        }
                    });
                    ComboEdit comboEdit = this.getControl("fieldname");
                    comboEdit.setComboItems(comboItemList);
                }
            } else {
                // AI attachment mode: only the condition grid page stays, and its columns come
                // from an entity type built from the attachment fields, with no caption prefix;
                // initialize has already given the grid the same entity type.
                view.setVisible(Boolean.FALSE, new String[] {"attachment_condition", "tabpageap_expression"});
                tab.activeTab("tabpageap_condition");
                Map<AITemplate, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentJson,
                    new TypeReference<Map<AITemplate, List<AttachmentField>>>() {}, new Feature[0]);
                MainEntityType mainEntityType =
                    AttachmentFieldHelper.createAttachmentEntityType(fieldClassifyMap);
                // A null entity type leaves the grid without columns.
                if (mainEntityType != null) {
                    List<Map<String, Object>> cols = FilterGridHelper.getAllFilterColumns(mainEntityType);
                    this.checkFilterColumns(cols, "");
                    final FilterGrid filterGrid = this.getControl(Key_FFilterGrid);
                    filterGrid.setFilterColumns(cols);
                }
            }
        } else {
            // Entity mode: columns come from getTargetEntity, which may load the type from another
            // tenant, while the grid is given the number from getCustParamEntityNumber.
            view.setVisible(Boolean.FALSE, new String[] {"attachment_condition"});
            tab.activeTab("tabpageap_condition");
            String entityNumber = this.getCustParamEntityNumber();
            String onlyHeadFieldStr = (String)fsp.getCustomParam(CustParamKey_OnlyHeadField);
            if (StringUtils.isNotBlank(entityNumber)) {
                // A missing or empty onlyheadfield parameter means false, so entry fields are
                // offered by default.
                final boolean onlyHeadField = StringUtils.isNotEmpty(onlyHeadFieldStr) ? Boolean.parseBoolean(onlyHeadFieldStr) : false;
                MainEntityType entityType = this.getTargetEntity();
                List<Map<String, Object>> cols;
                // With supportSubEntry set, getAllFilterColumns is used and onlyHeadField no
                // longer narrows the column list, though it still controls the sequence columns
                // below.
                if (this.isSupportSubEntry()) {
                    cols = FilterGridHelper.getAllFilterColumns(entityType);
                } else {
                    cols = FilterGridHelper.getFilterColumns(entityType, onlyHeadField);
                }
                // Entry sequence columns are added after the field columns; cols holds the same
                // maps as seqCols, so in-place changes made by processPropertyName after addAll
                // still reach the grid.
                if (!onlyHeadField) {
                    List<Map<String, Object>> seqCols = CompareColumnHelper.createEntrySeq(entityType);
                    cols.addAll(seqCols);
                    CompareColumnHelper.processPropertyName(entityNumber, seqCols);
                }
                String targetSelfStr =
                    (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_SUPPORTTARGETSELF);
                boolean targetSelf = Boolean.parseBoolean(targetSelfStr);
                String fieldDisplayPrefix = "";
                // When the target is the rule's own bill, captions read as the localized target
                // label, an underscore, the entity display name and a dot before the field
                // caption.
                if (targetSelf) {
                    String targetMesg =
                        ResManager.loadKDString("目标单", "IDIDecisionFormPlugin_20", "data-idi-formplugin");
                    fieldDisplayPrefix = targetMesg + "_" + entityType.getDisplayName() + ".";
                }
                // Filtering also applies the prefix, so the sequence columns get it as well.
                this.checkFilterColumns(cols, fieldDisplayPrefix);
                final FilterGrid filterGrid = this.getControl(Key_FFilterGrid);
                filterGrid.setFilterColumns(cols);
                filterGrid.setEntityNumber(entityNumber);
            }
        }
        // 记录规则配置来源，用于清楚是否进行分录校验
        if (StringUtils.isNotBlank((String)fsp.getCustomParam(IDI_CONDITION_CONFIG))) {
            // Read back in click when OK is pressed to decide whether the entry count check runs.
            this.getView().getPageCache().put(IDI_CONDITION_CONFIG, "true");
        }
    }

    /**
     * True only when the opening form is the AI attachment check form.
     */
    private boolean isFromAiAttachment() {
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        String parentFormId = fsp.getParentFormId();
        boolean isFromAiAttachment = "idi_checkaiattachment".equals(parentFormId);
        return isFromAiAttachment;
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String json = (String)view.getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        // Tree nodes are optional; without them the expression page is hidden, so forms opened
        // through openCondition, which passes no tree, show only the condition page.
        if (StringUtils.isNotBlank(json)) {
            this.fillTreeNodes(json);
        } else {
            view.setVisible(Boolean.FALSE, new String[] {"tabpageap_expression"});
        }

        String conditionJson = (String)view.getFormShowParameter().getCustomParam(CustParamKey_Formula);
        // Restores a saved filter condition. Because && binds tighter than ||, the row entry is
        // used for a non-AI parent with attachment JSON or for file-name-only mode, and the filter
        // grid otherwise, which is the same test getFormulaObj and tranFormula use.
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition conditionObj = this.deserialize(conditionJson);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                String attachmentJson =
                    (String)view.getFormShowParameter().getCustomParam(CustParamKey_AttachmentField);
                Object onlyAttachmentFileName = view.getFormShowParameter().getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
                if (!isFromAiAttachment() && StringUtils.isNotEmpty(attachmentJson)  || (onlyAttachmentFileName != null && (Boolean) onlyAttachmentFileName)) {
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    // An empty row list leaves the entry empty; returning here skips nothing else,
                    // since this is the last step.
                    if (filterRowList == null || filterRowList.isEmpty()) {
                        return;
                    }
                    // Between beginInit and endInit the values load without firing
                    // propertyChanged, which is why the value cell is disabled here for null
                    // checks instead of through the comparetype handler.
                    model.beginInit();
                    model.batchCreateNewEntryRow("entryentity", filterRowList.size());
                    for (int i = 0; i < filterRowList.size(); i++) {
                        SimpleFilterRow simpleFilterRow = filterRowList.get(i);
                        model.setValue("leftbracket", simpleFilterRow.getLeftBracket(), i);
                        model.setValue("fieldname", simpleFilterRow.getFieldName(), i);
                        String compareType = simpleFilterRow.getCompareType();
                        model.setValue("comparetype", compareType, i);
                        if (CompareTypeEnum.ISNULL.getId().equals(compareType)
                            || CompareTypeEnum.ISNOTNULL.getId().equals(compareType)) {
                            view.setEnable(Boolean.FALSE, i, new String[] {"value"});
                        } else {
                            List<FilterValue> valueList = simpleFilterRow.getValue();
                            if (valueList != null && !valueList.isEmpty()) {
                                // Only the first filter value is shown, because each row has a
                                // single value field.
                                model.setValue("value", valueList.get(0).getValue(), i);
                            }
                        }
                        model.setValue("rightbracket", simpleFilterRow.getRightBracket(), i);
                        model.setValue("logic", simpleFilterRow.getLogic(), i);
                    }
                    model.endInit();
                    // The entry is refreshed as a whole because its rows were created during init.
                    view.updateView("entryentity");
                } else {
                    FilterGrid filterGrid = this.getControl(Key_FFilterGrid);
                    // Grid mode puts the stored condition straight into the filter grid.
                    filterGrid.SetValue(filterCondition);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // OK flow: reload the original condition from the formula parameter so fields not edited
        // here are kept, copy the form values into it, build the script, optionally check entry
        // counts, then return its JSON to the parent's close callback and close.
        if (IDIConditionEdit.Key_btnOK.equalsIgnoreCase(key)) {
            String conditionJson = (String)view.getFormShowParameter().getCustomParam(CustParamKey_Formula);
            IDICondition formulaObj = this.deserialize(conditionJson);
            this.getFormulaObj(formulaObj);
            try {
                // Any failure keeps the dialog open. FormulaException and other throwables are
                // shown as a syntax error, while a KDBizException (a missing row field or value,
                // unbalanced brackets, exact on head fields) shows its own or its cause's message.
                this.tranFormula(formulaObj);
            } catch (FormulaException exp) {
                view.showErrorNotification(String.format(
                    ResManager.loadKDString("表达式有语法错误：%s。", "IDIConditionEdit_0", "data-idi-formplugin"),
                    exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
                return;
            } catch (KDBizException exp) {
                view.showErrorNotification(exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage());
                return;
            } catch (Throwable exp) {
                view.showErrorNotification(String.format(
                    ResManager.loadKDString("表达式有语法错误：%s。", "IDIConditionEdit_0", "data-idi-formplugin"),
                    exp.getMessage()));
                return;
            }

            // 判断是否需要分录校验
            if ("true".equals(view.getPageCache().get(IDI_CONDITION_CONFIG))) {
                // Runs only when the opener passed idi_condition_config; the check uses the source
                // entity, the target entity and the freshly built script, and a failure shows a
                // tip and leaves the dialog open.
                if (!ScriptUtils.checkEntryCountByRule(this.getCustParamSourceEntityNumber(),
                    this.getTargetEntity(), formulaObj.getScript())) {
                    view.showTipNotification(
                        ResManager.loadKDString("分录字段（或子分录字段）超过限制，请修改检查规则。",
                            "IDIDecisionFormPlugin_17", "data-idi-formplugin"));
                    return;
                }
            }
            // The parent receives the whole IDICondition as JSON, including the script and
            // exprTran just set by tranFormula.
            view.returnDataToParent(SerializationUtils.toJsonString(formulaObj));
            view.close();
        } else if (IDIConditionEdit.Key_btnCancel.equalsIgnoreCase(key)) {
            view.close();
        } else if (StringUtils.equalsIgnoreCase(key, IDIConditionEdit.Key_btnClr)) {
            model.setValue(IDIConditionEdit.Key_FExpression, "");
            // The cursor goes back to position 0 so the next insertion starts at the beginning of
            // the now empty expression.
            FormulaEditHelper.setCursorIndex(view, IDIConditionEdit.Key_FExpression, 0);
        } else if (StringUtils.equalsIgnoreCase(key, IDIConditionEdit.Key_btnBackSpace)) {
            FormulaEditHelper.backSpaceExpression(view, IDIConditionEdit.Key_btnBackSpace, IDIConditionEdit.Key_FExpression);
        } else if ("addcondition".equals(key)) {
            int newRowIndex = model.createNewEntryRow("entryentity");
            // Rows otherwise start empty; in file-name-only mode the filename field and a fixed
            // compare type are preset, since filename is the only field offered.
            Object onlyAttachmentFileName = view.getFormShowParameter().getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
            if (onlyAttachmentFileName != null && (Boolean)onlyAttachmentFileName) {
                model.setValue("fieldname", "filename", newRowIndex);
                model.setValue("comparetype", "59", newRowIndex);
            }
        } else {
            // Any other registered key is treated as an operator button.
            this.clickCompareButton(key);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 字段值
        FormulaEditHelper.insertExpression(this.getView(), Key_TreeView, Key_FExpression, e.getNodeId().toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Expression edits are retranslated at once, and comparetype edits toggle the value cell
        // of the current row.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase(Key_FExpression)) {
            String expression = (String)model.getValue(Key_FExpression);
            // The cursor goes to the end of the expression so the next button or tree insertion
            // appends.
            FormulaEditHelper.setCursorIndex(view, IDIConditionEdit.Key_FExpression,
                StringUtils.isBlank(expression) ? 0 : expression.length());
            String tranExpr;
            // Translation errors are shown as the translation text instead of being thrown; a
            // KDBizException from the exact check lands in the Throwable branch and shows the
            // generic message.
            try {
                tranExpr = this.tranExpression(expression);
            } catch (FormulaException exp) {
                tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            } catch (Throwable exp) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "IDIConditionEdit_1",
                    "data-idi-formplugin");
            }
            model.setValue(Key_FTranExpr, tranExpr);
        } else if (key.equalsIgnoreCase("comparetype")) {
            // The changed row is taken to be the current entry row; for null checks its value is
            // cleared and locked, and for any other type the cell is enabled again.
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            String newCompareType = String.valueOf(e.getChangeSet()[0].getNewValue());
            boolean notAllowEdit = CompareTypeEnum.ISNULL.getId().equals(newCompareType)
                || CompareTypeEnum.ISNOTNULL.getId().equals(newCompareType);
            if (notAllowEdit) {
                model.setValue("value", null, currentRowIndex);
            }
            view.setEnable(!notAllowEdit, currentRowIndex, new String[] {"value"});
        }
    }

    private IDICondition deserialize(String json) {
        IDICondition conditionObj;
        // Null or empty JSON gives a new empty condition rather than null.
        if (StringUtils.isEmpty(json)) {
            conditionObj = new IDICondition();
        } else {
            conditionObj = SerializationUtils.fromJsonString(json, IDICondition.class);
        }
        return conditionObj;
    }

    private void setFormulaObj(IDICondition formulaObj) {
        if (formulaObj == null) {
            return;
        }
        this.getModel().setValue(Key_FExpression, formulaObj.getExpression());
        this.getModel().setValue(Key_FDescription, formulaObj.getDescription());
        // The translation is rebuilt from the stored expression rather than taken from the saved
        // exprTran.
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        this.getModel().setValue(Key_FTranExpr, tranExpr);
    }

    private void getFormulaObj(IDICondition formulaObj) {
        // Writes the form's state into the given condition rather than returning one: expression,
        // description, and a filter condition taken from the row entry or from the filter grid
        // depending on the mode.
        IDataModel model = this.getModel();
        String expression = (String)model.getValue(Key_FExpression);
        formulaObj.setExpression(expression);
        LocaleString desc = IDIStringUtils.ormLocaleToLocate(
            (OrmLocaleValue)model.getValue(Key_FDescription));
        formulaObj.setDescription(desc);
        String attachmentJson = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_AttachmentField);
        Object onlyAttachmentFileName = this.getView().getFormShowParameter().getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
        // Same mode test as afterBindData. In row mode every row becomes a SimpleFilterRow with
        // exactly one FilterValue, even when its value is empty; getAttachmentScripts later
        // rejects empty values except for null checks.
        if (!isFromAiAttachment() && StringUtils.isNotEmpty(attachmentJson) || (onlyAttachmentFileName != null && (Boolean)onlyAttachmentFileName)) {
            int attachmentFilterCount = model.getEntryRowCount("entryentity");
            List<SimpleFilterRow> filterRowList = new ArrayList<>(attachmentFilterCount);
            for (int i = 0; i < attachmentFilterCount; i++) {
                String fieldName = (String)model.getValue("fieldname", i);
                String leftBracket = (String)model.getValue("leftbracket", i);
                String compareType = (String)model.getValue("comparetype", i);
                String value = (String)model.getValue("value", i);
                String rightBracket = (String)model.getValue("rightbracket", i);
                String logic = (String)model.getValue("logic", i);
                List<FilterValue> valueList = new ArrayList<>(1);
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(value);
                valueList.add(filterValue);
                SimpleFilterRow currentFilter = new SimpleFilterRow(leftBracket, compareType, fieldName, rightBracket, logic, valueList);
                filterRowList.add(currentFilter);
            }
            FilterCondition filterCondition = new FilterCondition();
            filterCondition.setFilterRow(filterRowList);
            filterCondition.setForList(false);
            formulaObj.setFilterCondition(filterCondition);
        } else {
            FilterGrid filterGrid = this.getControl(Key_FFilterGrid);
            // Grid mode takes the condition straight from the grid's current state.
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            formulaObj.setFilterCondition(filterGridState.getFilterCondition());
        }
    }

    private void fillTreeNodes(String strJson) {
        // The parameter holds one serialized root node, which is added to the tree as it is.
        TreeNode node = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(node);
    }

    private void clickCompareButton(String compareKey) {
        // Maps each operator button to the text inserted at the cursor; a key with no case leaves
        // the value empty and nothing is inserted.
        String compareValue = "";
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnequal":
                compareValue = "==";
                break;
            case "btnnotequal":
                compareValue = "!=";
                break;
            case "btnlessthen":
                compareValue = "<";
                break;
            case "btnmorethen":
                compareValue = ">";
                break;
            case "btnlessequal":
                compareValue = "<=";
                break;
            case "btnmoreequal":
                compareValue = ">=";
                break;
            case "btnand":
                compareValue = "&&";
                break;
            case "btnor":
                compareValue = "||";
                break;
            case "btnleft":
                compareValue = "(";
                break;
            case "btnright":
                compareValue = ")";
                break;
            default:
                break;
        }
        if (!StringUtils.isBlank(compareValue)) {
            FormulaEditHelper.insertExpression(this.getView(), compareKey, Key_FExpression, compareValue);
        }
    }

    private void tranFormula(IDICondition formulaObj) {
        // Fills formulaObj's script and exprTran from its filter condition and expression; the
        // filter is used only when a target entity number exists and the condition has at least
        // one row. For example a filter script a == 1 with expression b > 2 gives (a == 1) && (b >
        // 2), the filter alone gives a == 1 unwrapped, the expression alone gives b > 2, and
        // neither gives an empty script and description.
        StringBuilder script = new StringBuilder();
        StringBuilder scriptDesc = new StringBuilder();
        boolean hasExpression = StringUtils.isNotEmpty(formulaObj.getExpression());
        boolean hasFilterCondition = false;
        String entityNumber = this.getCustParamEntityNumber();
        if (StringUtils.isNotEmpty(entityNumber)) {
            FilterCondition filterCondition = formulaObj.getFilterCondition();
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                // 校验的字段里面有没有附件
                String attachmentJson =
                    (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_AttachmentField);
                Object onlyAttachmentFileName = this.getView().getFormShowParameter().getCustomParam(CustomParam_ONLY_ATTACHMENTFILENAME);
                ScriptBuilder.ValueAndDesc buildScripts;
                // Entity mode: the condition is built with ScriptBuilder against the target
                // entity, which getTargetEntity may load from another tenant.
                if (!StringUtils.isNotEmpty(attachmentJson) && (onlyAttachmentFileName == null || !(Boolean)onlyAttachmentFileName)) {
                    String targetSelfStr =
                        (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_SUPPORTTARGETSELF);
                    boolean targetSelf = Boolean.parseBoolean(targetSelfStr);
                    MainEntityType mainType = this.getTargetEntity();
                    ScriptBuilder scriptBuilder = new ScriptBuilder(mainType, filterCondition);
                    if (targetSelf) {
                        scriptBuilder.setBillPrefix("targetisself_");
                    }
                    buildScripts = scriptBuilder.buildScript();
                } else {
                    // Row mode (a non-AI parent with attachment JSON, or file names only) builds
                    // the script by hand in getAttachmentScripts; the remaining case is an AI
                    // parent, whose grid condition is built against the attachment entity type.
                    if (!isFromAiAttachment() && StringUtils.isNotEmpty(attachmentJson) || (onlyAttachmentFileName != null && (Boolean)onlyAttachmentFileName)) {
                        buildScripts = this.getAttachmentScripts(filterCondition.getFilterRow(), attachmentJson);
                    } else {
                        Map<AITemplate, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentJson,
                            new TypeReference<Map<AITemplate, List<AttachmentField>>>() {}, new Feature[0]);
                        MainEntityType mainType = AttachmentFieldHelper.createAttachmentEntityType(fieldClassifyMap);
                        ScriptBuilder scriptBuilder = new ScriptBuilder(mainType, filterCondition);
                        buildScripts = scriptBuilder.buildScript();
                    }
                }
                // An empty built script counts as no filter condition, so the expression is then
                // left unwrapped.
                if (StringUtils.isNotEmpty(buildScripts.getValue())) {
                    hasFilterCondition = true;
                    if (hasExpression) {
                        script.append('(');
                    }
                    script.append(buildScripts.getValue());
                    if (hasExpression) {
                        script.append(')');
                    }
                    scriptDesc.append(buildScripts.getDesc());
                }
            }
        }
        if (hasExpression) {
            if (hasFilterCondition) {
                script.append(" && (");
                // The description joins the two parts with the localized word for and, mirroring
                // the && in the script.
                scriptDesc.append(ResManager.loadKDString(" 且 ", "IDIConditionEdit_2", "data-idi-formplugin"));
            }
            script.append(formulaObj.getExpression());
            // Translating here reruns the exact check, so a violation surfaces as a KDBizException
            // that click shows to the user.
            String tranExpr = this.tranExpression(formulaObj.getExpression());
            scriptDesc.append(tranExpr);
            if (hasFilterCondition) {
                script.append(')');
            }
        }
        formulaObj.setScript(script.toString());
        formulaObj.setExprTran(scriptDesc.toString());
    }

    private String tranExpression(String expression) {
        // Blank expressions translate to an empty string and skip every check.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String targetNumber = this.getCustParamEntityNumber();
        String sourceNumber = this.getCustParamSourceEntityNumber();
        // Variables are searched for both the target and the source bill, or only once when the
        // two numbers are equal.
        Set<String> vars = ScriptFormIdHandler.extractVariables(expression,
            targetNumber.equals(sourceNumber) ? new String[] {targetNumber} : new String[] {targetNumber, sourceNumber});
        // Without bill variables, exact is rejected anywhere in the expression; spaces are removed
        // first so that exact ( is caught as well, and otherwise the expression is returned
        // unchanged.
        if (vars.isEmpty()) {
            // 没有单据字段时不允许使用exact函数
            String exactExpress = expression;
            exactExpress = exactExpress.replaceAll(" ", "");
            if (exactExpress.indexOf("exact(") > -1) {
                throw new KDBizException(ResManager.loadKDString("exact函数仅支持检查分录字段和子分录字段。",
                    "IDIConditionEdit_14", "data-idi-formplugin"));
            }
            return expressionDesc;
        }

        String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        // Longer variables are replaced first, with ties broken by reverse string order for a
        // fixed order, so a variable that is a prefix of another cannot cut into it. Each is first
        // swapped for a ###n### placeholder so a caption inserted for one variable is not hit by a
        // later replacement. For example with a.b and a.bc, a.bc becomes ###1### and a.b becomes
        // ###2### before both turn into captions.
        List<String> orderVars = new ArrayList<>(vars);
        orderVars.sort((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return -1;
            }
            if (o1.length() < o2.length()) {
                return 1;
            }
            return o2.compareTo(o1);
        });
        Map<String, String> tmpVariables = new HashMap<>(orderVars.size());
        int i = 1;
        for (String var : orderVars) {
            String tempVariable = String.format("###%d###", i);
            String varCaption = var;
            // When the tree has no matching node, the variable text itself stands as its caption.
            TreeNode node = rootNode.getTreeNode(var, 5);
            if (node != null) {
                varCaption = node.getText();
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }

        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        // exact(t.entry.k1,s.entry.k2), 对比的字段是否属于主表
        Set<String> billTypeSet = new HashSet<>(3);
        billTypeSet.add(sourceNumber);
        billTypeSet.add(targetNumber);
        // Fields used inside exact are grouped by bill type; a blank bill type, a path that
        // resolves to no property, or a path with no entry property all throw, so exact accepts
        // only entry and sub-entry fields. The unchecked exception leaves the forEach lambda
        // unchanged.
        Map<String, Set<String>> fieldMap = ScriptUtils.extractCustomFuncFieldAll(expression,
            CustomFuncEnum.EXACT.getFuncName(), billTypeSet, false, false);
        if (!fieldMap.isEmpty()) {
            fieldMap.forEach((billType, fieldSet) -> {
                if (StringUtils.isBlank(billType)) {
                    throw new KDBizException(ResManager.loadKDString("exact函数仅支持检查分录字段和子分录字段。",
                        "IDIConditionEdit_14", "data-idi-formplugin"));
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
                for (String s : fieldSet) {
                    List<DynamicProperty> propList = ExecutorHelper.getPropList(entityType, s);
                    boolean isHead = true;
                    if (CollectionUtils.isNotEmpty(propList)) {
                        for (DynamicProperty dynamicProperty : propList) {
                            // One EntryProp anywhere on the property path is enough for the field
                            // to count as entry level.
                            if (dynamicProperty instanceof EntryProp) {
                                isHead = false;
                                break;
                            }
                        }
                        if (isHead) {
                            throw new KDBizException(ResManager.loadKDString("exact函数仅支持检查分录字段和子分录字段。",
                                "IDIConditionEdit_14", "data-idi-formplugin"));
                        }
                    } else {
                        throw new KDBizException(ResManager.loadKDString("exact函数仅支持检查分录字段和子分录字段。",
                            "IDIConditionEdit_14", "data-idi-formplugin"));
                    }
                }
            });
        }

        return expressionDesc;
    }

    private ScriptBuilder.ValueAndDesc getAttachmentScripts(List<SimpleFilterRow> filterRow, String attachmentJson) {
        // Builds script and description for row-mode conditions: six compare types have
        // descriptions and script forms, and logic codes 0 and 1 map to && and ||. For example, a
        // row where filename contains a with logic 0, followed by a row where filename is empty,
        // gives !isNull(filename) && filename.contains("a") && isNull(filename) with a trailing
        // space.
        Map<String, String> attachmentCompareType = new HashMap<>(6);
        attachmentCompareType.put(CompareTypeEnum.EQUAL.getId(),
            ResManager.loadKDString("等于", "IDIConditionEdit_3", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.NOTEQUAL.getId(),
            ResManager.loadKDString("不等于", "IDIConditionEdit_4", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.LIKE.getId(),
            ResManager.loadKDString("包含", "IDIConditionEdit_5", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.NOTLIKE.getId(),
            ResManager.loadKDString("不包含", "IDIConditionEdit_6", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.ISNULL.getId(),
            ResManager.loadKDString("为空", "IDIConditionEdit_7", "data-idi-formplugin"));
        attachmentCompareType.put(CompareTypeEnum.ISNOTNULL.getId(),
            ResManager.loadKDString("不为空", "IDIConditionEdit_8", "data-idi-formplugin"));
        Map<String, Tuple<String, String>> attachmentLogic = new HashMap<>(2);
        attachmentLogic.put("0", Tuple.create("&&", ResManager.loadKDString("且", "IDIConditionEdit_9",
            "data-idi-formplugin")));
        attachmentLogic.put("1", Tuple.create("||",
            ResManager.loadKDString("或", "IDIConditionEdit_10", "data-idi-formplugin")));
        Map<String, String> attachmentFieldAndName = new HashMap<>(16);
        // 判断是否是附件识别，将ID改为模板编码，所以用onlyAttachmentField的判断
        Object onlyAttachmentFile = this.getView().getFormShowParameter().getCustomParam(CustomParam_ONLY_ATTACHMENTFIELD);
        // Field keys follow the same prefix scheme as the combo built in afterCreateNewData;
        // without attachment JSON only filename has a description.
        boolean needTemplate = onlyAttachmentFile != null && (Boolean)onlyAttachmentFile;
        if (attachmentJson != null && !attachmentJson.isEmpty()) {
            Map<AITemplate, List<AttachmentField>> fieldClassifyMap = JSON.parseObject(attachmentJson,
                new TypeReference<Map<AITemplate, List<AttachmentField>>>() {}, new Feature[0]);
            if (fieldClassifyMap != null && !fieldClassifyMap.isEmpty()) {
                fieldClassifyMap.forEach((templateData, fields) -> {
                    String templatePrefix = needTemplate ? IDIStringUtils.templatePrefix(templateData.getNumber())
                        : IDIStringUtils.templatePrefix(templateData.getId());
                    for (AttachmentField attachmentField : fields) {
                        attachmentFieldAndName.put(templatePrefix + attachmentField.getFullName(),
                            new LocaleString(attachmentField.getFullDisplayName()).toString());
                    }
                });
            }
        } else {
            attachmentFieldAndName.put("filename",
                ResManager.loadKDString("附件名称", "IDIFieldListFormPlugin_0", "data-idi-formplugin"));
        }

        StringBuilder leftBracketCount = new StringBuilder();
        StringBuilder rightBracketCount = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        StringBuilder descBuilder = new StringBuilder();
        for (int i = 0; i < filterRow.size(); i++) {
            SimpleFilterRow simpleFilterRow = filterRow.get(i);
            String fieldName = simpleFilterRow.getFieldName();
            // Row numbers in these errors are 1-based.
            if (StringUtils.isEmpty(fieldName)) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("请填写基础条件第%d行字段。", "IDIConditionEdit_11",
                        "data-idi-formplugin"), i + 1));
            }
            String compareType = simpleFilterRow.getCompareType();
            List<FilterValue> valueList = simpleFilterRow.getValue();
            // A missing value list or a null value counts as empty; only the escaped text goes
            // into the script, while the raw input is what gets tested and shown in the
            // description.
            String inputValue = valueList != null && !valueList.isEmpty() && valueList.get(0).getValue() != null
                ? valueList.get(0).getValue().toString() : "";
            String scriptValue = toScriptStringContent(inputValue);
            if (!CompareTypeEnum.ISNULL.getId().equals(compareType)
                && !CompareTypeEnum.ISNOTNULL.getId().equals(compareType)
                && StringUtils.isEmpty(inputValue)) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("请填写基础条件第%d行值。", "IDIConditionEdit_12",
                        "data-idi-formplugin"), i + 1));
            }
            // Missing brackets count as empty text; brackets are copied into both script and
            // description and collected for the balance check.
            String leftBracket = StringUtils.isEmpty(simpleFilterRow.getLeftBracket()) ? "" : simpleFilterRow.getLeftBracket();
            String rightBracket = StringUtils.isEmpty(simpleFilterRow.getRightBracket()) ? "" : simpleFilterRow.getRightBracket();
            String logic = simpleFilterRow.getLogic();
            valueBuilder.append(leftBracket);
            leftBracketCount.append(leftBracket);
            descBuilder.append(leftBracket);
            // 拼接脚本
            CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(compareType);
            String fieldNameDesc = attachmentFieldAndName.get(fieldName);
            String compareDesc = attachmentCompareType.get(compareType);
            // Compare types outside the six cases add nothing for the row except its brackets and
            // logic.
            switch (compareTypeEnum) {
                case LIKE:
                    // LIKE guards against a null field before calling contains, and NOTLIKE treats
                    // a null field as not containing the value.
                    valueBuilder.append(String.format("!isNull(%s)", fieldName)).append(" && ");
                    valueBuilder.append(fieldName).append(".contains(").append("\"").append(scriptValue).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case NOTLIKE:
                    valueBuilder.append(String.format("isNull(%s)", fieldName)).append(" || ");
                    valueBuilder.append("!").append(fieldName).append(".contains(").append("\"").append(scriptValue).append("\")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case EQUAL:
                    // The quoted constant is the receiver of equals, so a null field gives false
                    // rather than failing.
                    valueBuilder.append("\"").append(scriptValue).append("\"").append(".equals(").append(fieldName).append(")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case NOTEQUAL:
                    valueBuilder.append("!\"").append(scriptValue).append("\"").append(".equals(").append(fieldName).append(")");
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc).append(" ").append(inputValue);
                    break;
                case ISNULL:
                    valueBuilder.append(String.format("isNull(%s)", fieldName));
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc);
                    break;
                case ISNOTNULL:
                    valueBuilder.append(String.format("!isNull(%s)", fieldName));
                    descBuilder.append(fieldNameDesc).append(" ").append(compareDesc);
                    break;
                default:
                    break;
            }
            valueBuilder.append(rightBracket).append(" ");
            descBuilder.append(rightBracket).append(" ");
            rightBracketCount.append(rightBracket);
            Tuple<String, String> logicTuple = attachmentLogic.get(logic);
            // Logic is appended only between rows, never after the last, and only for the codes 0
            // and 1.
            if (logicTuple != null && i < filterRow.size() - 1) {
                valueBuilder.append(logicTuple.item1).append(" ");
                descBuilder.append(logicTuple.item2).append(" ");
            }
        }
        // Balance is checked by the total count of bracket characters across all rows, not by
        // their positions.
        if (leftBracketCount.length() != rightBracketCount.length()) {
            throw new KDBizException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "ScriptBuilder_0",
                "data-idi-core"));
        }
        ScriptBuilder.ValueAndDesc resultScript = new ScriptBuilder.ValueAndDesc();
        resultScript.setValue(valueBuilder.toString());
        resultScript.setDesc(descBuilder.toString());
        return resultScript;
    }

    private static String toScriptStringContent(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled too. For example a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private boolean isSupportSubEntry() {
        // A missing parameter parses as false.
        return Boolean
            .parseBoolean((String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_SUPPORTSUBENTRY));
    }

    protected static void openCondition(String conditionJson, String entityNumber, String actionId,
        AbstractFormPlugin plugin) {
        // Static entry point for other plugins: the entity number must be non-null, and only the
        // formula and entity number are passed, so the form opens in entity-field grid mode
        // without a tree. On close the calling plugin gets a callback keyed by actionId, with the
        // condition JSON as return data when OK was pressed.
        Objects.requireNonNull(entityNumber);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("idi_condition_edit");
        showParameter.getCustomParams().put(CustParamKey_Formula, conditionJson);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 获取目标单据实体类型，跨租户规则时从目标租户加载
     *
     * @return 目标单据
     */
    private MainEntityType getTargetEntity() {
        // Without multi-tenant JSON the entitynumber parameter is used. For the current tenant the
        // local metadata cache serves the type; otherwise the tenant record is found by tenant
        // number in ctsy_tenant and the entity type is loaded from that tenant.
        String mulTenantBillInfoStr = (String)this.getView().getFormShowParameter().getCustomParam(CustomParam_MULTENANTBILLINFO);
        String targetEntity = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        if (StringUtils.isNotBlank(mulTenantBillInfoStr)) {
            // 跨租户取业务单据
            MulTenantBillInfo mulTenantBillInfo = IDIJSONUtils.cast(mulTenantBillInfoStr, MulTenantBillInfo.class);
            if (mulTenantBillInfo.isCurrentTenant()) {
                return EntityMetadataCache.getDataEntityType(mulTenantBillInfo.getEntityNumber());
            }
            DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache("ctsy_tenant",
                new QFilter[] {new QFilter("number", "=", mulTenantBillInfo.getTenantNumber())});
            return ExecutorHelper.loadCrossTenantEntityType(tenant, mulTenantBillInfo.getEntityNumber(), false);
        } else {
            return EntityMetadataCache.getDataEntityType(targetEntity);
        }
    }
}

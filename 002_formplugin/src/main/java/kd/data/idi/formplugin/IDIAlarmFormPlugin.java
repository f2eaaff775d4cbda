/*
 * Backs a modal form where an alarm rule is edited for one entity, whose number arrives as a
 * custom parameter. A filter grid holds the check conditions, an entry grid of at most four rows
 * holds hover fields, and text fields hold the success and failure messages. An existing rule
 * arrives as JSON in a custom parameter: afterCreateNewData fills the model from it, and
 * afterBindData restores the filter grid and the start condition text. Child forms edit the start
 * condition, the point deduction list and the hover field, and closedCallBack writes each result
 * back into a pair of fields, one display text and one JSON value. On OK the input is validated, a
 * per-entry row limit notice may ask for confirmation, and buildAlarmConfig turns the model into
 * the JSON returned to the parent before the form closes.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.FilterGrid.FilterGridState;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AnalysisMode;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.ExprDescUtils;
import kd.data.idi.util.FilterGridHelper;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;
import kd.data.idi.util.TranFormulaHelper;

/**
 * 告警配置插件
 * 
 */
@SuppressWarnings("unchecked")
public class IDIAlarmFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

    /**
     * Read from the show parameter each time it is needed; the literal "entitynumber" used in
     * showStartConditionForm and showFieldSelectList is the same key.
     */
    private static final String CUSTPARAMKEY_ENTITY_NUMBER = "entitynumber";
    /**
     * 仅查看表头
     */
    private static final String CUSTPARAMKEY_ONLYHEADFIELD = "onlyheadfield";
    /**
     * Custom parameter holding the existing rule as AlarmConfig JSON; when it is empty the form
     * starts blank and afterBindData leaves the filter grid unset.
     */
    private static final String CUSTOMPARAM_DETAIL_CONFIG = "detailConfig";
    /**
     * Read to decide whether the vote checkbox is hidden; KEY_ANALYSIS_MODE has the same value and
     * is used to pass this parameter on to the deduction form.
     */
    private static final String CUSTOMPARAM_ANALYSISMODE = "analysis_mode";
    private static final String KEY_FAIL_TEXT = "fail_text";
    private static final String KEY_FILTERGRID = "filtergridap";
    private static final String KEY_SUCCESS_TEXT = "success_text";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_CHECK_VOTE = "checkvote";
    private static final String KEY_STARTCONDITION = "startcondition";
    /**
     * Model field holding the start condition as JSON; KEY_STARTCONDITION only holds its readable
     * description, and buildAlarmConfig reads only this field.
     */
    private static final String KEY_STARTCONDITIONJSON_TAG = "startconditionjson_tag";
    /**
     * Display field that shows a fixed filled-in marker or empty text, while
     * POINT_DEDUCT_CONFIG_VALUE holds the deduction list JSON behind it.
     */
    private static final String POINT_DEDUCT_CONFIG = "point_deduct_config";
    private static final String POINT_DEDUCT_CONFIG_VALUE = "point_deduct_config_value";

    private static final String FORMID_IDI_CONDITION_EDIT = "idi_condition_edit";
    /**
     * Close callback id for the condition editor, matched in closedCallBack.
     */
    private static final String ACTIONID_SET_START_CONDITION = "setStartCondition";

    /**
     * Serves both as the form id of the deduction editor and as its close callback id.
     */
    private static final String FORMID_IDI_GENERAL_POINT_DEDUCT = "general_point_deduct";

    private static final String KEY_ANALYSIS_MODE = "analysis_mode";

    /**
     * Model field showing the per-entry row limit text built by genLimitTips.
     */
    private static final String KEY_LIMITTIP = "limittip";

    /**
     * Confirm callback id for the row limit prompt shown on OK, matched in confirmCallBack.
     */
    private static final String KEY_LIMITOK = "limitok";

    @Override
    public void initialize() {
        // A click on propdisplayname opens the field picker instead of free typing;
        // registerListener adds the two other clickable fields.
        addClickListeners(new String[] {KEY_BTNOK, "propdisplayname"});
        // 度量过滤器
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        // The plugin listens to F7 clicks only to cancel them in filterGridF7Click.
        filterGrid.addFilterGridF7ClickEvents(this);
    }
    
    /**
     * Trims the filter grid columns in place to the comparison types this alarm supports, keyed by
     * each type's group id, and adds custom types. A column whose compareTypes is not a list, or
     * whose list ends up empty, is dropped. billStatusField may be null, in which case no column
     * counts as the status field.
     */
    private void checkFilterColumns(List<Map<String, Object>> cols, String billStatusField) {

        Iterator<Map<String, Object>> colsIterator = cols.iterator();
        // Only compared against each column's entryEntity when deciding whether to offer SIMILAR
        // below.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        while (colsIterator.hasNext()) {
            Map<String, Object> item = colsIterator.next();
            String fieldEntityNumber = (String) item.get("entryEntity");
            String fieldName = (String) item.get("fieldName");
            boolean isBillStatus =
                StringUtils.isNotEmpty(billStatusField) && fieldName.equals(billStatusField);
            Object compareTypes = item.get("compareTypes");
            // A column without a comparison list can't be offered at all; removal goes through the
            // iterator so the loop over cols stays valid.
            if (!(compareTypes instanceof List)) {
                colsIterator.remove();
                continue;
            }
            // The list is edited in place, so the caller's column maps carry the result.
            List compareTypeList = (List) compareTypes;
            boolean containDateGroup = false;
            List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
            Iterator compareTypesIterator = compareTypeList.iterator();
            while (compareTypesIterator.hasNext()) {
                Object obj = compareTypesIterator.next();
                if (!(obj instanceof CompareTypeDto)) {
                    compareTypesIterator.remove();
                    continue;
                }
                CompareTypeDto compareType = (CompareTypeDto) obj;
                // Group 0 stays, with no value input; only EQUAL and NOTEQUAL get new names, other
                // group 0 types keep theirs.
                if (compareType.getGroupId() == 0) {
                    compareType.setInputCtlType(-1);// 引用型
                    compareType.setNeedInput(false);
                    if (CompareTypeEnum.EQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(
                            ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0", "data-idi-formplugin", new Object[0])));
                    } else if (CompareTypeEnum.NOTEQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(ResManager.loadKDString("不相等",
                            "IDIAlarmFormPlugin_1", "data-idi-formplugin", new Object[0])));
                    }
                    continue;
                }
                // Group 5, the group holding TODAY and YESTERDAY, is always taken out of its
                // place; TODAY and YESTERDAY are kept aside to be put back at the top after the
                // loop, and any other type of this group is dropped.
                if (compareType.getGroupId() == 5) {
                    containDateGroup = true;
                    if (CompareTypeEnum.TODAY.getId().equals(compareType.getId())
                        || CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
                        compareType.setInputCtlType(-1);// 引用型
                        compareType.setNeedInput(false);
                        defaultDateCompareType.add(compareType);
                    }
                    compareTypesIterator.remove();
                    continue;
                }
                // For the status field, group 10 keeps every type except CHECKBOXEQUAL and
                // CHECKBOXNOTEQUAL; for any other field, group 10 falls through to the final
                // removal.
                if (isBillStatus && compareType.getGroupId() == 10) {
                    if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(compareType.getId())
                        || CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(compareType.getId())) {
                        compareTypesIterator.remove();// 运行状态不支持是否
                    }
                    continue;
                }

                // Group 4 survives only on columns of type number and only for LESS, LESSOREQUAL,
                // GREATER and GREATEROREQUAL; any other column loses the whole group.
                if (compareType.getGroupId() == 4) {
                    if ("number".equalsIgnoreCase((String) item.get("type"))) {
                        if (CompareTypeEnum.LESS.getId().equals(compareType.getId())
                            || CompareTypeEnum.LESSOREQUAL.getId().equals(compareType.getId())
                            || CompareTypeEnum.GREATER.getId().equals(compareType.getId())
                            || CompareTypeEnum.GREATEROREQUAL.getId().equals(compareType.getId())) {
                            continue;
                        }
                    }
                    compareTypesIterator.remove();
                    continue;
                }

                // Group 7 keeps only ORGEQUAL and ORGNOTEQUAL, renamed like group 0 and without
                // value input.
                if (compareType.getGroupId() == 7) {
                    compareType.setInputCtlType(-1);// 引用型
                    compareType.setNeedInput(false);
                    if (CompareTypeEnum.ORGEQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(
                            ResManager.loadKDString("相等", "IDIAlarmFormPlugin_0", "data-idi-formplugin", new Object[0])));
                    } else if (CompareTypeEnum.ORGNOTEQUAL.getId().equals(compareType.getId())) {
                        compareType.setName(new LocaleString(ResManager.loadKDString("不相等",
                            "IDIAlarmFormPlugin_1", "data-idi-formplugin", new Object[0])));
                    } else {
                        compareTypesIterator.remove();
                    }
                    continue;
                }

                // Any group not handled above is dropped, so supporting a further group needs its
                // own branch before this line.
                compareTypesIterator.remove();// 其他的移除

            }
            // Both inserts go at index 0, so the final order is the kept TODAY and YESTERDAY
            // types, then the six IDI_BETWEEN types, then the remaining ones; e.g. [EQUAL, TODAY,
            // YESTERDAY] becomes [TODAY, YESTERDAY, IDI_BETWEEN_1W, ..., IDI_BETWEEN_-3M, EQUAL].
            if (containDateGroup) {
                List<CompareTypeDto> addCompareType =
                    Arrays.asList(new CompareTypeDto("IDI_BETWEEN_1W",
                        new LocaleString(
                            ResManager.loadKDString("1周内", "IDIAlarmFormPlugin_2", "data-idi-formplugin", new Object[0])),
                        false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_2W", new LocaleString(
                            ResManager.loadKDString("2周内", "IDIAlarmFormPlugin_3", "data-idi-formplugin", new Object[0])),
                            false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_1M", new LocaleString(
                            ResManager.loadKDString("1个月内", "IDIAlarmFormPlugin_4", "data-idi-formplugin", new Object[0])),
                            false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_0C", new LocaleString(
                            ResManager.loadKDString("本月内", "IDIAlarmFormPlugin_6", "data-idi-formplugin", new Object[0])),
                            false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_3M", new LocaleString(
                            ResManager.loadKDString("前3个月", "IDIAlarmFormPlugin_7", "data-idi-formplugin", new Object[0])),
                            false, "", 5, -1, false, false, false, false),
                        new CompareTypeDto("IDI_BETWEEN_-3M", new LocaleString(
                            ResManager.loadKDString("后3个月", "IDIAlarmFormPlugin_8", "data-idi-formplugin", new Object[0])),
                            false, "", 5, -1, false, false, false, false));
                // The added types are marked visible; they all sit in group 5 and need no value
                // input.
                for (CompareTypeDto dto : addCompareType) {
                    dto.setVisible(true);
                }
                compareTypeList.addAll(0, addCompareType);
                if (!defaultDateCompareType.isEmpty()) {
                    compareTypeList.addAll(0, defaultDateCompareType);// 置顶添加
                }
            }

            // 文本类型支持相似查询
            if ("text".equalsIgnoreCase((String) item.get("type"))
                && entityNumber.equals(fieldEntityNumber)) {
                // SIMILAR is appended last, in group 0 without input, only for text columns whose
                // entryEntity equals the form's entity number, so entry and related fields never
                // get it.
                CompareTypeDto similarType = new CompareTypeDto("SIMILAR", new LocaleString(
                    ResManager.loadKDString("相似", "IDIAlarmFormPlugin_5", "data-idi-formplugin", new Object[0])),
                    false, "", 0, -1, false, false, false, false);
                similarType.setVisible(true);
                compareTypeList.add(similarType);
            }

            // Checked after the additions, so a column whose own types were all removed still
            // stays when group 5 types or SIMILAR were added.
            if (compareTypeList.isEmpty()) {
                colsIterator.remove();
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These fields open child forms on click; click routes them by control key.
        addClickListeners(new String[] {POINT_DEDUCT_CONFIG, KEY_STARTCONDITION});
    }

    /**
     * Fills the new model from the custom parameters: the filter columns for the entity, then the
     * saved rule's texts, vote flag, hover rows, start condition and deduction list, and finally
     * hides the vote checkbox in the no-score analysis mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        String onlyHeadField =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ONLYHEADFIELD);
        IDataModel model = this.getModel();
        // 度量过滤器
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        // With a blank entity number the filter grid gets no columns and no entity number.
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Only head fields are requested when onlyheadfield parses as true; a blank or any
            // other value requests all fields.
            List<Map<String, Object>> cols = FilterGridHelper.getFilterColumns(entityType,
                !StringUtils.isBlank(onlyHeadField) && Boolean.parseBoolean(onlyHeadField));
            String billStatusField = null;
            // Only bill types report a status field; for other entity types it stays null.
            if (entityType instanceof BillEntityType) {
                billStatusField = ((BillEntityType) entityType).getBillStatus();
            }
            checkFilterColumns(cols, billStatusField);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
        }

        String detailConfig =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        String analysisMode =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_ANALYSISMODE);
        boolean isNoScore = AnalysisMode.NOSCORE.getType().equals(analysisMode);
        if (StringUtils.isNotEmpty(detailConfig)) {
            AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            this.getModel().setValue(KEY_SUCCESS_TEXT, alarmConfig.getLocalSuccessText());
            this.getModel().setValue(KEY_FAIL_TEXT, alarmConfig.getLocalFailText());

            this.getModel().setValue(KEY_CHECK_VOTE, alarmConfig.isCheckVote());

            // Hover rows replace the grid only when the saved list is non-empty; otherwise the
            // grid keeps the rows it was created with.
            List<AlarmHoverSettingRow> hoverSetting = alarmConfig.getHoverSetting();
            if (CollectionUtils.isNotEmpty(hoverSetting)) {
                // Existing rows are deleted before exactly hoverSetting.size() rows are created,
                // so item i of the saved list fills row i.
                this.getModel().deleteEntryData("entryentity");
                this.getModel().batchCreateNewEntryRow("entryentity", hoverSetting.size());
                for (int i = 0; i < hoverSetting.size(); i++) {
                    AlarmHoverSettingRow alarmHoverSettingRow = hoverSetting.get(i);
                    alarmHoverSettingRow.setEntityNumber(entityNumber);
                    this.getModel().setValue("propname", alarmHoverSettingRow.getPropName(), i);
                    this.getModel().setValue("propdisplayname",
                        alarmHoverSettingRow.getPropDisplayName(), i);
                    this.getModel().setValue("displayname", alarmHoverSettingRow.getLocalDisplayName(),
                        i);
                }
            }
            IDICondition startCondition = alarmConfig.getStartCondition();
            if (startCondition != null) {
                // The JSON copy is what buildAlarmConfig reads back; the description set next is
                // only for display and is rebuilt in afterBindData.
                model.setValue(KEY_STARTCONDITIONJSON_TAG, IDIJSONUtils.toJsonString(startCondition));
                model.setValue(KEY_STARTCONDITION, String.format(
                    ResManager.loadKDString("%s", "IDIAlarmFormPlugin_14", "data-idi-formplugin", new Object[0]),
                    ExprDescUtils.getExprDesc(startCondition)));
            }

            // 赋值给定分加减分配置相关数据
            List<DeductionGradeConfig> deductionGradeConfigList =
                alarmConfig.getDeductionGradeConfigList();
            // A null or empty list leaves both deduction fields as the model created them.
            if (deductionGradeConfigList != null && !deductionGradeConfigList.isEmpty()) {
                model.setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("已填写",
                    "IDIAlarmFormPlugin_16", "data-idi-formplugin", new Object[0]));
                model.setValue(POINT_DEDUCT_CONFIG_VALUE, IDIJSONUtils.toJsonString(deductionGradeConfigList));
            }
        }

        // Only the visibility changes in the no-score mode; the loaded vote value stays in the
        // model and buildAlarmConfig still writes it back.
        if (isNoScore) {
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_CHECK_VOTE});
        }

    }

    /**
     * Restores the filter grid from the saved rule once data is bound, then rebuilds the start
     * condition description after translating its formula for the entity, and fills the row limit
     * tip; a form with no saved rule skips all of it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        String detailConfig =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTOMPARAM_DETAIL_CONFIG);
        if (StringUtils.isNotEmpty(detailConfig)) {
            AlarmConfig alarmConfig = IDIJSONUtils.cast(detailConfig, AlarmConfig.class);
            filterGrid.SetValue(alarmConfig.getFilterCondition());
            try {
                IDICondition startCondition = alarmConfig.getStartCondition();
                String entityNumber = (String) this.getView().getFormShowParameter()
                    .getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
                // The condition object goes through TranFormulaHelper before getExprDesc describes
                // it, and the result replaces the text set in afterCreateNewData.
                TranFormulaHelper.tranFormula(startCondition, entityNumber, new FormShowParameter());
                getModel().setValue(KEY_STARTCONDITION, String.format(
                    ResManager.loadKDString("%s", "IDIAlarmFormPlugin_14", "data-idi-formplugin", new Object[0]),
                    ExprDescUtils.getExprDesc(startCondition)));
                getView().updateView("flexpanelap");

                // The limit tip is built from the saved filter rows in the same way click builds
                // it from the grid state.
                MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, EntityType> allEntities = billType.getAllEntities();
                Map<String, List<String>> entryMap = parseEntryField(entityNumber, allEntities,
                    alarmConfig.getFilterCondition().getFilterRow());
                // The non-confirm wording is used here, so the tip field shows only the entity
                // caption and the per-entry row counts.
                String limitTips = genLimitTips(billType.getDisplayName().toString(), allEntities, entryMap, false);
                if (StringUtils.isNotBlank(limitTips)) {
                    getModel().setValue(KEY_LIMITTIP, limitTips);
                    getView().updateView(KEY_LIMITTIP);
                }
            }
            catch (Exception ignore) {
                // Any exception in the block is logged at info level with its stack trace and
                // swallowed, so the form still opens with the values set before it.
                SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
            }
        }

    }

    /**
     * Builds the row limit message: for each entry in entryMap, 1600 integer-divided by the number
     * of condition fields on that entry, e.g. three fields give 1600 / 3 = 533 rows. isConfirm
     * picks the longer explanatory heading used in the OK confirmation. An empty map yields an
     * empty string, which callers read as nothing to show.
     */
    private String genLimitTips(String entityCaption, Map<String, EntityType> allEntities,
        Map<String, List<String>> entryMap, boolean isConfirm) {
        if (entryMap.isEmpty()) {
            return "";
        }
        String entryTips;
        StringBuilder sb = new StringBuilder();
        if (isConfirm) {
            String msg = ResManager.loadKDString("当检查项为【事件重复】时，限制同一个分录体的【条件字段个数】×【分录行数】≤1600，因此%s分录体在该检查项下可支持检查的行数如下：",
                "IDIAlarmFormPlugin_18", "data-idi-formplugin", new Object[0]);
            sb.append(String.format(msg, entityCaption));
        } else {
            sb.append(entityCaption);
            sb.append(
                ResManager.loadKDString("分录体可检查行数如下：", "IDIAlarmFormPlugin_20", "data-idi-formplugin", new Object[0]));
        }
        int maxRow = 1600;
        for (Map.Entry<String, List<String>> entry : entryMap.entrySet()) {
            List<String> entryFields = entry.getValue();
            String entryName = entry.getKey();
            // entryName always comes from allEntities through parseEntryField, so the lookup finds
            // a type; the entry's name stands in when its caption is blank.
            EntityType entryType = allEntities.get(entryName);
            String entryDisplayName = entryType.getDisplayName().toString();
            if (StringUtils.isBlank(entryDisplayName)) {
                entryDisplayName = entryName;
            }
            entryTips = ResManager.loadKDString("【%1$s】%2$d行；", "IDIAlarmFormPlugin_19", "data-idi-formplugin",
                new Object[0]);
            String entryTipsFormat =
                String.format(entryTips, entryDisplayName, maxRow / entryFields.size());
            sb.append(entryTipsFormat);
        }
        // Swaps the last character, a full-width semicolon in the default per-entry pattern, for a
        // full stop; a non-empty map guarantees at least one entry was appended.
        sb.replace(sb.length() - 1, sb.length(), "。");
        return sb.toString();
    }

    /**
     * Groups the filter rows' field names by the entry they belong to, in first-seen order,
     * leaving out fields of the main entity and fields that match no entry. Property names of
     * every entry type are indexed first; when two entries share a property name, the one iterated
     * last wins.
     */
    private Map<String, List<String>> parseEntryField(String entityNumber,
        Map<String, EntityType> allEntities, List<SimpleFilterRow> filterRows) {
        Map<String, List<String>> entryMap = new LinkedHashMap<>(10);
        if (CollectionUtils.isEmpty(filterRows)) {
            return entryMap;
        }
        // 分录body字段实体
        Map<String, String> entryMarkMap = new HashMap<>(50);
        for (Map.Entry<String, EntityType> typeEntry : allEntities.entrySet()) {
            if (typeEntry.getValue() instanceof EntryType) {
                for (IDataEntityProperty property : typeEntry.getValue().getProperties()) {
                    entryMarkMap.put(property.getName(), typeEntry.getKey());
                }
            }
        }
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName();
            // 支持非分录与关联分录混合的复杂引用字段
            String[] prop = fieldName.split("\\.");
            String key = null;
            // 尝试每一部分是否为分录体字段
            for (String s : prop) {
                if (entryMarkMap.get(s) != null) {
                    key = entryMarkMap.get(s);
                    break;
                }
            }
            // 本体字段或无效字段不记录
            if (entityNumber.equals(key) || StringUtils.isBlank(key)) {
                continue;
            }
            // Repeated field names are kept, so two rows on the same field count twice in the
            // divisor of genLimitTips.
            if (entryMap.get(key) == null) {
                entryMap.put(key, new ArrayList<>(Collections.singletonList(fieldName)));
            }
            else {
                entryMap.get(key).add(fieldName);
            }
        }
        return entryMap;
    }


    /**
     * Keeps each display field in step with its hidden partner: clearing a hover row's display
     * name clears its property name, and emptying the deduction marker clears its JSON.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        if ("propdisplayname".equals(name)) {
            if (ObjectUtils.isEmpty(changeData.getNewValue())) {
                model.setValue("propname", null);
            }
        } else if (POINT_DEDUCT_CONFIG.equals(name)) {
            // 字段发生变化时，若点击字段时的值为空，则需要把【点分配置关联的具体数据】字段置空
            String pointDeductConfig = (String)getModel().getValue(POINT_DEDUCT_CONFIG);
            if (kd.bos.util.StringUtils.isEmpty(pointDeductConfig)) {
                getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, "");
            }
        }
    }

    /**
     * OK validates, then either returns the built config at once or, when any condition field lies
     * on an entry, first asks for confirmation with the row limits and leaves the return to
     * confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            boolean flag = this.validate();
            if (flag) {
                String entityNumber =
                    (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
                MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, EntityType> allEntities = billType.getAllEntities();
                FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
                // The filter rows are read from the grid's current state, not from the model.
                FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                Map<String, List<String>> entryMap = parseEntryField(entityNumber, allEntities,
                    filterCondition.getFilterRow());
                String comlimitTips =
                    genLimitTips(billType.getDisplayName().toString(), allEntities, entryMap, true);
                String limitTips = genLimitTips(billType.getDisplayName().toString(), allEntities, entryMap, false);
                // genLimitTips is blank only when no filter row lies on an entry, so the prompt
                // appears whenever an entry field is used in a condition.
                if (StringUtils.isNotBlank(limitTips)) {
                    // The short tip is stored before the prompt, so it stays shown even if the
                    // user cancels.
                    this.getModel().setValue(KEY_LIMITTIP, limitTips);
                    this.getView().showConfirm(comlimitTips, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(KEY_LIMITOK, this));
                } else {
                    AlarmConfig alarmObj = buildAlarmConfig();
                    // The parent receives the AlarmConfig as a JSON string, then this form closes.
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(alarmObj));
                    this.getView().close();
                }
            }
        } else if ("propdisplayname".equals(key)) {
            showFieldSelectList();
        } else if (KEY_STARTCONDITION.equals(key)) { // 检查执行条件点击触发
            showStartConditionForm();
        } else if (POINT_DEDUCT_CONFIG.equals(key)) { // 给定分加减分配置
            showPointDeductConfig();
        }
    }

    /**
     * Reads the filter grid state and the model into a new AlarmConfig; hover rows get an empty
     * entity number, and the start condition comes only from the JSON field, staying null when
     * that field is empty.
     */
    private AlarmConfig buildAlarmConfig() {
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        FilterGridState filterGridState = filterGrid.getFilterGridState();
        AlarmConfig alarmObj = new AlarmConfig();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        alarmObj.setFilterCondition(filterCondition);
        alarmObj.setLocalSuccessText(IDIStringUtils
            .ormLocaleToLocate((OrmLocaleValue)this.getModel().getValue(KEY_SUCCESS_TEXT)));
        alarmObj.setLocalFailText(
            IDIStringUtils.ormLocaleToLocate((OrmLocaleValue)this.getModel().getValue(KEY_FAIL_TEXT)));
        alarmObj.setCheckVote((Boolean)this.getModel().getValue(KEY_CHECK_VOTE));

        // One hover row per grid row, in grid order; validate has already required a property name
        // on each.
        List<AlarmHoverSettingRow> hoverSettingRows = new ArrayList<>();
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("entryentity")) {
            String propName = dynamicObject.getString("propname");
            String propDisplayName = dynamicObject.getString("propdisplayname");
            LocaleString displayname = IDIStringUtils
                .ormLocaleToLocate((OrmLocaleValue)dynamicObject.get("displayname"));
            hoverSettingRows
                .add(new AlarmHoverSettingRow(propName, propDisplayName, "", displayname));
        }
        alarmObj.setHoverSetting(hoverSettingRows);

        String generalPointDeduct = (String) getModel().getValue(POINT_DEDUCT_CONFIG_VALUE);
        // The deduction list comes from the JSON field, not from the display marker.
        List<DeductionGradeConfig> deductionGradeConfigList =
            IDIJSONUtils.jsonCastToList(generalPointDeduct, DeductionGradeConfig.class);
        alarmObj.setDeductionGradeConfigList(deductionGradeConfigList);

        IDICondition startCondition = null;
        String startConditionJson = (String)this.getModel().getValue(KEY_STARTCONDITIONJSON_TAG);
        if (kd.bos.util.StringUtils.isNotEmpty(startConditionJson)) {
            startCondition = IDIJSONUtils.cast(startConditionJson, IDICondition.class);
        }
        alarmObj.setStartCondition(startCondition);
        return alarmObj;
    }

    /**
     * Opens the deduction editor modally with the current JSON and the analysis mode this form
     * received; its result comes back in closedCallBack under FORMID_IDI_GENERAL_POINT_DEDUCT.
     */
    private void showPointDeductConfig() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_GENERAL_POINT_DEDUCT);
        showParameter.setCloseCallBack(
            new CloseCallBack(this, FORMID_IDI_GENERAL_POINT_DEDUCT));
        showParameter.getCustomParams().put(POINT_DEDUCT_CONFIG_VALUE,
            this.getModel().getValue(POINT_DEDUCT_CONFIG_VALUE));
        showParameter.getCustomParams().put(KEY_ANALYSIS_MODE, this.getView().getFormShowParameter().getCustomParam(KEY_ANALYSIS_MODE));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the condition editor modally for the entity; the JSON passed in may be null for a rule
     * without a start condition.
     */
    private void showStartConditionForm() {
        String entityNumber =
            (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (entityNumber == null) {// 只有选择了单据以后才可以选字段
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源单的“单据类型”。",
                "IDIAlarmFormPlugin_15", "data-idi-formplugin", new Object[0]));
            return;
        }
        String conditionJson = (String) this.getModel().getValue(KEY_STARTCONDITIONJSON_TAG);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_IDI_CONDITION_EDIT);
        // The stored JSON is passed as formula so the editor starts from the current condition.
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SET_START_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks, in order, that the filter grid has rows, that bracket counts balance, and that every
     * hover row has a field that is not on an entry unused by the conditions; the first failure
     * shows a message and returns false.
     */
    private boolean validate() {
        String entityNumber =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        List<String> limitSelectEntryNumbers = getLimitSelectEntryNumbers();
        // The set holds every entry of the entity that no filter row refers to; a hover field
        // whose first dot-separated part names one of these entries is rejected below.
        Set<String> inValidEntryEntityNumbers =
            EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().keySet().stream()
                .filter(number -> !number.equals(entityNumber))
                .filter(number -> !limitSelectEntryNumbers.contains(number))
                .collect(Collectors.toSet());
        FilterGrid filterGrid = this.getView().getControl(KEY_FILTERGRID);
        FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // An empty condition list stops the save with an error.
        if (CollectionUtils.isEmpty(filterCondition.getFilterRow())) {
            this.getView().showErrorNotification(ResManager.loadKDString("“条件配置”不能为空。",
                "IDIAlarmFormPlugin_17", "data-idi-formplugin", new Object[0]));
            return false;
        }
        // Only totals are compared, each bracket string adding its length: rows with "((" and ")"
        // plus a row with ")" give 2 and 2 and pass.
        int leftBracketCount = 0;
        int rightBracketCount = 0;
        for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
            leftBracketCount += simpleFilterRow.getLeftBracket().length();
            rightBracketCount += simpleFilterRow.getRightBracket().length();
        }
        if (leftBracketCount != rightBracketCount) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("表达式有语法错误：左括号与右括号不匹配，请重新设置。",
                    "IDIAlarmFormPlugin_12", "data-idi-formplugin", new Object[0]));
            return false;
        }
        // 校验是否缺行，可选范围是否正确
        int index = 1;
        // index counts hover rows from 1 so the message can name the failing row.
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("entryentity")) {
            String propName = dynamicObject.getString("propname");
            if (StringUtils.isBlank(propName)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请完整录入悬停展示字段。", "IDIAlarmFormPlugin_13",
                        "data-idi-formplugin", new Object[0]));
                return false;
            }
            // Example: with entries E1 and E2 and conditions only on E1, a hover field E2.x fails
            // here and the message names its row number.
            if (inValidEntryEntityNumbers.contains(propName.split("\\.")[0])) {
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString(
                        "悬停信息第%d行所选择的字段不在检查条件的分录字段范围内，请重新选择。",
                        "IDIAlarmFormPlugin_10", "data-idi-formplugin", new Object[0]), index));
                return false;
            }
            index++;
        }
        return true;
    }


    /**
     * Opens the field list modally for the current hover row, passing the field already chosen
     * and, as limitfields, the entries the conditions use.
     */
    private void showFieldSelectList() {
        String entityNumber =
            (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("idi_fieldlist");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("entitynumber", entityNumber);
        // The hover grid's current row picks the value shown; closedCallBack later writes the pick
        // into the current row again.
        String selectedPropName =
            (String) this.getModel().getValue("propname",
                this.getModel().getEntryCurrentRowIndex("entryentity"));
        // 支持引用分录时，需要去除前缀分录标识
        if (StringUtils.isNotBlank(selectedPropName)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber)
                .getProperty(selectedPropName.split("\\.")[0]);
            // When the first part of the stored name is an entry property, the entry prefix is cut
            // off, e.g. entry.ab becomes ab; a name with fewer than two characters after the first
            // dot, such as entry.a, is passed unchanged.
            if (property instanceof EntryProp) {
                int pointIndex = selectedPropName.indexOf(".");
                if (pointIndex > -1 && pointIndex + 1 < selectedPropName.length() - 1)
                    selectedPropName =
                        selectedPropName.substring(selectedPropName.indexOf(".") + 1);
            }
        }
        fsp.setCustomParam("currentSelectField", selectedPropName);
        // Recomputed from the filter grid on each opening, so conditions changed since the last
        // pick are reflected.
        fsp.setCustomParam("limitfields", getLimitSelectEntryNumbers());
        fsp.setCloseCallBack(new CloseCallBack(this, "fieldSelectPageCloseBack"));
        this.getView().showForm(fsp);
    }

    /**
     * Lists, without duplicates and in first-seen order, the entry types that own the first part
     * of any filter row's field name; head fields add nothing.
     */
    private List<String> getLimitSelectEntryNumbers() {
        String entityNumber =
            (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAMKEY_ENTITY_NUMBER);
        List<String> limitEntryEntityNumberList = new ArrayList<>(4);
        Map<String, IDataEntityProperty> allFields =
            EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        List<SimpleFilterRow> filterRows = ((FilterGrid)this.getControl(KEY_FILTERGRID))
            .getFilterGridState().getFilterCondition().getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName().split("\\.")[0];
            // The first part must be a known field of the entity, since its parent type is read
            // without a check.
            IDataEntityType parentEntityType = allFields.get(fieldName).getParent();
            String parentNumber = parentEntityType.getName();

            if (!limitEntryEntityNumberList.contains(parentNumber)
                && parentEntityType instanceof EntryType) {
                limitEntryEntityNumberList.add(parentNumber);
            }
        }
        return limitEntryEntityNumberList;
    }

    /**
     * Caps the hover grid: a newentry operation is cancelled with a tip once the grid already has
     * four rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        if (StringUtils.equals("newentry", keyName)) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if (entryRowCount >= 4) {
                this.getView().showTipNotification(ResManager.loadKDString("悬停信息只支持新增4行分录。",
                    "IDIAlarmFormPlugin_11", "data-idi-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Writes child form results back: the first non-null picked field fills the current hover row,
     * a start condition goes through dealReturnStartCondition, and a deduction list updates both
     * deduction fields. A null result leaves the form unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        if (("fieldSelectPageCloseBack".equals(actionId))
            && closedCallBackEvent.getReturnData() != null) {
            // The field list returns rows of property name then display name; only the first
            // non-null row is used.
            String[][] returnData = (String[][]) closedCallBackEvent.getReturnData();
            int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            for (String[] field : returnData) {
                if (field == null) {
                    continue;
                }
                this.getModel().setValue("propname", field[0], currentIndex);
                this.getModel()
                    .setValue("propdisplayname", String
                        .format(ResManager.loadKDString("%s", "IDIAlarmFormPlugin_9", "data-idi-formplugin", new Object[0]), field[1]), currentIndex);
                break;
            }
        } else if (ACTIONID_SET_START_CONDITION.equals(actionId)) {
            if (result != null) {
                dealReturnStartCondition(result.toString());
            }
        } else if (FORMID_IDI_GENERAL_POINT_DEDUCT.equals(actionId)) {
            if (result != null) {
                List<DeductionGradeConfig> resultList = IDIJSONUtils.jsonCastToList((String)result, DeductionGradeConfig.class);
                // An empty list clears the marker so the field reads as not filled in.
                if (resultList.isEmpty()) {
                    this.getModel().setValue(POINT_DEDUCT_CONFIG, "");
                } else {
                    this.getModel().setValue(POINT_DEDUCT_CONFIG, ResManager.loadKDString("已填写",
                            "IDIAlarmFormPlugin_16", "data-idi-formplugin", new Object[0]));
                }
                // The JSON is written after the marker, so it holds the returned string even when
                // the list is empty.
                this.getModel().setValue(POINT_DEDUCT_CONFIG_VALUE, result);
            }
        }
    }

    /**
     * An empty string changes nothing; JSON that parses to null clears both the description and
     * the JSON field; otherwise the description comes from the parsed condition and the raw string
     * is stored.
     */
    private void dealReturnStartCondition(String conditionJson) {
        if (kd.bos.util.StringUtils.isNotEmpty(conditionJson)) {
            IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
            if (condition == null) {
                this.getModel().setValue(KEY_STARTCONDITION, "");
                this.getModel().setValue(KEY_STARTCONDITIONJSON_TAG, "");
            } else {
                String exprTran = ExprDescUtils.getExprDesc(condition);
                this.getModel().setValue(KEY_STARTCONDITION, String.format(
                    ResManager.loadKDString("%s", "IDIAlarmFormPlugin_14", "data-idi-formplugin", new Object[0]), exprTran));
                this.getModel().setValue(KEY_STARTCONDITIONJSON_TAG, conditionJson);
            }
        }
    }

    /**
     * Every F7 click in the filter grid is cancelled, whatever the field.
     */
    @Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
        // 禁止的F7
        filterGridF7ClickEvent.setCancel(true);
    }

    /**
     * Finishes the OK flow after the row limit prompt: only a result whose value equals Yes builds
     * and returns the config and closes the form; any other result leaves the form open for edits.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (KEY_LIMITOK.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.getValue() == result.getValue()) {
                AlarmConfig alarmObj = buildAlarmConfig();
                this.getView().returnDataToParent(SerializationUtils.toJsonString(alarmObj));
                this.getView().close();
            }
        }
    }

}

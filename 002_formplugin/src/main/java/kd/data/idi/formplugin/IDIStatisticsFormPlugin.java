/*
 * Edits one statistics rule for a target bill: the target bill type, a filter condition, how
 * results are grouped, and the rows that say which values to compute and how to name them. The
 * result is returned to the parent form as StatisticsConfig JSON. The caller's detailConfig JSON
 * is unpacked in afterCreateNewData. handleStatisticsPageLogic is the hub that every change
 * handler calls. It uses the condition JSON and the grouping type to decide which panels show,
 * which entries are cleared or refilled, and which combo options load. A condition with a "last"
 * compare type uses a simple entry with no grouping; any other condition needs a header or entry
 * grouping type. The page cache holds three values: the last condition JSON, used to compare old
 * and new conditions; a "mark" flag that stops a second prompt when a target bill change is
 * undone; and the entry key the statistics-field combo was last loaded for.
 */
package kd.data.idi.formplugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.util.ExpressionTranslator;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.IDIStringUtils;

/**
 * 目标单配置页
 */
public class IDIStatisticsFormPlugin extends AbstractFormPlugin {

    /**
     * Its value is a DynamicObject. Its primary key is cast to String and passed to
     * EntityMetadataCache as the entity number, so every field lookup on this page depends on it.
     */
    private static final String KEY_TARGET_BILL_TYPE = "targetbilltype";

    /**
     * Holds only the readable description of the condition. Clicking this field opens the
     * condition editor, and a change to it drives the page rebuild in propertyChanged.
     */
    private static final String KEY_CONDITION = "condition";

    /**
     * Serialized IDICondition that the description above is made from. It is written before the
     * description, so the description's change handler can read the new JSON.
     */
    private static final String KEY_CONDITION_JSON = "condition_json";

    /**
     * Panel for the grouping type and its fields. It stays hidden until a non-"last" condition
     * exists.
     */
    private static final String KEY_DIM_FLEX = "dimflex";

    /**
     * Holds a StatisticsConfig.DimFieldType type string. It is compared with the HEADER and ENTRY
     * types ignoring case, and an empty value means no grouping has been chosen.
     */
    private static final String KEY_DIM_FIELD_TYPE = "dimfieldtype";

    /**
     * Panel for the data processing rows, shown once a grouping type is chosen or a "last"
     * condition applies.
     */
    private static final String KEY_PROCESS_CONFIG_FLEX = "processconfigflex";

    private static final String KEY_DIM_PROP_NAME_FLEX = "dimpropnameflex";

    /**
     * Combo of grouping fields. Its options are loaded together with the statistics-field combo in
     * initDimPropNameCombo.
     */
    private static final String KEY_DIM_PROP_NAME = "dimpropname";

    private static final String KEY_SHOW_FIELD_FLEX = "showfieldflex";

    /**
     * Optional field shown next to each group. Its options come only from initShowField, and any
     * change to it empties the rename value below.
     */
    private static final String KEY_SHOW_FIELD = "showfield";

    /**
     * Localized display name for the show field. It is stored in the model as an OrmLocaleValue
     * and converted to a LocaleString on save.
     */
    private static final String KEY_RENAME_SHOW_FIELD = "renameshowfield";

    private static final String KEY_DIM_ENTRY_ENTITY_FLEX = "dimentryentityflex";

    /**
     * Processing rows used with a grouping type. Each row holds a method, a processed field, a
     * result name and, for the LAST method, a date field.
     */
    private static final String KEY_DIM_ENTRY_ENTITY = "dimentryentity";

    /**
     * 处理方式
     */
    private static final String KEY_METHOD = "method";

    /**
     * 处理字段
     */
    private static final String KEY_PROP_NAME_DIM = "propnamedim";

    /**
     * 处理结果名称
     */
    private static final String KEY_DISPLAY_NAME_DIM = "displaynamedim";

    /**
     * 日期字段
     */
    private static final String KEY_LAST_TIME_PROP_NAME = "lasttimepropname";

    /**
     * 无维度分录
     */
    private static final String KEY_NO_DIM_ENTRY_ENTITY_FLEX = "nodimentryentityflex";

    /**
     * Processing rows used when the condition has a "last" compare type. Each row has only a field
     * and a display name, and save gives every row the DISPLAY method.
     */
    private static final String KEY_NO_DIM_ENTRY_ENTITY = "nodimentryentity";

    /**
     * 处理字段
     */
    private static final String KEY_PROP_NAME_NO_DIM = "propnamenodim";

    /**
     * 处理结果名称
     */
    private static final String KEY_DISPLAY_NAME_NO_DIM = "displaynamenodim";

    /**
     * 确定
     */
    private static final String KEY_BTN_OK = "btnok";

    /**
     * Form id of the modal condition editor that showConditionForm opens.
     */
    private static final String FORM_ID_IDI_STAT_TARGET_CONFIG = "idi_stat_target_config";

    /**
     * Read from this page's own show parameter as the source entity number, and also passed under
     * the same key to the condition editor.
     */
    private static final String CustomParamKey_ENTITY_NUMBER = "entitynumber";

    /**
     * Carries the condition JSON to the condition editor and back again in its returned map.
     */
    private static final String CustomParamKey_FORMULA = "formula";

    /**
     * Passes the target bill's primary key to the condition editor.
     */
    private static final String CustomParamKey_TARGETENTITY_NUMBER = "targetEntityNumber";

    /**
     * Custom parameter holding a saved StatisticsConfig as JSON. When it is absent the page opens
     * as a new, empty configuration.
     */
    private static final String CustomParamKey_DETAIL_CONFIG = "detailConfig";

    /**
     * Action id that closedCallBack uses to recognise the condition editor closing.
     */
    private static final String ACTION_ID_SET_TARGET_CONDITION = "setTargetCondition";

    /**
     * Row add and copy operations on the processing entry. beforeDoOperation caps these at four
     * rows when the grouping type is ENTRY.
     */
    private static final String KEY_OPERATE_DIMNEWENTRY = "dimnewentry";

    private static final String KEY_OPERATE_DIMCOPYENTRYROW = "dimcopyentryrow";

    /**
     * Row add and copy operations on the entry with no grouping. These are capped at five rows
     * when the condition is "last three times".
     */
    private static final String KEY_OPERATE_NODIMNEWENTRY = "nodimnewentry";

    private static final String KEY_OPERATE_NODIMCOPYENTRYROW = "nodimcopyentryrow";

    /**
     * Callback id of the confirm box shown before a target bill change wipes the configuration.
     */
    private static final String CONFIRM_MODIFY_SOURCEBILL = "confirm_modify_sourcebill";

    /**
     * Combo column of the statistics field entry. Its values are full field names whose text
     * before the first dot is taken as the owning entry key.
     */
    private static final String STATISTICS_FIELD = "statisticsfield";

    /**
     * Localized rename for each statistics field. It is saved as a list that runs parallel to the
     * list of field names.
     */
    private static final String RENAME_STATISTICS = "renamestatistics";

    /**
     * Entry holding up to three statistics fields, all of which must belong to one entry.
     */
    private static final String DIMPROP_ENTRY = "dimpropentry";

    /**
     * Page cache key for the entry key that the statistics-field combo was last filtered to.
     * updateStatisticsField uses it to skip reloading.
     */
    private static final String STATISTICS_ENTRY_NUMBER = "statisticsentrynumber";

    /**
     * Fills the page from the caller's saved configuration, or hides the grouping and processing
     * panels when there is none.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String detailConfig = (String) formShowParameter.getCustomParam(CustomParamKey_DETAIL_CONFIG);
        // A null or empty detailConfig means a new rule, so only the target bill and condition
        // fields stay visible.
        if (!StringUtils.isNotEmpty(detailConfig)) {
            view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX);
        } else {
            StatisticsConfig statisticsConfig = IDIJSONUtils.cast(detailConfig, StatisticsConfig.class);
            // The target bill is set before the condition fields. basicPropertyChanged clears the
            // condition whenever the target bill changes, so this order lets the restored
            // condition survive.
            model.setValue(KEY_TARGET_BILL_TYPE, statisticsConfig.getTargetBillType());
            IDICondition condition = statisticsConfig.getCondition();
            model.setValue(KEY_CONDITION_JSON, IDIJSONUtils.toJsonString(condition));
            // The description may be null; an empty string is used then, and validate later treats
            // that as a missing condition.
            model.setValue(KEY_CONDITION, condition.getDescription() != null
                ? condition.getDescription().getLocaleValue() : "");
            // Custom times are stored only when positive, as text in the customerlast field, which
            // save parses back into an int.
            if (statisticsConfig.getCustomTimes() > 0) {
                model.setValue("customerlast", String.valueOf(statisticsConfig.getCustomTimes()));
            }
            List<StatisticsConfig.DataProcessConfig> processConfigList = statisticsConfig.getProcessConfigList();
            String dimFieldType = statisticsConfig.getDimFieldType() != null
                ? statisticsConfig.getDimFieldType().getType() : "";
            String dimPropName = statisticsConfig.getDimPropName();
            // The saved statistics fields are joined into one string, which getMulDimPropList
            // later splits on commas.
            String dimPropNames = statisticsConfig.getDimPropNameSting(dimPropName);
            String showField = statisticsConfig.getShowField();
            LocaleString renameShowField = statisticsConfig.getLocalRenameShowField();
            // Passing false for the change flag makes the ENTRY branch rebuild its combos and put
            // back the saved grouping field, show field and rename. The saved renames are passed
            // as a list whose order matches the statistics field order.
            this.handleStatisticsPageLogic(IDIJSONUtils.toJsonString(condition), processConfigList,
                    dimFieldType, dimPropName, showField, renameShowField, false, dimPropNames,
                    statisticsConfig.getLocalRenameDimPropNames());
        }
        // The current condition JSON is cached so a later edit can compare the old condition with
        // the new one. By the time propertyChanged runs, the model already holds the new JSON.
        if (this.getModel().getValue(KEY_CONDITION_JSON) != null) {
            this.getPageCache().put(KEY_CONDITION_JSON, (String) this.getModel().getValue(KEY_CONDITION_JSON));
        }
    }

    /**
     * Runs the saved condition through ExpressionTranslator again, with the target and source
     * entity numbers, then refreshes the description text.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any exception here, including a null target bill, is logged and swallowed, so the page
        // still opens with the description set in afterCreateNewData.
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String detailConfig = (String) formShowParameter.getCustomParam(CustomParamKey_DETAIL_CONFIG);
            if (StringUtils.isNotEmpty(detailConfig)) {
                StatisticsConfig statisticsConfig = IDIJSONUtils.cast(detailConfig, StatisticsConfig.class);
                IDICondition condition = statisticsConfig.getCondition();
                if (condition != null) {
                    DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
                    String sourceBill = this.getSourceEntityNumber();
                    ExpressionTranslator.tranFilterCondition(condition, targetBill.getPkValue().toString(), sourceBill,
                        "", false, false, "");
                    this.getModel().setValue(KEY_CONDITION, condition.getDescription() != null
                        ? condition.getDescription().getLocaleValue() : "");
                    // Sends the updated description to the client by refreshing the flexpanelap1
                    // panel.
                    this.getView().updateView("flexpanelap1");
                }
            }
        } catch (Exception ignore) {
            SchemaExecutorLogger.info("IDI multi-language exception" + Arrays.toString(ignore.getStackTrace()));
        }
    }

    /**
     * Rebuilds the lower part of the page from a condition JSON plus optional saved values; change
     * handlers pass nulls to start fresh. There are three outcomes. With no condition or no target
     * bill, everything is cleared and hidden. With a "last" condition, only the entry with no
     * grouping is used. Otherwise the grouping type decides between the header and entry layouts.
     * A true dimPropNameChangeFlag means only the statistics fields changed, so the ENTRY branch
     * keeps the grouping field and show field and does not reload their combos.
     */
    private void handleStatisticsPageLogic(String conditionJson,
        List<StatisticsConfig.DataProcessConfig> processConfigList, String dimFieldType, String dimPropName,
        String showField, LocaleString renameShowField, boolean dimPropNameChangeFlag, String dimPropNames,
        List<LocaleString> renameDimProps) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Either input missing resets every dependent value, including all three entries, so no
        // stale rows can be saved against a different condition.
        if (StringUtils.isEmpty(conditionJson) || model.getValue(KEY_TARGET_BILL_TYPE) == null) {
            // 如果条件为空或者目标单为空，则不展示下面的内容，分类字段也不展示
            model.setValue(KEY_CONDITION_JSON, "");
            model.setValue(KEY_CONDITION, "");
            view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX);
            model.setValue(KEY_DIM_FIELD_TYPE, "");
            model.setValue(KEY_DIM_PROP_NAME, "");
            model.deleteEntryData(DIMPROP_ENTRY);
            model.setValue(KEY_SHOW_FIELD, "");
            model.setValue(KEY_RENAME_SHOW_FIELD, new LocaleString(""));
            model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
            model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
            return;
        }
        // 时间过滤为“最近”类条件时，不录入分类字段和维度字段，否则需要录入
        IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
        // Computed once because it selects between two layouts that use different entries and
        // combo controls.
        boolean lastTimeFlag = this.isLastTimes(condition);
        if (lastTimeFlag) {
            // 不维护分类字段
            model.setValue(KEY_DIM_FIELD_TYPE, "");
            model.setValue(KEY_DIM_PROP_NAME, "");
            model.deleteEntryData(DIMPROP_ENTRY);
            model.setValue(KEY_SHOW_FIELD, "");
            model.setValue(KEY_RENAME_SHOW_FIELD, new LocaleString(""));
            model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
            view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX,
                KEY_DIM_ENTRY_ENTITY_FLEX);
            view.setVisible(Boolean.TRUE, KEY_PROCESS_CONFIG_FLEX, KEY_NO_DIM_ENTRY_ENTITY_FLEX);
            // The entry is always emptied first, so restored or blank rows never pile up on rows
            // that are already there.
            model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
            // Two blank starter rows are added when nothing was saved. validate later removes rows
            // whose field is still empty.
            if (processConfigList == null || processConfigList.isEmpty()) {
                model.createNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY);
                model.createNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY);
            } else {
                // The saved rows are loaded in one batch between beginInit and endInit, and
                // updateView then sends them to the client.
                AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                abstractModel.beginInit();
                TableValueSetter tvs = new TableValueSetter();
                tvs.addField(KEY_PROP_NAME_NO_DIM);
                tvs.addField(KEY_DISPLAY_NAME_NO_DIM);
                for (StatisticsConfig.DataProcessConfig processConfig : processConfigList) {
                    // Values are given in the same order as the addField calls above: field, then
                    // display name.
                    tvs.addRow(processConfig.getPropName(), processConfig.getLocalDisplayName());
                }
                abstractModel.batchCreateNewEntryRow(KEY_NO_DIM_ENTRY_ENTITY, tvs);
                abstractModel.endInit();
                this.getView().updateView(KEY_NO_DIM_ENTRY_ENTITY);
            }
            // Loads the field options. Because this condition is a "last" type, initPropNameComb
            // puts them into the entry with no grouping and does not filter by type.
            this.initPropNameComb(IDIJSONUtils.toJsonString(condition));
        } else {
            // 维护字段,先处理dim_field的选择
            // 清理无维度配置
            model.deleteEntryData(KEY_NO_DIM_ENTRY_ENTITY);
            view.setVisible(Boolean.FALSE, KEY_NO_DIM_ENTRY_ENTITY_FLEX);
            view.setVisible(Boolean.TRUE, KEY_DIM_FLEX);
            // An empty or null type is written as given and leads to the branch that clears the
            // grouping values.
            model.setValue(KEY_DIM_FIELD_TYPE, dimFieldType);
            if (StringUtils.isNotEmpty(dimFieldType)) {
                // 分类字段选择则出现数据处理信息
                view.setVisible(Boolean.TRUE, KEY_PROCESS_CONFIG_FLEX);
                if (StatisticsConfig.DimFieldType.HEADER.getType().equalsIgnoreCase(dimFieldType)) {
                    // 分类字段为“表头字段”
                    view.setVisible(Boolean.TRUE, KEY_DIM_ENTRY_ENTITY_FLEX);
                    // Header grouping has no grouping field, show field or date field, so these
                    // are cleared and hidden. The date column is hidden because only the ENTRY
                    // method list offers LAST.
                    model.setValue(KEY_DIM_PROP_NAME, "");
                    model.deleteEntryData(DIMPROP_ENTRY);
                    model.setValue(KEY_SHOW_FIELD, "");
                    model.setValue(KEY_RENAME_SHOW_FIELD, new LocaleString(""));
                    view.setVisible(Boolean.FALSE, KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX, "lasttimepropname");
                    // Cleared before refilling, so restored rows replace the current ones.
                    model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
                    // 回填数据处理分录
                    if (processConfigList == null || processConfigList.isEmpty()) {
                        model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                        model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                    } else {
                        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                        abstractModel.beginInit();
                        TableValueSetter tvs = new TableValueSetter();
                        tvs.addField(KEY_METHOD);
                        tvs.addField(KEY_PROP_NAME_DIM);
                        tvs.addField(KEY_DISPLAY_NAME_DIM);
                        for (StatisticsConfig.DataProcessConfig processConfig : processConfigList) {
                            tvs.addRow(processConfig.getMethod(), processConfig.getPropName(),
                                    processConfig.getLocalDisplayName());
                        }
                        abstractModel.batchCreateNewEntryRow(KEY_DIM_ENTRY_ENTITY, tvs);
                        abstractModel.endInit();
                        this.getView().updateView(KEY_DIM_ENTRY_ENTITY);
                    }
                    // The method options must be loaded before the rows are edited. RANK is
                    // offered only when the target bill is the source bill.
                    this.initMethodComb(StatisticsConfig.DimFieldType.HEADER);
                    this.initPropNameComb(IDIJSONUtils.toJsonString(condition));
                } else {
                    // 分类字段选择为“分录字段”时候，维度字段/展示字段/分录信息都需要维护,如果只是统计字段改变，不要删除维度字段/展示字段
                    if (!dimPropNameChangeFlag) {
                        view.setVisible(Boolean.TRUE, KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX);
                        // Reloads the grouping and statistics combos with every entry field of the
                        // target bill, and drops the cached entry key.
                        this.initDimPropNameCombo();
                        // initShowField empties the show field and its rename, so the saved values
                        // are written back only after it has run.
                        this.initShowField(dimPropNames);
                        model.setValue(KEY_DIM_PROP_NAME, dimPropName);
                        model.setValue(KEY_SHOW_FIELD, showField);
                        model.setValue(KEY_RENAME_SHOW_FIELD, renameShowField);
                        this.initMethodComb(StatisticsConfig.DimFieldType.ENTRY);
                        // 初始化日期字段选择
                        this.initTimePropComb(IDIJSONUtils.toJsonString(condition));
                    }
                    // The processing entry is rebuilt every time, including when only the
                    // statistics fields changed.
                    model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
                    if (StringUtils.isNotEmpty(dimPropNames)) {
                        // 维度字段存在,存在则需要展示dimentity返回数据
                        if (renameDimProps == null) {
                            // A missing rename list becomes empty, so the index lookup below gives
                            // every field a blank rename rather than failing.
                            renameDimProps = Collections.emptyList();
                        }
                        // The date column is made visible again in case the header layout hid it
                        // earlier.
                        view.setVisible(Boolean.TRUE, KEY_DIM_ENTRY_ENTITY_FLEX, KEY_LAST_TIME_PROP_NAME);
                        // 回填数据处理分录
                        if (processConfigList == null || processConfigList.isEmpty()) {
                            model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                            model.createNewEntryRow(KEY_DIM_ENTRY_ENTITY);
                        } else {
                            AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
                            abstractModel.beginInit();
                            TableValueSetter tvs = new TableValueSetter();
                            tvs.addField(KEY_METHOD);
                            tvs.addField(KEY_PROP_NAME_DIM);
                            tvs.addField(KEY_DISPLAY_NAME_DIM);
                            tvs.addField(KEY_LAST_TIME_PROP_NAME);
                            for (StatisticsConfig.DataProcessConfig processConfig : processConfigList) {
                                tvs.addRow(processConfig.getMethod(), processConfig.getPropName(),
                                        processConfig.getLocalDisplayName(), processConfig.getLastTimePropName());
                            }
                            abstractModel.batchCreateNewEntryRow(KEY_DIM_ENTRY_ENTITY, tvs);
                            // 统计字段
                            List<String> mulDimPropList = this.getMulDimPropList(dimPropNames);
                            if (!mulDimPropList.isEmpty()) {
                                TableValueSetter dimTvs = new TableValueSetter();
                                dimTvs.addField(STATISTICS_FIELD);
                                dimTvs.addField(RENAME_STATISTICS);
                                for (int i = 0; i < mulDimPropList.size(); i++) {
                                    // Renames are matched to fields by position. For example, with
                                    // three fields and two saved renames, the third field gets an
                                    // empty rename.
                                    LocaleString rename = i < renameDimProps.size()
                                            ? renameDimProps.get(i) : new LocaleString("");
                                    dimTvs.addRow(mulDimPropList.get(i), rename);
                                    // Narrows the statistics combo to the entry of each field.
                                    // Because the entry key is cached, only the first field of a
                                    // given entry reloads the options.
                                    this.updateStatisticsField(mulDimPropList.get(i));
                                }
                                abstractModel.batchCreateNewEntryRow(DIMPROP_ENTRY, dimTvs);
                            }
                            abstractModel.endInit();
                            this.getView().updateView(KEY_DIM_ENTRY_ENTITY);
                        }
                        // Field options are limited to numeric fields of the entry that owns the
                        // first statistics field.
                        this.initPropNameComb(IDIJSONUtils.toJsonString(condition));
                    } else {
                        // Without statistics fields there is nothing to process, so the processing
                        // panel stays hidden.
                        view.setVisible(Boolean.FALSE, KEY_DIM_ENTRY_ENTITY_FLEX);
                    }
                }
                // 展示处理方式对应的处理表字段锁定或者值的清空
                if (processConfigList != null && !processConfigList.isEmpty()) {
                    for (int rowIndex = 0; rowIndex < processConfigList.size(); rowIndex++) {
                        StatisticsConfig.DataProcessConfig processConfig = processConfigList.get(rowIndex);
                        this.methodChange(
                                processConfig.getMethod() != null ? processConfig.getMethod().getType() : "",
                               rowIndex);
                    }
                }
            } else {
                // 清理掉分类字段已经下面维护的值
                model.setValue(KEY_DIM_PROP_NAME, "");
                model.deleteEntryData(DIMPROP_ENTRY);
                model.setValue(KEY_SHOW_FIELD, "");
                model.setValue(KEY_RENAME_SHOW_FIELD, new LocaleString(""));
                model.deleteEntryData(KEY_DIM_ENTRY_ENTITY);
                view.setVisible(Boolean.FALSE, KEY_DIM_PROP_NAME_FLEX, KEY_SHOW_FIELD_FLEX, KEY_DIM_ENTRY_ENTITY_FLEX);
            }
        }
    }

    /**
     * Makes the condition description and the OK button clickable, so both are handled in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_CONDITION, KEY_BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            // The condition is edited only through the modal editor; the description field is not
            // typed into.
            case KEY_CONDITION:
                this.showConditionForm();
                break;
            case KEY_BTN_OK:
                // validate may delete blank rows from the model. save runs only after it passes,
                // then the JSON goes to the parent and the page closes.
                if (this.validate()) {
                    String result = this.save();
                    this.getView().returnDataToParent(result);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the page in a fixed order and stops at the first problem, showing one notification.
     * It deletes blank processing rows only when all checks before the deletion pass. Returns true
     * only when the configuration is complete.
     */
    private boolean validate() {
        IDataModel model = this.getModel();
        Object targetBill = model.getValue(KEY_TARGET_BILL_TYPE);
        String targetCondition = (String) model.getValue(KEY_CONDITION);
        String targetConditionJson = (String) model.getValue(KEY_CONDITION_JSON);
        StringBuilder notifyMessage = new StringBuilder();
        // Missing target bill and missing condition are reported together. With both missing, the
        // two labels are joined with a full-width comma into one "please enter" message.
        if (targetBill == null) {
            notifyMessage.append(ResManager.loadKDString("“目标单类型”",
                "IDIStatisticsFormPlugin_11", "data-idi-formplugin"));
        }
        // Both the description and the JSON must be non-empty for a condition to count as entered.
        if (StringUtils.isEmpty(targetCondition) || StringUtils.isEmpty(targetConditionJson)) {
            if (notifyMessage.length() > 0) {
                notifyMessage.append('，');
            }
            notifyMessage.append(ResManager.loadKDString("“目标单过滤条件”",
                    "IDIStatisticsFormPlugin_12", "data-idi-formplugin"));
        }
        if (notifyMessage.length() > 0) {
            this.getView()
                .showTipNotification(String.format(ResManager.loadKDString("请录入%s。",
                            "IDIStatisticsFormPlugin_4", "data-idi-formplugin"),
                    notifyMessage.toString()));
            return false;
        }
        // 如果展示字段为空，但是重命名展示字段却录入了数据
        String renameShowField = model.getValue(KEY_RENAME_SHOW_FIELD) == null ? ""
            : model.getValue(KEY_RENAME_SHOW_FIELD).toString();
        String showField = (String) model.getValue(KEY_SHOW_FIELD);
        if (StringUtils.isNotEmpty(renameShowField) && StringUtils.isEmpty(showField)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择展示字段或清空重命名展示字段的内容。",
                    "IDIStatisticsFormPlugin_17", "data-idi-formplugin"));
            return false;
        }
        // Row indexes to delete are collected first and removed after the loop, so the indexes
        // stay valid while rows are being read.
        List<Integer> deleteList = new ArrayList<>();
        // isLastTimes accepts a null condition and returns false, so a missing condition falls
        // through to the grouping checks.
        IDICondition condition = IDIJSONUtils.cast(targetConditionJson, IDICondition.class);
        if (this.isLastTimes(condition)) {
            // 先删除掉处理字段为空的行
            int rowCount = model.getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
            for (int i = 0; i < rowCount; i++) {
                String propName = (String) model.getValue(KEY_PROP_NAME_NO_DIM, i);
                if (StringUtils.isEmpty(propName)) {
                    deleteList.add(i);
                }
            }
            int[] deleteArr = new int[deleteList.size()];
            for (int i = 0; i < deleteArr.length; i++) {
                deleteArr[i] = deleteList.get(i);
            }
            model.deleteEntryRows(KEY_NO_DIM_ENTRY_ENTITY, deleteArr);
            rowCount = this.getModel().getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
            // The count is taken after deletion. For example, six rows with one blank leave five,
            // which passes the five-row limit for "last three times".
            if (rowCount > 5 && this.isLastThreeTimes()) {
                // 最近三次时最多配置5行
                this.getView().showTipNotification(ResManager.loadKDString("时间过滤为“最近三次”时，“数据处理”最多增加5行。",
                        "IDIStatisticsFormPlugin_2", "data-idi-formplugin"));
                return false;
            } else if (rowCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入“展示字段”信息。",
                        "IDIStatisticsFormPlugin_5", "data-idi-formplugin"));
                return false;
            }
        } else {
            String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
            // Outside "last" conditions a grouping type is required before any processing row is
            // checked.
            if (StringUtils.isEmpty(dimFieldType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“字段类型”。",
                        "IDIStatisticsFormPlugin_8", "data-idi-formplugin"));
                return false;
            }
            // 处理方式为计数的时候，处理字段不用录入
            int rowCount = model.getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            for (int i = 0; i < rowCount; i++) {
                String method = (String) model.getValue(KEY_METHOD, i);
                String propName = (String) model.getValue(KEY_PROP_NAME_DIM, i);
                String displayNameDim = model.getValue(KEY_DISPLAY_NAME_DIM, i) == null ? ""
                    : model.getValue(KEY_DISPLAY_NAME_DIM, i).toString();
                // A row with neither a method nor a field counts as unused and is queued for
                // deletion. Rows with only one of the two go on to the checks below.
                if (StringUtils.isEmpty(method) && StringUtils.isEmpty(propName)) {
                    deleteList.add(i);
                    continue;
                }
                // Checks run in order: method, field (skipped for COUNT, which needs none), result
                // name, and then a date field for LAST. Messages give the row number counting from
                // one.
                if (StringUtils.isEmpty(method)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。",
                                    "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
                            i + 1, ResManager.loadKDString("“处理方式”",
                                    "IDIStatisticsFormPlugin_13", "data-idi-formplugin")));
                    return false;
                } else if (!StatisticsConfig.MethodType.COUNT.getType().equalsIgnoreCase(method)
                        && StringUtils.isEmpty(propName)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。",
                                    "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
                            i + 1, ResManager.loadKDString("“处理字段”",
                                    "IDIStatisticsFormPlugin_14", "data-idi-formplugin")));
                    return false;
                } else if (StringUtils.isEmpty(displayNameDim)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。",
                                    "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
                            i + 1, ResManager.loadKDString("“处理结果命名”",
                                    "IDIStatisticsFormPlugin_15", "data-idi-formplugin")));
                    return false;
                }
                // LAST picks the latest value, so it needs a date field to order rows by.
                String lastTimePropName = (String) model.getValue(KEY_LAST_TIME_PROP_NAME, i);
                if (StatisticsConfig.MethodType.LAST.getType().equalsIgnoreCase(method)
                        && StringUtils.isEmpty(lastTimePropName)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$d行%2$s不能为空。",
                                    "IDIStatisticsFormPlugin_6", "data-idi-formplugin"),
                            i + 1, ResManager.loadKDString("“日期字段”",
                                    "IDIStatisticsFormPlugin_16", "data-idi-formplugin")));
                    return false;
                }
            }
            // Statistics field rules are checked before any row is deleted, so a failure leaves
            // the processing entry untouched.
            if (!judgeCountAndEntry()) {
                return false;
            }
            // 先删除掉处理方式为空且处理字段配置为空的行,如果选择计数处理字段可以配置为空
            int[] deleteArr = new int[deleteList.size()];
            for (int i = 0; i < deleteArr.length; i++) {
                deleteArr[i] = deleteList.get(i);
            }
            model.deleteEntryRows(KEY_DIM_ENTRY_ENTITY, deleteArr);
            rowCount = this.getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            // The four-row limit applies only to ENTRY grouping, matching the limit on adding rows
            // in beforeDoOperation. Header grouping only needs at least one row.
            if (StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType) && rowCount > 4) {
                // 当分录字段的时候，用户最多配置4行数据
                this.getView().showTipNotification(ResManager.loadKDString("维度字段类型为“分录字段”时，“数据处理”最多增加4行。",
                        "IDIStatisticsFormPlugin_1", "data-idi-formplugin"));
                return false;
            } else if (rowCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入“处理方式”和“处理字段”。",
                        "IDIStatisticsFormPlugin_7", "data-idi-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a StatisticsConfig from the current model and returns it as JSON. It relies on
     * validate having run first, because the target bill is dereferenced without a null check.
     */
    private String save() {
        IDataModel model = this.getModel();
        StatisticsConfig statisticsConfig = new StatisticsConfig();
        // The target bill is stored by its primary key, which afterCreateNewData sets back into
        // the same field.
        statisticsConfig.setTargetBillType((String) ((DynamicObject) model.getValue(KEY_TARGET_BILL_TYPE)).getPkValue());
        String conditionJson = (String) model.getValue(KEY_CONDITION_JSON);
        statisticsConfig.setCondition(IDIJSONUtils.cast(conditionJson, IDICondition.class));
        statisticsConfig.setDimFieldType(StatisticsConfig.DimFieldType.convert(
            (String) model.getValue(KEY_DIM_FIELD_TYPE)));
        statisticsConfig.setDimPropName((String) model.getValue(KEY_DIM_PROP_NAME));
        statisticsConfig.setShowField((String) model.getValue(KEY_SHOW_FIELD));
        // The model keeps localized text as OrmLocaleValue. IDIStringUtils.ormLocaleToLocate turns
        // it into a LocaleString, and null becomes an empty LocaleString.
        statisticsConfig.setLocalRenameShowField(model.getValue(KEY_RENAME_SHOW_FIELD) == null
            ? new LocaleString("") : IDIStringUtils.ormLocaleToLocate(
                (OrmLocaleValue) model.getValue(KEY_RENAME_SHOW_FIELD)));
        List<StatisticsConfig.DataProcessConfig> processConfigList = new ArrayList<>();
        // Which entry is read depends on the condition type, matching the layout
        // handleStatisticsPageLogic showed. The other entry was already emptied there.
        if (this.isLastTimes(IDIJSONUtils.cast(conditionJson, IDICondition.class))) {
            // 时间过滤为“最近”类条件时，读取无维度分录
            DynamicObjectCollection collection = model.getEntryEntity(KEY_NO_DIM_ENTRY_ENTITY);
            for (DynamicObject dynamicObject : collection) {
                StatisticsConfig.DataProcessConfig dataProcessConfig = new StatisticsConfig.DataProcessConfig();
                // Rows of the entry with no grouping have no method column, so every one is saved
                // with the DISPLAY method.
                dataProcessConfig.setMethod(StatisticsConfig.MethodType.DISPLAY);
                dataProcessConfig.setPropName(dynamicObject.getString(KEY_PROP_NAME_NO_DIM));
                dataProcessConfig.setLocalDisplayName(dynamicObject.get(KEY_DISPLAY_NAME_NO_DIM) == null
                    ? new LocaleString("") : IDIStringUtils.ormLocaleToLocate(
                        (OrmLocaleValue) dynamicObject.get(KEY_DISPLAY_NAME_NO_DIM)));
                processConfigList.add(dataProcessConfig);
            }
        } else {
            // 分录数据
            DynamicObjectCollection collection = model.getEntryEntity(KEY_DIM_ENTRY_ENTITY);
            for (DynamicObject dynamicObject : collection) {
                StatisticsConfig.DataProcessConfig dataProcessConfig = new StatisticsConfig.DataProcessConfig();
                // The stored method string is turned back into the enum, matching the way
                // afterCreateNewData fills the method column from it.
                dataProcessConfig.setMethod(StatisticsConfig.MethodType.convert(dynamicObject.getString(KEY_METHOD)));
                dataProcessConfig.setPropName(dynamicObject.getString(KEY_PROP_NAME_DIM));
                dataProcessConfig.setLocalDisplayName(dynamicObject.get(KEY_DISPLAY_NAME_DIM) == null
                    ? new LocaleString("") : IDIStringUtils.ormLocaleToLocate(
                        (OrmLocaleValue) dynamicObject.get(KEY_DISPLAY_NAME_DIM)));
                dataProcessConfig.setLastTimePropName(dynamicObject.getString(KEY_LAST_TIME_PROP_NAME));
                processConfigList.add(dataProcessConfig);
            }
            // Statistics rows with an empty field are skipped. The renames are kept in a second
            // list in the same order, so the index-based restore pairs each name with its field.
            DynamicObjectCollection dimPropCollection = model.getEntryEntity(DIMPROP_ENTRY);
            List<String> dimPropNames = new ArrayList<>(4);
            List<LocaleString> reNameDimPropNames = new ArrayList<>(4);
            for (DynamicObject obj : dimPropCollection) {
                if (StringUtils.isNotEmpty(obj.getString(STATISTICS_FIELD))) {
                    dimPropNames.add(obj.getString(STATISTICS_FIELD));
                    LocaleString reNameLocale = obj.get(RENAME_STATISTICS) == null
                        ? new LocaleString("") : IDIStringUtils.ormLocaleToLocate(
                            (OrmLocaleValue) obj.get(RENAME_STATISTICS));
                    reNameDimPropNames.add(reNameLocale);
                }
            }
            statisticsConfig.setDimPropNames(dimPropNames);
            statisticsConfig.setLocalRenameDimPropNames(reNameDimPropNames);
        }
        statisticsConfig.setProcessConfigList(processConfigList);
        // An empty customerlast leaves the config's custom times at its default, and
        // afterCreateNewData restores the value only when it is above zero.
        String customLastStr = (String) this.getModel().getValue("customerlast");
        if (StringUtils.isNotEmpty(customLastStr)) {
            statisticsConfig.setCustomTimes(Integer.parseInt(customLastStr));
        }
        return IDIJSONUtils.toJsonString(statisticsConfig);
    }

    /**
     * Opens the modal condition editor with everything it needs to offer fields of both bills. A
     * target bill must be chosen first.
     */
    private void showConditionForm() {
        // 如果目标单类型为空，则弹出提示框
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
        if (targetBill == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("请先填写“目标单类型”。",
                    "IDIStatisticsFormPlugin_0", "data-idi-formplugin"));
            return;
        }
        // The source entity number must have been passed in by the caller; if it is missing,
        // requireNonNull throws before the editor opens.
        String sourceBill = Objects.requireNonNull(this.getSourceEntityNumber());
        String conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_ID_IDI_STAT_TARGET_CONFIG);
        showParameter.setCaption(ResManager.loadKDString("目标单过滤条件",
            "IDIStatisticsFormPlugin_9", "data-idi-formplugin"));
        // The current condition JSON, which may be empty, is passed so the editor opens with the
        // existing rules.
        showParameter.getCustomParams().put(CustomParamKey_FORMULA, conditionJson);
        showParameter.getCustomParams().put(CustomParamKey_ENTITY_NUMBER, sourceBill);
        showParameter.getCustomParams().put(CustomParamKey_TARGETENTITY_NUMBER, targetBill.getPkValue());
        // The custom times value travels to the editor and comes back under the same "customValue"
        // key.
        showParameter.getCustomParams().put("customValue", this.getModel().getValue("customerlast"));
        // The close callback carries the action id that closedCallBack checks, routing the
        // editor's returned map to receiveStatisticsTargetConfig.
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SET_TARGET_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        if (ACTION_ID_SET_TARGET_CONDITION.equals(actionId)) {
            // The editor's returned data is cast to a string map; a null result is handled by the
            // receiver.
            this.receiveStatisticsTargetConfig((Map<String, String>) result);
        }
    }

    /**
     * 统计配置信息弹窗确认点击回调
     *
     * @param result 回调参数
     */
    private void receiveStatisticsTargetConfig(Map<String, String> result) {
        // Applies the editor's result. A missing or empty condition leaves the current one in
        // place, while custom times are always overwritten, even with null.
        if (result != null) {
            // 回传条件
            String conditionStr = result.get(CustomParamKey_FORMULA);
            if (StringUtils.isNotEmpty(conditionStr)) {
                IDICondition condition = IDIJSONUtils.cast(conditionStr, IDICondition.class);
                // The JSON is written before the description because the description's change
                // handler reads the new JSON from the model and the old one from the page cache.
                this.getModel().setValue(KEY_CONDITION_JSON, conditionStr);
                this.getModel().setValue(KEY_CONDITION, condition.getDescription() != null
                    ? condition.getDescription().getLocaleValue() : "");
            }
            String customLastStr = result.get("customValue");
            this.getModel().setValue("customerlast", customLastStr);
        }
    }

    /**
     * Blocks adding or copying rows past each entry's limit, before the operation runs. The limits
     * are four processing rows for ENTRY grouping, five rows with no grouping under "last three
     * times", and three statistics fields.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 如果选择是按分录配置，则分录最多允许增行四行
        if ((KEY_OPERATE_DIMNEWENTRY.equalsIgnoreCase(operateKey)
                || KEY_OPERATE_DIMCOPYENTRYROW.equalsIgnoreCase(operateKey))
                && StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(
                        (String) getModel().getValue(KEY_DIM_FIELD_TYPE))) {
            // The check is made before the add, so four existing rows is already at the limit.
            int count = getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            if (count >= 4) {
                args.cancel = true;
                this.getView().showTipNotification(ResManager.loadKDString("维度字段类型为“分录字段”时，“数据处理”最多增加4行。",
                        "IDIStatisticsFormPlugin_1", "data-idi-formplugin"));
            }
        } else if ((KEY_OPERATE_NODIMNEWENTRY.equalsIgnoreCase(operateKey)
                || KEY_OPERATE_NODIMCOPYENTRYROW.equalsIgnoreCase(operateKey)) && this.isLastThreeTimes()) {
            // 如果选择是最近三次
            int count = getModel().getEntryRowCount(KEY_NO_DIM_ENTRY_ENTITY);
            if (count >= 5) {
                args.cancel = true;
                this.getView().showTipNotification(ResManager.loadKDString("时间过滤为“最近三次”时，“数据处理”最多增加5行。",
                        "IDIStatisticsFormPlugin_2", "data-idi-formplugin"));
            }
        } else if ("newentry_sta".equals(operateKey)) { // 新增表体行
            int entryRowCount = getModel().getEntryRowCount(DIMPROP_ENTRY);
            // Cancels when exactly three statistics rows exist, which is the limit
            // judgeCountAndEntry enforces again on OK.
            if (entryRowCount == 3) {
                this.getView().showTipNotification(ResManager.loadKDString("最多只允许新增3行统计字段。",
                    "IDIStatisticsFormPlugin_21", "data-idi-formplugin"));
                args.cancel = true;
            }
        }
    }

    /**
     * After statistics rows are deleted, checks whether any row still holds a field. If none does,
     * the grouping setup is reset as if the fields had been cleared.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        // 删除判断
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("deleteentry_sta")) {
            int entryRowCount = model.getEntryRowCount(DIMPROP_ENTRY);
            boolean reset = true;
            // The first non-empty statistics field found keeps the current setup and stops the
            // scan.
            for (int i = 0; i < entryRowCount; i++) {
                if (model.getValue(STATISTICS_FIELD, i) != null
                        && StringUtils.isNotEmpty(model.getValue(STATISTICS_FIELD, i).toString())) {
                    reset = false;
                    break;
                }
            }
            if (reset) {
                this.updateStatisticsField(null);
            }
        }
    }

    /**
     * Handles the answer to the target bill change prompt. No puts the old bill back; Yes clears
     * the condition so everything built on it is reset.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        if (CONFIRM_MODIFY_SOURCEBILL.equalsIgnoreCase(actionId)) {
            // 取消切换
            if (MessageBoxResult.No == messageBoxResult) {
                // The old bill's number was stored as the confirm box's custom value when the
                // prompt was shown.
                String oldNumber = messageBoxClosedEvent.getCustomVaule();
                // The mark is set before the value is restored, so the change event caused by the
                // restore is recognised and shows no second prompt.
                this.getPageCache().put("mark", "-1");
                this.getModel().setValue(KEY_TARGET_BILL_TYPE, oldNumber);
            } else if (MessageBoxResult.Yes == messageBoxResult) {
                // 确认切换
                this.basicPropertyChanged(KEY_TARGET_BILL_TYPE, null);
            }
        }
    }

    /**
     * Routes each field change to its rebuild logic, using only the first entry of the change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        IDataModel model = this.getModel();
        switch (propertyName) {
            case KEY_TARGET_BILL_TYPE:
                // 因为切换目标单类型后会清空数据，此处提示用户
                String mark = this.getPageCache().get("mark");
                if (StringUtils.isEmpty(mark)) {
                    // Replacing an existing bill needs confirmation, because the condition refers
                    // to the old bill's fields.
                    if (oldValue != null) {
                        DynamicObject oldBill = (DynamicObject) oldValue;
                        this.getView().showConfirm(ResManager.loadKDString(
                                        "切换目标单类型后，检查项的配置内容将被清空。是否确认切换？",
                                "IDIStatisticsFormPlugin_10", "data-idi-formplugin"),
                                null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                new ConfirmCallBackListener(CONFIRM_MODIFY_SOURCEBILL, this), null,
                                (String) oldBill.get("number"));
                    } else if (newValue != null) {
                        // The first choice of a bill, from empty, clears the condition at once
                        // without asking.
                        this.basicPropertyChanged(propertyName, null);
                    }
                } else {
                    if ("-1".equals(this.getPageCache().get("mark"))) {
                        this.getPageCache().remove("mark");
                    }
                }
                break;
            case KEY_CONDITION:
                // When the condition is added or removed, the whole page is rebuilt. newValue is
                // the description, and an empty description leads to a full reset.
                if (StringUtils.isEmpty((String) oldValue) || StringUtils.isEmpty((String) newValue)) {
                    this.basicPropertyChanged(propertyName, (String) newValue);
                } else {
                    // 时间过滤条件分为“最近”类和其他时间过滤
                    IDICondition oldCondition = IDIJSONUtils.cast(this.getPageCache().get(KEY_CONDITION_JSON), IDICondition.class);
                    IDICondition newCondition = IDIJSONUtils.cast((String) this.getModel().getValue(KEY_CONDITION_JSON), IDICondition.class);
                    // The layout changes only when the condition switches between "last" and other
                    // types. For example, replacing a lastTime rule with a date range turns true
                    // into false and forces a rebuild.
                    if (this.isLastTimes(oldCondition) != this.isLastTimes(newCondition)) {
                        this.basicPropertyChanged(propertyName, (String) newValue);
                    } else {
                        // 上述时间过滤条件不改变，则判断具体的时间过滤条件类型，是否使得日期字段清除
                        this.initTimePropComb((String) this.getModel().getValue(KEY_CONDITION_JSON));
                    }
                }
                // 更新公式json的缓存
                this.getPageCache().put(KEY_CONDITION_JSON, (String) this.getModel().getValue(KEY_CONDITION_JSON));
                break;
            case KEY_DIM_FIELD_TYPE:
                // 重新加载展示字段下拉选项，一定是空的(分录字段)
                ComboEdit showFieldCombo = (ComboEdit) this.getControl(KEY_SHOW_FIELD);
                showFieldCombo.setComboItems(Collections.emptyList());
                this.dimFieldTypeChanged((String) newValue);
                break;
            case KEY_DIM_PROP_NAME:
                // Rebuilds the processing rows with the change flag set, then reloads show field
                // options for the new grouping field.
                this.dimPropNameChanged((String) newValue);
                this.initShowField((String) newValue);
                break;
            case KEY_SHOW_FIELD:
                // A new show field makes the old rename meaningless, so the rename is cleared.
                this.getModel().setValue(KEY_RENAME_SHOW_FIELD, new LocaleString(""));
                break;
            // 处理方式变化时联动处理字段和日期字段的可编辑性
            case KEY_METHOD:
                // Rows in the processing entry are handled one at a time using the changed row's
                // index.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.methodChange((String) newValue, rowIndex);
                break;
            // 统计字段不管是选择还是删除，都要触发维度字段的变化
            case STATISTICS_FIELD:
                int entryRowCount = model.getEntryRowCount(DIMPROP_ENTRY);
                int changIndex = changeData.getRowIndex();
                // For a cleared cell, the combos are reset only if no other row still has a field.
                if (newValue == null || !StringUtils.isNotEmpty(newValue.toString())) {
                    boolean reset = true;
                    for (int i = 0; i < entryRowCount; i++) {
                        if (i != changIndex && model.getValue(STATISTICS_FIELD, i) != null
                                && StringUtils.isNotEmpty(model.getValue(STATISTICS_FIELD, i).toString())) {
                            reset = false;
                            break;
                        }
                    }
                    if (reset) {
                        this.updateStatisticsField(null);
                    }
                } else {
                    String fieldNumber = newValue.toString();
                    // 只有有值才加载
                    this.updateStatisticsField(fieldNumber);
                    for (int i = 0; i < entryRowCount; i++) {
                        // Duplicates only produce a warning here, once for each matching row;
                        // judgeCountAndEntry rejects them on OK.
                        if (i != changIndex && newValue.toString().equals(model.getValue(STATISTICS_FIELD, i))) {
                            this.getView().showTipNotification(String.format(
                                            ResManager.loadKDString("有重复的统计字段，请重新选择。",
                                            "IDIStatisticsFormPlugin_22", "data-idi-formplugin")));
                        }
                    }
                }
                // The joined field string drives both the processing rebuild and the show field
                // options. A null result skips the rebuild but still clears the show field.
                String dimPropStatistics = this.getDimPropStatistics();
                this.dimPropNamesChanged(dimPropStatistics);
                this.initShowField(dimPropStatistics);
                break;
            default:
                break;
        }
    }

    /**
     * Makes one processing row's columns match its method. LAST enables the date field; any other
     * method clears and disables it. COUNT clears and disables the processed field; any other
     * method enables it. For example, "count" leaves both the field and the date disabled and
     * empty.
     */
    private void methodChange(String methodType, int rowIndex) {
        // 根据处理方式联动日期字段和处理字段
        if (StatisticsConfig.MethodType.LAST.getType().equalsIgnoreCase(methodType)) {
            this.getView().setEnable(Boolean.TRUE, rowIndex, KEY_LAST_TIME_PROP_NAME);
        } else {
            this.getModel().setValue(KEY_LAST_TIME_PROP_NAME, "", rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_LAST_TIME_PROP_NAME);
        }
        if (StatisticsConfig.MethodType.COUNT.getType().equalsIgnoreCase(methodType)) {
            this.getModel().setValue(KEY_PROP_NAME_DIM, "", rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, KEY_PROP_NAME_DIM);
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, KEY_PROP_NAME_DIM);
        }
    }

    /**
     * Resets the page after a target bill or condition change. For a target bill, it clears the
     * condition, its JSON and the custom times and then returns; the rest of the reset happens
     * through the condition's own change handling.
     */
    private void basicPropertyChanged(String key, String newValue) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (KEY_TARGET_BILL_TYPE.equalsIgnoreCase(key)) {
            model.setValue(KEY_CONDITION_JSON, "");
            model.setValue(KEY_CONDITION, "");
            model.setValue("customerlast", "");
            return;
        }
        // Both panels are hidden first, and handleStatisticsPageLogic shows again whichever ones
        // the new condition needs.
        view.setVisible(Boolean.FALSE, KEY_DIM_FLEX, KEY_PROCESS_CONFIG_FLEX);
        String conditionJson = "";
        // newValue is the description text. When it is empty, an empty JSON is passed so that
        // handleStatisticsPageLogic clears everything.
        if (StringUtils.isNotEmpty(newValue)) {
            conditionJson = (String) model.getValue(KEY_CONDITION_JSON);
        }
        // All saved values are null, so the layout is rebuilt with blank starter rows and no
        // restored choices.
        this.handleStatisticsPageLogic(conditionJson, null, null,
                null, null, null, false, null, null);
    }

    /**
     * Rebuilds the page for a newly chosen grouping type; an empty type does nothing here.
     */
    private void dimFieldTypeChanged(String newValue) {
        if (StringUtils.isNotEmpty(newValue)) {
            String conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
            this.handleStatisticsPageLogic(conditionJson, null, newValue,
                    null, null, null, false, null, null);
            // 分类字段为“分录字段”时，首次需要自动新增两行统计字段
            if (StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(newValue)) {
                this.getModel().createNewEntryRow(DIMPROP_ENTRY);
                this.getModel().createNewEntryRow(DIMPROP_ENTRY);
            }
        }
    }

    /**
     * Rebuilds the processing rows for a new grouping field, with the change flag set so the
     * grouping combos and show field are not reset.
     */
    private void dimPropNameChanged(String newValue) {
        if (StringUtils.isNotEmpty(newValue)) {
            String conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
            String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
            this.handleStatisticsPageLogic(conditionJson, null, dimFieldType, newValue, null,
                    null, true, null, null);
        }
    }

    /**
     * Rebuilds the processing rows after the statistics fields change. newValue is the
     * comma-joined string from getDimPropStatistics, and an empty one is ignored.
     */
    private void dimPropNamesChanged(String newValue) {
        if (StringUtils.isNotEmpty(newValue)) {
            // 由于分录字段每次最多只有3个，所以这里只取第一个字段名,保证上下游(时间字段/处理字段/选择字段),使用同一个分录下的字段
            List<String> mulDimPropList = this.getMulDimPropList(newValue);
            String conditionJson = (String) this.getModel().getValue(KEY_CONDITION_JSON);
            String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
            // Only the first field is passed as the grouping field. For example, ",a.x,a.y," gives
            // ["a.x","a.y"] and "a.x" is used. The full string is passed too, so the date column
            // is shown.
            this.handleStatisticsPageLogic(conditionJson, null, dimFieldType, mulDimPropList.get(0),
                    null, null, true, newValue, null);
        }
    }

    /**
     * 初始化维度字段和统计字段的下拉选项
     */
    private void initDimPropNameCombo() {
        // 1. 获取所有的字段接口
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
        // Loads every filterable field of the target bill, skipping header fields (whose entity
        // key equals the bill) and fields of sub-entries. The same list fills both the grouping
        // and statistics combos.
        String targetBillPkValue = (String) targetBill.getPkValue();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillPkValue);
        EntityTypeUtil helper = new EntityTypeUtil();
        List<FilterField> filterFields = helper.getFilterFields(entityType, false);
        List<ComboItem> comboItemList = new ArrayList<>(10);
        ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_DIM_PROP_NAME);
        ComboEdit statistics = (ComboEdit) this.getControl(STATISTICS_FIELD);
        for (FilterField filterField : filterFields) {
            // 1.去除掉表头字段
            // 2.去除掉子分录字段
            if (filterField.getEntityKey().equalsIgnoreCase(targetBillPkValue)) {
                continue;
            }
            if (filterField.getSrcFieldProp().getParent() instanceof SubEntryType) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            // 考虑多语言兼容
            comboItem.setCaption(filterField.getCaption());
            comboItem.setValue(filterField.getFullFieldName());
            comboItemList.add(comboItem);
        }
        comboEdit.setComboItems(comboItemList);
        statistics.setComboItems(comboItemList);
        // Clearing the cached entry key makes the next updateStatisticsField call narrow the combo
        // again, even for the entry used before.
        this.getPageCache().remove(STATISTICS_ENTRY_NUMBER);
    }

    /**
     * Loads the method options for the processing entry. ENTRY grouping offers LAST. HEADER
     * grouping offers RANK instead, and only when the source entity number equals the target
     * bill's key; otherwise neither is offered.
     */
    private void initMethodComb(StatisticsConfig.DimFieldType dimFieldType) {
        List<ComboItem> comboItemList = new ArrayList<>(6);
        List<StatisticsConfig.MethodType> methodTypeList;
        if (dimFieldType.getType().equalsIgnoreCase(StatisticsConfig.DimFieldType.ENTRY.getType())) {
            // 如果选择分录字段，则支持最近一次方式
            methodTypeList = Arrays.asList(StatisticsConfig.MethodType.MIN,
                    StatisticsConfig.MethodType.MAX,
                    StatisticsConfig.MethodType.SUM,
                    StatisticsConfig.MethodType.AVG,
                    StatisticsConfig.MethodType.LAST,
                    StatisticsConfig.MethodType.COUNT
            );
        } else {
            // 如果选择表头字段 且 目标单据和源单不一致时，则不支持rank方式
            String sourceBill = this.getSourceEntityNumber();
            DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
            String targetBillNumber = (String) targetBill.getPkValue();
            methodTypeList = sourceBill.equals(targetBillNumber) ? Arrays.asList(StatisticsConfig.MethodType.MIN,
                            StatisticsConfig.MethodType.MAX, StatisticsConfig.MethodType.SUM,
                            StatisticsConfig.MethodType.AVG, StatisticsConfig.MethodType.RANK,
                            StatisticsConfig.MethodType.COUNT)
                    : Arrays.asList(StatisticsConfig.MethodType.MIN,
                            StatisticsConfig.MethodType.MAX,
                            StatisticsConfig.MethodType.SUM,
                            StatisticsConfig.MethodType.AVG,
                            StatisticsConfig.MethodType.COUNT
            );
        }
        for (StatisticsConfig.MethodType methodType : methodTypeList) {
            ComboItem comboItem = new ComboItem();
            // 考虑多语言兼容
            comboItem.setCaption(new LocaleString(methodType.getDesc()));
            comboItem.setValue(methodType.getType());
            comboItemList.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_METHOD);
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Loads the options for the processed field column. For ENTRY grouping, the options are the
     * numeric fields of the entry that holds the first statistics field, leaving out flex and
     * basedata fields. Otherwise, a "last" condition allows every field, and other conditions
     * allow only numeric fields that are not flex or basedata fields.
     */
    private void initPropNameComb(String conditionJson) {
        IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
        // 1. 获取所有的字段接口
        List<ComboItem> comboItemList = new ArrayList<>(10);
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) targetBill.getPkValue());
        EntityTypeUtil helper = new EntityTypeUtil();
        // 分录维度字段，处理字段只展示第一个统计字段对应维度下面的字段
        if (this.isEntryDimFieldType()) {
            List<FilterField> filterFields = helper.getFilterFields(entityType, false);
            // 由于分录字段每次最多只有3个，所以这里只取第一个字段名,保证上下游(时间字段/处理字段/选择字段),使用同一个分录下的字段
            List<String> mulDimPropList = this.getMulDimPropList(this.getDimPropStatistics());
            // With no statistics field there is no entry to filter by, so the method returns and
            // the column keeps its current options.
            if (mulDimPropList.isEmpty()) {
                return;
            }
            String dimPropName = mulDimPropList.get(0);
            // 找到这个字段属于哪个分录
            String entityKey = null;
            // Finds the entry key of the first statistics field. If no field matches, the options
            // list stays empty and the combo is cleared.
            for (FilterField filterField : filterFields) {
                if (filterField.getFullFieldName().equalsIgnoreCase(dimPropName)) {
                    entityKey = filterField.getEntityKey();
                    break;
                }
            }
            if (StringUtils.isNotEmpty(entityKey)) {
                for (FilterField filterField : filterFields) {
                    // 返回字段不是flex、不是基础数据字段、同一个分录、数字类型的字段
                    if (!(filterField.getFieldProp() instanceof FlexProp)
                            && StringUtils.isEmpty(filterField.getBaseDataFilterControlType())
                            && filterField.getEntityKey().equalsIgnoreCase(entityKey)
                            && this.isNumberField(filterField.getFieldType())) {
                        ComboItem comboItem = new ComboItem();
                        // 考虑多语言兼容
                        comboItem.setCaption(filterField.getCaption());
                        comboItem.setValue(filterField.getFullFieldName());
                        comboItemList.add(comboItem);
                    }
                }
            }
        } else {
            // Uses the field list loaded with true as the second argument, unlike the ENTRY
            // branch, and does not filter by entry.
            List<FilterField> filterFields = helper.getFilterFields(entityType, true);
            // 过滤条件为“最近”类时，无维度分录可以录入任意字段
            boolean lastTime = this.isLastTimes(condition);
            for (FilterField filterField : filterFields) {
                // 如果不是最近过滤，则只保留数值型字段
                if (!lastTime) {
                    if (!this.isNumberField(filterField.getFieldType())) {
                        continue;
                    }
                    // 返回字段不是flex、不是基础数据字段、数字类型的字段,
                    if (filterField.getFieldProp() instanceof FlexProp
                            || StringUtils.isNotEmpty(filterField.getBaseDataFilterControlType())) {
                        continue;
                    }
                }
                ComboItem comboItem = new ComboItem();
                // 考虑多语言兼容
                comboItem.setCaption(filterField.getCaption());
                comboItem.setValue(filterField.getFullFieldName());
                comboItemList.add(comboItem);
            }
        }
        ComboEdit comboEdit;
        // 无维度字段处理
        if (this.isLastTimes(condition)) {
            comboEdit = (ComboEdit) this.getControl(KEY_PROP_NAME_NO_DIM);
        } else {
            comboEdit = (ComboEdit) this.getControl(KEY_PROP_NAME_DIM);
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 判断字段是否为数字字段，排序/最小值，最大值/平均值/求和，是否支持该类型的字段
     */
    private boolean isNumberField(int fieldType) {
        // Compares against java.sql.Types codes. BIT and TINYINT count as numeric, and DATE and
        // VARCHAR do not.
        return fieldType == Types.BIGINT || fieldType == Types.TINYINT || fieldType == Types.DECIMAL
                || fieldType == Types.FLOAT || fieldType == Types.INTEGER || fieldType == Types.DOUBLE
                || fieldType == Types.REAL || fieldType == Types.NUMERIC || fieldType == Types.BIT
                || fieldType == Types.SMALLINT;
    }

    /**
     * 判断是否时间过滤中为最近
     */
    private boolean isLastTimes(IDICondition condition) {
        // Returns true if any filter row uses the lastTime, lastThreeTimes or lastCustomTimes
        // compare type. A null condition or null filter condition returns false.
        if (condition == null) {
            return false;
        }
        FilterCondition filterCondition = condition.getFilterCondition();
        if (filterCondition != null) {
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRowList) {
                if ("lastTime".equals(filterRow.getCompareType()) || "lastThreeTimes".equals(filterRow.getCompareType())
                    || "lastCustomTimes".equals(filterRow.getCompareType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否最近三次
     */
    private boolean isLastThreeTimes() {
        // Reads the condition from the model each time and expects it to be present with a filter
        // condition. Callers reach this only after a condition exists: validate's "last" branch
        // and the no-grouping row operations.
        IDICondition condition = IDIJSONUtils.cast(
            (String) this.getModel().getValue(KEY_CONDITION_JSON), IDICondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRowList) {
            if ("lastThreeTimes".equals(filterRow.getCompareType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否【分录字段】相关字段配置
     */
    private boolean isEntryDimFieldType() {
        // True only for the ENTRY type, ignoring case; an empty or header type returns false.
        String dimFieldType = (String) this.getModel().getValue(KEY_DIM_FIELD_TYPE);
        return StatisticsConfig.DimFieldType.ENTRY.getType().equalsIgnoreCase(dimFieldType);
    }

    /**
     * 初始化日期字段选择
     *
     * @param conditionJson 目标单过滤条件
     */
    private void initTimePropComb(String conditionJson) {
        // Fills the date field combo with each date field that the condition filters on, once per
        // field name, then clears any row date that is no longer among them. A condition with no
        // filter condition leaves both the combo and the rows unchanged.
        IDICondition condition = IDIJSONUtils.cast(conditionJson, IDICondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        if (filterCondition != null) {
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_LAST_TIME_PROP_NAME);
            // 1. 获取所有的字段接口
            DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType((String) targetBill.getPkValue());
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> filterFields = helper.getFilterFields(entityType, false);
            List<ComboItem> comboItemList = new ArrayList<>(filterRowList.size());
            List<String> fieldNameList = new ArrayList<>(filterRowList.size());
            // 找到过滤条件中所有的日期字段
            for (SimpleFilterRow filterRow : filterRowList) {
                // 生效日期的可选范围为过滤条件中的日期字段，且不重复(同一个时间字段根据比较类型展现的字段不同)
                if (fieldNameList.contains(filterRow.getFieldName())) {
                    continue;
                }
                // parseDateTimeCondition loads the entity's filter columns again for each filter
                // row.
                if (!this.parseDateTimeCondition(filterRow)) {
                    continue;
                }
                for (FilterField filterField : filterFields) {
                    // 根据时间的查询条件找到对应的字段
                    if (filterField.getFieldName().equalsIgnoreCase(filterRow.getFieldName())) {
                        ComboItem comboItem = new ComboItem();
                        // 考虑多语言兼容
                        comboItem.setCaption(filterField.getCaption());
                        comboItem.setValue(filterField.getFullFieldName());
                        comboItemList.add(comboItem);
                        break;
                    }
                }
                // The name is recorded even when no matching field was found, so later rows with
                // the same name are skipped and the name still counts for the row check below.
                fieldNameList.add(filterRow.getFieldName());
            }
            comboEdit.setComboItems(comboItemList);
            // 检查单行行生效日期
            int entryRowCount = this.getModel().getEntryRowCount(KEY_DIM_ENTRY_ENTITY);
            // A row's date is kept only if it equals, ignoring case, one of the collected
            // filter-row field names; otherwise it is set to null.
            for (int i = 0; i < entryRowCount; i++) {
                String timeProp = (String) this.getModel().getValue(KEY_LAST_TIME_PROP_NAME, i);
                boolean exits = false;
                for (String fieldName : fieldNameList) {
                    if (fieldName.equalsIgnoreCase(timeProp)) {
                        exits = true;
                        break;
                    }
                }
                if (!exits) {
                    this.getModel().setValue(KEY_LAST_TIME_PROP_NAME, null, i);
                }
            }
        }
    }

    /**
     * 校验过滤条件中该字段是否为日期字段
     */
    private boolean parseDateTimeCondition(SimpleFilterRow filterRow) {
        // True when the filter row's field appears among the target bill's filter columns with a
        // date type code. Field names must match exactly, including case.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(
            (String) ((DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE)).getPkValue());
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
        for (Map<String, Object> fieldMap : cols) {
            if (filterRow.getFieldName().equals(fieldMap.get("fieldName"))) {
                Integer fieldType = (Integer) fieldMap.get("fieldType");
                // fieldType是91/93则是日期字段
                if (fieldType == 91 || fieldType == 93) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 回传最初的源单单据标识，用于过滤条件的基础数据项查询
     */
    private String getSourceEntityNumber() {
        // Reads the same custom parameter that showConditionForm forwards to the condition editor,
        // so both use the same source entity.
        return (String) this.getView().getFormShowParameter().getCustomParam(CustomParamKey_ENTITY_NUMBER);
    }

    /**
     * 初始化字段下拉选项, 只展示分录字段用作展示字段
     *
     * @param dimPropNames 维度字段配置值
     */
    private void initShowField(String dimPropNames) {
        // Always clears the show field and its rename first. New options are built only for ENTRY
        // grouping with at least one field; other cases keep the current options.
        IDataModel model = this.getModel();
        model.setValue(KEY_SHOW_FIELD, "");
        model.setValue(KEY_RENAME_SHOW_FIELD, new LocaleString(""));
        if (StringUtils.isNotEmpty(dimPropNames)) {
            if (this.isEntryDimFieldType()) {
                List<String> mulDimPropList = this.getMulDimPropList(dimPropNames);
                if (mulDimPropList.isEmpty()) {
                    return;
                }
                // 因为有多个同一个聚合关联字段聚合出来的字段，所以需要去重
                Set<String> fullNameSet = new HashSet<>(10);
                List<ComboItem> comboItemList = new ArrayList<>(8);
                // 所选字段为基础资料字段时，才展示同一个分录下的关联字段
                for (String dimPropField : mulDimPropList) {
                    // Metadata is loaded once for each statistics field, inside the loop.
                    DynamicObject targetBill = (DynamicObject) model.getValue(KEY_TARGET_BILL_TYPE);
                    String targetBillPkValue = (String) targetBill.getPkValue();
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillPkValue);
                    List<FilterField> filterFields = new EntityTypeUtil().getFilterFields(entityType, false);
                    // 考虑同一个聚合关联字段聚合出来的字段
                    String entityKey = null;
                    String srcFieldKey = null;
                    // 拥有基础数据特性才进行展示相关的基础资料项
                    FilterField entityField = null;
                    for (FilterField filterField : filterFields) {
                        if (filterField.getFullFieldName().equalsIgnoreCase(dimPropField)) {
                            entityKey = filterField.getEntityKey();
                            srcFieldKey = filterField.getSrcFieldKey();
                            entityField = filterField;
                            break;
                        }
                    }
                    // Only a statistics field backed by a BasedataProp adds options. Fields that
                    // cannot be found or are not basedata are skipped, and if all are skipped the
                    // combo ends up empty.
                    if (!StringUtils.isNotEmpty(entityKey) || entityField == null
                            || !(entityField.getSrcFieldProp() instanceof BasedataProp)) {
                        continue;
                    }
                    // 分录字段和聚合关联字段相同的字段,不论根分录还是子分录
                    for (FilterField filterField : filterFields) {
                        if (!filterField.getEntityKey().equalsIgnoreCase(entityKey)) {
                            continue;
                        }
                        // 聚合关联字段相同的字段
                        boolean equalsFlag = true;
                        // When the statistics field has a source field key, only fields sharing
                        // that key qualify. When it has none, every field of the same entry
                        // qualifies.
                        if (srcFieldKey != null) {
                            if (filterField.getSrcFieldKey() == null || !filterField.getSrcFieldKey().equals(srcFieldKey)) {
                                equalsFlag = false;
                            }
                        }
                        if (!equalsFlag) {
                            continue;
                        }
                        if (!fullNameSet.contains(filterField.getFullFieldName())) {
                            ComboItem comboItem = new ComboItem();
                            // 考虑多语言兼容，保证不出重复的基础资料项
                            comboItem.setCaption(filterField.getCaption());
                            comboItem.setValue(filterField.getFullFieldName());
                            fullNameSet.add(filterField.getFullFieldName());
                            comboItemList.add(comboItem);
                        }
                    }
                }
                ComboEdit showFieldCombo = (ComboEdit) this.getControl(KEY_SHOW_FIELD);
                showFieldCombo.setComboItems(comboItemList);
            }
        }
    }

    /**
     * Splits a comma-joined string and drops empty pieces, so ",a,b," gives ["a","b"] and null
     * gives an empty list.
     */
    public List<String> getMulDimPropList(String value) {
        return value != null ? Arrays.stream(value.split(",")).filter(x -> !x.isEmpty()).collect(Collectors.toList()) :
                new ArrayList<>(1);
    }

    /**
     * Joins the non-empty statistics fields with commas and adds a leading and a trailing comma.
     * For example, rows "a", "" and "b" give ",a,b,". Returns null when no row has a field.
     */
    public String getDimPropStatistics() {
        IDataModel model = getModel();
        DynamicObjectCollection dimPropCollection = model.getEntryEntity(DIMPROP_ENTRY);
        List<String> dimPropNames = new ArrayList<>(4);
        for (DynamicObject obj : dimPropCollection) {
            if (StringUtils.isNotEmpty(obj.getString(STATISTICS_FIELD))) {
                dimPropNames.add(obj.getString(STATISTICS_FIELD));
            }
        }
        return dimPropNames.isEmpty() ? null : "," + String.join(",", dimPropNames) + ",";
    }

    /**
     * For ENTRY grouping, checks the statistics rows in order and shows the first error. The
     * checks are: at least one field; at most three rows; no rename without a field; every field
     * from one entry; no duplicate field. Other grouping types always pass.
     */
    public boolean judgeCountAndEntry() {
        IDataModel model = this.getModel();
        if (this.isEntryDimFieldType()) {
            // 字段类型为分录字段时，统计字段需要至少录入一行，没录入字段，命名不能有值
            DynamicObjectCollection dimPropCollection = model.getEntryEntity(DIMPROP_ENTRY);
            if (dimPropCollection == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“统计字段”。",
                        "IDIStatisticsFormPlugin_24", "data-idi-formplugin"));
                return false;
            }
            int i = 1;
            List<String> tipIndexs = new ArrayList<>(dimPropCollection.size());
            Set<String> statisticFieldSet = new HashSet<>(3);
            Set<String> statisticEntrySet = new HashSet<>(3);
            int allNullCount = 0;
            int validCount = 0;
            // Each row is classified once: a rename with no field is recorded by its row number
            // counting from one; a field is counted and its entry key (the text before the first
            // dot) collected; a row with neither counts as all empty.
            for (DynamicObject obj : dimPropCollection) {
                if (StringUtils.isEmpty(obj.getString(STATISTICS_FIELD))
                        && StringUtils.isNotEmpty(obj.getString(RENAME_STATISTICS))) {
                    tipIndexs.add(String.valueOf(i));
                } else if (StringUtils.isNotEmpty(obj.getString(STATISTICS_FIELD))) {
                    statisticFieldSet.add(obj.getString(STATISTICS_FIELD));
                    statisticEntrySet.add(obj.getString(STATISTICS_FIELD).split("\\.")[0]);
                    validCount++;
                } else if (StringUtils.isEmpty(obj.getString(STATISTICS_FIELD))
                        && StringUtils.isEmpty(obj.getString(RENAME_STATISTICS))) {
                    allNullCount++;
                }
                i++;
            }
            // Having no rows and having only empty rows are treated alike.
            if (dimPropCollection.isEmpty() || allNullCount == dimPropCollection.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入“统计字段”。",
                    "IDIStatisticsFormPlugin_24", "data-idi-formplugin"));
                return false;
            } else if (dimPropCollection.size() > 3) {
                // 理论上最多只会有三行，因为在增行的检验已经提示了
                this.getView().showTipNotification(
                    ResManager.loadKDString("最多只允许新增3行统计字段。",
                        "IDIStatisticsFormPlugin_21", "data-idi-formplugin"));
                return false;
            } else if (!tipIndexs.isEmpty()) {
                // 重命名统计字段不为空而统计字段为空时提示
                String index = String.join(",", tipIndexs);
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "请选择第%1$s行“统计字段”或清空第%2$s行“重命名统计字段”的内容。",
                        "IDIStatisticsFormPlugin_23", "data-idi-formplugin"), index, index));
                return false;
            } else if (statisticEntrySet.size() > 1) {
                // 多于1个分录，说明统计字段不属于同一个分录
                this.getView().showErrorNotification(
                    ResManager.loadKDString("维度字段必须选择同一个分录的字段，请重新选择。",
                    "IDIStatisticsFormPlugin_20", "data-idi-formplugin"));
                return false;
            } else if (statisticFieldSet.size() != validCount) {
                // 统计字段重复
                this.getView().showTipNotification(String.format(ResManager.loadKDString("有重复的统计字段，请重新选择。",
                    "IDIStatisticsFormPlugin_22", "data-idi-formplugin")));
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the statistics combo in step with the chosen fields. null means all fields were
     * cleared: the full combo comes back and the processing entry is hidden and emptied. A field
     * name narrows the options to fields of its entry.
     */
    public void updateStatisticsField(String fieldNumber) {
        // 如果是清空维度字段
        if (fieldNumber == null) {
            this.initDimPropNameCombo();
            // 隐藏并清空数据处理分录
            this.getView().setVisible(Boolean.FALSE, KEY_DIM_ENTRY_ENTITY_FLEX);
            this.getModel().deleteEntryData(KEY_DIM_ENTRY_ENTITY);
            return;
        }
        // The entry key is the text before the first dot. A name with no dot is used whole.
        String entryNumber = fieldNumber.split("\\.")[0];
        String entryNumberCache = this.getPageCache().get(STATISTICS_ENTRY_NUMBER);
        // The combo is reloaded only when the entry changes. For example, picking "e1.f" and then
        // "e1.g" reloads only on the first pick.
        if (StringUtils.isEmpty(entryNumberCache) || !entryNumber.equals(entryNumberCache)) {
            // 保存上一次缓存的维度字段，防止重复加载
            this.getPageCache().put(STATISTICS_ENTRY_NUMBER, entryNumber);
            // 同一个分录前提下可以维护多个维度字段
            DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL_TYPE);
            String targetBillPkValue = (String) targetBill.getPkValue();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetBillPkValue);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> filterFields = helper.getFilterFields(entityType, false);
            List<ComboItem> comboItemList = new ArrayList<>(10);
            ComboEdit statistics = (ComboEdit) this.getControl(STATISTICS_FIELD);
            for (FilterField filterField : filterFields) {
                // Header fields are left out as in initDimPropNameCombo, so only fields of the
                // chosen entry remain.
                if (filterField.getEntityKey().equalsIgnoreCase(targetBillPkValue)) {
                    continue;
                }
                // 只展示同一个分录下的字段
                if (filterField.getEntityKey().equals(entryNumber)) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(filterField.getCaption());
                    comboItem.setValue(filterField.getFullFieldName());
                    comboItemList.add(comboItem);
                }
            }
            statistics.setComboItems(comboItemList);
        }
    }
}

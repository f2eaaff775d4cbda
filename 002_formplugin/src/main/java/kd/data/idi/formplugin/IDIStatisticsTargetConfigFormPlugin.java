/*
 * Runs a dialog where the user builds a filter condition on a target entity, with extra
 * relative-date and recent-count options, and returns it to the parent form as JSON together with
 * a custom count. The target entity, an optional source entity, a saved condition and a count
 * arrive as custom show parameters. afterCreateNewData turns the target metadata into filter-grid
 * columns, trims their compare types through filterField and, when the source differs, offers
 * source fields for field-to-field comparison. afterBindData loads a saved condition into the
 * grid. On OK, getCondition turns the grid state into an IDICondition with a readable description,
 * validate checks it, and the result is handed back before the dialog closes.
 */
package kd.data.idi.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.util.StringUtils;
import kd.data.idi.data.IDICondition;
import kd.data.idi.util.CompareColumnHelper;
import kd.data.idi.util.IDIJSONUtils;

public class IDIStatisticsTargetConfigFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {

    private static final String CONTROL_BTNOK = "btnok";
    private static final String CONTROL_FILTER = "filtergridap";
    /**
     * Custom show parameter keys, read by the getters near the end. click returns its map under
     * "formula" and "customValue", which are the same names as PARAM_TARGETCONDITIONCONFIG and
     * PARAM_CUSTOMLAST.
     */
    private static final String PARAM_SOURCEENTITYNUMBER = "entitynumber";
    private static final String PARAM_TARGETENTITYNUMBER = "targetEntityNumber";
    private static final String PARAM_TARGETCONDITIONCONFIG = "formula";
    public static final String PARAM_CUSTOMLAST = "customValue";

    /**  基础资料字段禁用的比较类型  */
    private static final String COMPARE_TYPE_IDS = "-1,-2,-3,-4";
    /**
     * Model field that holds the custom recent count. It is filled from PARAM_CUSTOMLAST on
     * creation, required by validate when "lastCustomTimes" is chosen, and cleared by validate
     * otherwise.
     */
    public static final String FIELD_CUSTOMLAST = "customerlast";

    /**  自定义的选项  */
    private static final List<CompareTypeDto> addCompareType = Arrays.asList(
            new CompareTypeDto("IDI_BETWEEN_1W",new LocaleString(ResManager.loadKDString("1周内", "IDIStatisticsTargetConfigFormPlugin_0", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_2W",new LocaleString(ResManager.loadKDString("2周内", "IDIStatisticsTargetConfigFormPlugin_1", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_1M",new LocaleString(ResManager.loadKDString("1个月内", "IDIStatisticsTargetConfigFormPlugin_2", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_2M",new LocaleString(ResManager.loadKDString("2个月内", "IDIStatisticsTargetConfigFormPlugin_3", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_3M",new LocaleString(ResManager.loadKDString("3个月内", "IDIStatisticsTargetConfigFormPlugin_4", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_1HY", new LocaleString(ResManager.loadKDString("半年内", "IDIStatisticsTargetConfigFormPlugin_5", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_1Y",new LocaleString(ResManager.loadKDString("1年内", "IDIStatisticsTargetConfigFormPlugin_6", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_0M",new LocaleString(ResManager.loadKDString("当月内", "IDIStatisticsTargetConfigFormPlugin_17", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("IDI_BETWEEN_0Y",new LocaleString(ResManager.loadKDString("当年内", "IDIStatisticsTargetConfigFormPlugin_18", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("lastTime",new LocaleString(ResManager.loadKDString("最近一次", "IDIStatisticsTargetConfigFormPlugin_7", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("lastThreeTimes",new LocaleString(ResManager.loadKDString("最近三次", "IDIStatisticsTargetConfigFormPlugin_8", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false),
            new CompareTypeDto("lastCustomTimes",new LocaleString(ResManager.loadKDString("自定义最近次数", "IDIStatisticsTargetConfigFormPlugin_15", "data-idi-formplugin", new Object[0])),false,"",5,-1,false, false, false, false)
    );

    /**
     * Hooks this plugin to the grid's F7 clicks so that date fields can refuse them, and marks
     * each shared custom compare type visible. filterField later inserts these same static
     * instances into the list of every date column.
     */
    @Override
    public void initialize() {
        FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
        filterGrid.addFilterGridF7ClickEvents(this);
        for (CompareTypeDto dto : addCompareType) {
            dto.setVisible(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button gets a click listener; click ignores every other source.
        addClickListeners(CONTROL_BTNOK);
    }

    /**
     * Builds the grid's columns once the model exists, and needs the target entity number to do
     * so. Without one the grid is left untouched and only the custom count is copied.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = getTargetEntityNumber();
        if (StringUtils.isNotEmpty(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(10);
            // Each basedata field gets an extra id column from genIdColumnMap next to its own
            // column. entityIdSet is shared across the whole loop and passed into every call.
            List<FilterField> filterFields = helper.getFilterFields(entityType, false);
            Iterator<FilterField> filterFieldIterator = filterFields.iterator();
            Set<String> entityIdSet = new HashSet<String>(10);
            List<CompareType> compareTypes = CompareColumnHelper.getFieldEqualCompareType();
            while (filterFieldIterator.hasNext()) {
                FilterField filterField = filterFieldIterator.next();
                Map<String, Object> filterColumn = filterField.createFilterColumn();
                if (filterField.getLatestParent() instanceof IBasedataField) {
                    // For basedata columns the compare types first pass through setCompareTypes.
                    // Then any DTO whose id String.contains finds in the text COMPARE_TYPE_IDS is
                    // removed, while entries that are not DTOs stay.
                    List<CompareType> filterList = EntityTypeUtil.setCompareTypes((List) filterColumn.get("compareTypes"),true, true);
                    Iterator compareTypeIterator = filterList.iterator();
                    while (compareTypeIterator.hasNext()){
                        Object nextObj = compareTypeIterator.next();
                        if (nextObj instanceof CompareTypeDto){
                            CompareTypeDto dto = (CompareTypeDto)nextObj;
                            if (COMPARE_TYPE_IDS.contains(dto.getId())){
                                compareTypeIterator.remove();
                            }
                        }
                    }
                    filterColumn.put("compareTypes", filterList);
                    CompareColumnHelper.baseDataTextFieldCompare(filterField, filterColumn);
                    // The id column goes into cols ahead of the field's own column, and only when
                    // genIdColumnMap returns non-null.
                    Map<String, Object> idColumn = CompareColumnHelper.genIdColumnMap(filterField, entityIdSet, entityType, compareTypes);
                    if (idColumn != null) {
                        cols.add(idColumn);
                    }
                }
                cols.add(filterColumn);
            }

            // 过滤 目标单过滤条件显示字段
            filterField(cols);

            // By this point cols has been pruned by filterField, whose choice between plain
            // equality and field-equal comparison depends on the source number.
            FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
            CompareColumnHelper.processPropertyName(entityNumber,cols);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);

            /**
             * 设置比较字段
             * 如果源单和目标单不同单据，则显示源单的字段用于比较字段
             */
            String sourceNumber = getSourceEntityNumber();
            // Source columns are offered for field comparison only when a source is given and
            // differs from the target, ignoring case. For the same entity, filterField keeps group
            // 0 (EQUAL/NOTEQUAL) instead of group 9 (FIELDEQUAL) for field types -9, 3 and 4.
            if(StringUtils.isNotEmpty(sourceNumber) && !sourceNumber.equalsIgnoreCase(entityNumber)){
                MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceNumber);
                List<Map<String, Object>> sourceCols = new ArrayList<Map<String, Object>>(16);
                List<FilterField> sourceFilterFields = helper.getFilterFields(sourceEntityType, false);
                Set<String> sourceIdSet = new HashSet<String>(10);
                for (FilterField sourceFilterField : sourceFilterFields) {
                    Map<String, Object> sourceFilterColumn = sourceFilterField.createFilterColumn();
                    // Unlike the target columns, source basedata columns keep all their compare
                    // types; only the text compare and the id column are added.
                    if (sourceFilterField.getLatestParent() instanceof IBasedataField) {
                        CompareColumnHelper.baseDataTextFieldCompare(sourceFilterField, sourceFilterColumn);
                        Map<String, Object> idColumn = CompareColumnHelper.genIdColumnMap(sourceFilterField, sourceIdSet, sourceEntityType, compareTypes);
                        if (idColumn != null) {
                            sourceCols.add(idColumn);
                        }
                    }
                    sourceCols.add(sourceFilterColumn);
                }
                CompareColumnHelper.processPropertyName(sourceNumber, sourceCols);
                filterGrid.setFieldColumns(sourceCols);
            }
        }
        // Runs whether or not a target exists, putting the previously chosen count back into the
        // model field.
        String customlast = getCustomlast();
        if (StringUtils.isNotEmpty(customlast)){
            this.getModel().setValue(FIELD_CUSTOMLAST, customlast);
        }
    }

    /**
     * Only the FilterCondition part of the saved IDICondition is put into the grid. Its
     * description is rebuilt by getCondition on the next OK. Nothing happens when the JSON is
     * empty or holds no filter condition.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String conditionJson = getConditionJson();
        if (StringUtils.isNotEmpty(conditionJson)) {
            IDICondition conditionObj = SerializationUtils.fromJsonString(conditionJson, IDICondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                FilterGrid filterGrid = getView().getControl(CONTROL_FILTER);
                filterGrid.SetValue(filterCondition);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // getCondition returns null only after it has shown its own error, so click simply stops.
        // validate runs before customerlast is read, so when no "lastCustomTimes" row exists the
        // count it cleared is returned as null.
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            IDICondition condition = getCondition();
            if(condition == null){
                return;
            }
            if(validate(condition)){
                String conditionStr = IDIJSONUtils.toJsonString(condition);
                Map<String,String> result = new HashMap<>(2);
                result.put("formula", conditionStr);
                // The literal keys here match PARAM_TARGETCONDITIONCONFIG and FIELD_CUSTOMLAST.
                result.put("customValue", (String) this.getModel().getValue("customerlast"));
                getView().returnDataToParent(result);
                getView().close();
            }
        }
    }

    /**
     * 验证条件是否有效
     * 1、包含至少一个 时间类的比较
     * 2、最近一次等选项只能出现一次
     */
    private boolean validate(IDICondition condition) {
        // One pass over the rows: each row is tested for a target date field, and each of the
        // three recent-count types is counted. Because of the else-continue, hasCustom can only be
        // set on a counted row. Example: a row on a date field with IDI_BETWEEN_1M plus a row with
        // lastTime gives a count of 1 and passes. Adding a lastThreeTimes row raises the count to
        // 2 and fails.
        boolean hasDateTypeCondition = false;
        List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();

        int lastTimeCount = 0;
        boolean hasCustom = false;
        for (SimpleFilterRow filterRow : rows) {
            if (parseDateTimeCondition(filterRow)) {
                hasDateTypeCondition = true;
            }
            if ("lastTime".equals(filterRow.getCompareType()) ||
                    "lastThreeTimes".equals(filterRow.getCompareType()) ||
                    "lastCustomTimes".equals(filterRow.getCompareType())
            ) {
                lastTimeCount++;
            }else {
                continue;
            }
            if ("lastCustomTimes".equals(filterRow.getCompareType())){
                hasCustom = true;
            }
        }
        // The condition is rejected unless some row is on a field of type 91 or 93, whatever that
        // row's compare type is.
        if (!hasDateTypeCondition) {
            getView().showErrorNotification(ResManager.loadKDString("请在“目标单过滤条件”处填写日期类过滤条件。", "IDIStatisticsTargetConfigFormPlugin_9", "data-idi-formplugin", new Object[0]));
            return false;
        }
        if (lastTimeCount > 1) {
            getView().showErrorNotification(ResManager.loadKDString("“最近一次”、“最近三次”、“自定义最近次数”只能单独出现一次。", "IDIStatisticsTargetConfigFormPlugin_10", "data-idi-formplugin", new Object[0]));
            return false;
        }
        String customLast = (String) this.getModel().getValue(FIELD_CUSTOMLAST);

        // lastTimeCount is 0 or 1 here. With 1, and that row being lastCustomTimes, the count
        // field is required. Otherwise any leftover count is cleared so it is not returned.
        if (lastTimeCount == 1 && hasCustom){
            // 包含自定义 判断 是否输入
            if(StringUtils.isEmpty(customLast)){
                getView().showErrorNotification(ResManager.loadKDString("请选择“自定义最近次数”。", "IDIStatisticsTargetConfigFormPlugin_16", "data-idi-formplugin", new Object[0]));
                return false;
            }
        }else if (StringUtils.isNotEmpty(customLast)) {
            // 不是自定义 则 清空自定义次数
            this.getModel().setValue(FIELD_CUSTOMLAST, null);
        }

        return true;
    }

    /**
     * 根据过滤表格构建条件，括号不匹配时返回null
     */
    private IDICondition getCondition() {
        // Lets FilterBuilder produce filter text from the grid state. It then splices a readable
        // fragment for each row that uses a custom compare type in front of or behind that text,
        // checking bracket balance along the way. It returns null, after showing an error, when
        // the brackets do not balance.
        String targetNumber = getTargetEntityNumber();
        String sourceNumber = getSourceEntityNumber();
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(targetNumber);
        FilterGrid filterGrid = (FilterGrid) getControl(CONTROL_FILTER);
        FilterGrid.FilterGridState filterGridState;

        filterGridState = filterGrid.getFilterGridState();
        // Both lists come from addCompareField, so the builder knows the basedata id fields and
        // the field-equal types on date fields, all named by full field name.
        List<FilterField> targetFieldFilter = addCompareField(targetNumber);
        List<FilterField> sourceFieldFilter = addCompareField(sourceNumber);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true, targetFieldFilter);
        filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
        filterBuilder.setUserService(this.getView().getService(IUserService.class));
        filterBuilder.getFilterObject().addCompareFileds(sourceFieldFilter);
        filterBuilder.buildFilter(false);
        FilterObject fo = filterBuilder.getFilterObject();
        List<SimpleFilterRow> originalFilterRows = filterGridState.getFilterCondition().getFilterRow();
        //拼接过滤条件语句  先添加过滤语句 再添加比较范围描述
        String filterString = StringUtils.isEmpty(fo.getFilter()) ? "" : fo.getFilter();
        Integer countOfBracket = 0;
        List<SimpleFilterRow> deleteFilterRows = new ArrayList<>();
        String become = ResManager.loadKDString(" 为 ", "IDIStatisticsTargetConfigFormPlugin_11", "data-idi-formplugin", new Object[0]);
        // Rows are visited in grid order. A row with no custom type whose value list is empty, or
        // whose first value is an empty string, is dropped when its resolved compare type needs
        // input.
        for (int i=0;i<originalFilterRows.size();i++) {
            SimpleFilterRow originalFilterRow = originalFilterRows.get(i);
            CompareTypeDto compareTypeDto = getCompareType(originalFilterRow);
            if (compareTypeDto == null && (originalFilterRow.getValue().size() == 0 || StringUtils.isEmpty((String) ((FilterValue) originalFilterRow.getValue().get(0)).getValue()))) {
                CompareType compareType = getDefaultCompareType(targetFieldFilter, originalFilterRow, dataType);
                if (compareType.isNeedInput()) {
                    deleteFilterRows.add(originalFilterRow);
                    continue;
                }
            }
            // Bracket counting comes after the drop check, so a dropped row's brackets never
            // count.
            countOfBracket = checkBracket(countOfBracket, originalFilterRow);
            if (countOfBracket == null) {
                return null;
            }
            // Only custom-type rows add text here; every other row contributes only through
            // fo.getFilter().
            if (compareTypeDto != null) {
                // Row 0 is put in front and followed by its own logic word when builder text
                // exists. A later row is appended after the logic word of the row before it.
                // Example: row 0 with brackets "(" and ")", caption Date, type "1个月内", logic not
                // "1", and builder text X gives "(Date 为 1个月内) 并且 X".
                if (i == 0) {
                    String rowString = originalFilterRow.getLeftBracket() + getFieldCaption(originalFilterRow.getFieldName(), targetFieldFilter) + become + compareTypeDto.getName() + originalFilterRow.getRightBracket() + " " +
                            (StringUtils.isEmpty(fo.getFilter()) ? "" : (getLogicName(originalFilterRow.getLogic()) + " "));
                    filterString = rowString + filterString;
                } else {
                    filterString = filterString + " " + getLogicName(originalFilterRows.get(i - 1).getLogic()) + " " + originalFilterRow.getLeftBracket() + getFieldCaption(originalFilterRow.getFieldName(), targetFieldFilter) + become + compareTypeDto.getName() + originalFilterRow.getRightBracket() + " ";
                }
            }
        }
        // A positive final count means unclosed left brackets. Negative counts were already
        // rejected row by row in checkBracket.
        if (countOfBracket != 0) {
            getView().showErrorNotification(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "IDIStatisticsTargetConfigFormPlugin_12", "data-idi-formplugin", new Object[0]));
            return null;
        }
        // Dropped rows are removed only after the loop, so the index-based walk and its look-back
        // at row i-1 see the full list.
        originalFilterRows.removeAll(deleteFilterRows);
        // The combined text becomes both the stored filter and the condition's description.
        fo.setFilter(filterString);
        FilterCondition fc = filterGridState.getFilterCondition();
        fc.setFilter(fo.getFilter());
        IDICondition condition = new IDICondition();
        condition.setDescription(new LocaleString(fo.getFilter()));
        condition.setFilterCondition(fc);
        return condition;
    }

    /**
     * Resolves the compare type of a row on a field matched by name, ignoring case: the row's own
     * type, else the field's default, else its first type. When no field matches, fieldNotExist is
     * thrown and propagates out of click.
     */
    private CompareType getDefaultCompareType(List<FilterField> fieldFilter, SimpleFilterRow filterRow, MainEntityType billEntityType) {
        for (FilterField filterField : fieldFilter) {
            if (!filterField.getFieldName().equalsIgnoreCase(filterRow.getFieldName())) {
                continue;
            }
            CompareType compareType = filterField.getCompareType(filterRow.getCompareType());
            if (compareType == null) {
                compareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
            }
            if (compareType == null) {
                compareType = filterField.getCompareTypes().get(0);
            }
            return compareType;
        }
        throw new KDBizException(BosErrorCode.fieldNotExist, new Object[]{billEntityType.getName(), filterRow.getFieldName()});
    }

    /**
     * Adds the count of the row's left-bracket characters and subtracts its right ones, ignoring
     * spaces. For example, a running 1 with left "((" and right ")" becomes 2. A negative result
     * shows the mismatch error and returns null, which getCondition treats as failure.
     */
    private Integer checkBracket(int countOfBracket, SimpleFilterRow row) {
        if(StringUtils.isNotEmpty(row.getLeftBracket())) {
            countOfBracket += row.getLeftBracket().replace(" ", "").length();
        }
        if(StringUtils.isNotEmpty(row.getRightBracket())) {
            countOfBracket -= row.getRightBracket().replace(" ", "").length();
        }
        if (countOfBracket < 0) {
            getView().showErrorNotification(ResManager.loadKDString("左括号与右括号不匹配，请重新设置。", "IDIStatisticsTargetConfigFormPlugin_12", "data-idi-formplugin", new Object[0]));
            return null;
        }
        return countOfBracket;
    }

    /**
     * Maps logic "1" to the localized "or" word and any other value, null included, to "and".
     */
    private String getLogicName(String logic) {
        return "1".equals(logic) ? ResManager.loadKDString("或者", "IDIStatisticsTargetConfigFormPlugin_13", "data-idi-formplugin", new Object[0]) :
                ResManager.loadKDString("并且", "IDIStatisticsTargetConfigFormPlugin_14", "data-idi-formplugin", new Object[0]);
    }

    /**
     * Finds the custom compare type whose id equals the row's, ignoring case; built-in types give
     * null.
     */
    private CompareTypeDto getCompareType(SimpleFilterRow originalFilterRow) {
        for (CompareTypeDto compareTypeDto : addCompareType) {
            if (compareTypeDto.getId().equalsIgnoreCase(originalFilterRow.getCompareType())) {
                return compareTypeDto;
            }
        }
        return null;
    }

    /**
     * Returns the caption of the first field whose name matches, ignoring case, or an empty
     * string, which leaves the fragment without a caption.
     */
    private String getFieldCaption(String fieldName, List<FilterField> targetFieldFilter) {
        for (FilterField filterField : targetFieldFilter) {
            if (filterField.getFieldName().equalsIgnoreCase(fieldName)) {
                return filterField.getCaption().toString();
            }
        }
        return "";
    }

    /**
     * Narrows each column's compare-type list in place. acceptCompareType lists the ids allowed
     * within a compare-type group, and fieldTypeMap lists the groups allowed for a field type. In
     * a limited column, a compare type survives only if its group is allowed for the field type
     * and its id is listed for that group. Field types missing from fieldTypeMap are not limited,
     * and neither are groups 6, 7 and 8.
     */
    @SuppressWarnings("unchecked")
    private void filterField(List<Map<String, Object>> fieldColumns) {
        if (fieldColumns == null) {
            return;
        }
        // 比较类型白名单，以比较类型分组为key
        Map<Integer, Set<String>> acceptCompareType = new HashMap<Integer, Set<String>>();
        Set<String> set = new HashSet<String>();
        acceptCompareType.put(0, set);
        set.add(CompareTypeEnum.EQUAL.getId());
        set.add(CompareTypeEnum.NOTEQUAL.getId());

        set = new HashSet<String>();
        acceptCompareType.put(5, set);
        set.add(CompareTypeEnum.TODAY.getId());
        set.add(CompareTypeEnum.YESTERDAY.getId());

        set = new HashSet<String>();
        acceptCompareType.put(10, set);
        set.add(CompareTypeEnum.CHECKBOXIN.getId());

        set =new HashSet<>();
        acceptCompareType.put(9, set);
        set.add((CompareTypeEnum.FIELDEQUAL.getId()));

        // 字段类型与允许的比较类型分组的映射
        Map<Integer, Set<Integer>> fieldTypeMap = new HashMap<Integer, Set<Integer>>();
        // The allowed groups depend on whether source and target are the same entity, ignoring
        // case. The same entity allows plain equality (group 0), while different entities allow
        // field-equal (group 9) instead. getTargetEntityNumber must be non-null here, which
        // afterCreateNewData ensures.
        Set<Integer> compareTypeSet = new HashSet<Integer>();
        fieldTypeMap.put(-9, compareTypeSet);
        if(getTargetEntityNumber().equalsIgnoreCase(getSourceEntityNumber())){
            compareTypeSet.add(0);
        }else {
            compareTypeSet.add(9);
        }


        // Date field types 91 and 93 share one set: relative-day group 5, plus field-equal when
        // the entities differ.
        compareTypeSet = new HashSet<Integer>();
        fieldTypeMap.put(91, compareTypeSet);
        fieldTypeMap.put(93, compareTypeSet);
        compareTypeSet.add(5);
        if(!getTargetEntityNumber().equalsIgnoreCase(getSourceEntityNumber())){
            compareTypeSet.add(9);
        }


        compareTypeSet = new HashSet<Integer>();
        fieldTypeMap.put(4, compareTypeSet);
        fieldTypeMap.put(3, compareTypeSet);
        if(getTargetEntityNumber().equalsIgnoreCase(getSourceEntityNumber())){
            compareTypeSet.add(0);
        }else {
            compareTypeSet.add(9);
        }


        // Type 12 is limited to CHECKBOXIN.
        compareTypeSet = new HashSet<Integer>();
        fieldTypeMap.put(12, compareTypeSet);
        compareTypeSet.add(10);

        Iterator<Map<String, Object>> columnIterator = fieldColumns.iterator();
        while (columnIterator.hasNext()) {
            Map<String, Object> fieldMap = columnIterator.next();
            Object compareTypes = fieldMap.get("compareTypes");

            String entityId = (String) fieldMap.get("entityId");
            // 特殊字段的比较类型需要文本类比较类型
            if ("bd_materialpurchaseinfo".equals(entityId)) {
                fieldMap.put("type", "text");
            }
            boolean needLimit = false;
            Integer fieldType = (Integer) fieldMap.get("fieldType");
            // When fieldType is missing, HashMap.get(null) yields null and the column is not
            // limited.
            compareTypeSet = fieldTypeMap.get(fieldType);
            if (compareTypes instanceof List) {
                List compareTypeList = (List) compareTypes;
                Iterator compareTypesIterator = compareTypeList.iterator();
                boolean containsDate = false;
                List<CompareTypeDto> defaultDateCompareType = new ArrayList<>();
                CompareTypeDto firstCompareType = null;
                // For each compare type: group-5 TODAY and YESTERDAY are made input-free and set
                // aside. ORGIN, ORGNOTIN, ITEMCLASSIN and ITEMCLASSNOTIN in groups 7 or 8 are
                // removed. The rest are checked against the two tables.
                while (compareTypesIterator.hasNext()) {
                    Object obj = compareTypesIterator.next();
                    if (obj instanceof CompareTypeDto) {
                        CompareTypeDto compareType = (CompareTypeDto) obj;
                        int groupId = compareType.getGroupId();
                        if (groupId == 5) {
                            containsDate = true;
                            if (CompareTypeEnum.TODAY.getId().equals(compareType.getId()) || CompareTypeEnum.YESTERDAY.getId().equals(compareType.getId())) {
                                compareType.setInputCtlType(-1);
                                compareType.setNeedInput(false);
                                defaultDateCompareType.add(compareType);
                                compareTypesIterator.remove();
                                continue;
                            }
                        }
                        if ((groupId == 7 || groupId == 8)
                                &&
                                (CompareTypeEnum.ORGIN.getId().equals(compareType.getId()) ||
                                        CompareTypeEnum.ORGNOTIN.getId().equals(compareType.getId()) ||
                                        CompareTypeEnum.ITEMCLASSIN.getId().equals(compareType.getId()) ||
                                        CompareTypeEnum.ITEMCLASSNOTIN.getId().equals(compareType.getId())
                                )) {
                            compareTypesIterator.remove();
                            continue;
                        }
                        // needLimit is recomputed for each entry and is not carried over from the
                        // previous one.
                        needLimit = (groupId != 6 && groupId != 7 && groupId != 8 && compareTypeSet != null);
                        if (needLimit) {
                            Set<String> idSet = acceptCompareType.get(groupId);
                            if (compareTypeSet.contains(groupId) && idSet != null && idSet.contains(compareType.getId())) {
                                //不删除
                                if (CompareTypeEnum.FIELDEQUAL.getId().equals(compareType.getId())){
                                     firstCompareType = compareType;
                                     compareTypesIterator.remove();
                                }
                                continue;
                            }
                            compareTypesIterator.remove();
                        }
                    }
                }
                // Final order, front to back: FIELDEQUAL if kept, then the set-aside
                // TODAY/YESTERDAY in their original order, then the twelve custom types, then the
                // survivors. The custom types go only into columns that had some group-5 type. For
                // example, a type-91 column for the same entity ends up with TODAY, YESTERDAY, the
                // custom types and any group 6, 7 or 8 types.
                if (containsDate) {
                    compareTypeList.addAll(0,addCompareType);
                    if (!defaultDateCompareType.isEmpty()) {
                        compareTypeList.addAll(0, defaultDateCompareType);
                    }
                }
                if (firstCompareType != null){
                    compareTypeList.add(0, firstCompareType);
                }
            }
        }
    }

    /**
     * 获取目标单据标标识
     */
    private String getTargetEntityNumber(){
        // Each getter reads one custom show parameter by the key constants at the top.
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETENTITYNUMBER);
    }

    /**
     * 获取源单据标识 用于比较字段
     */
    private String getSourceEntityNumber(){
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_SOURCEENTITYNUMBER);
    }

    /**
     * 获取配置过滤条件
     */
    private String getConditionJson(){
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TARGETCONDITIONCONFIG);
    }

    /**
     * 获取自定义次数
     */
    private String getCustomlast(){
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CUSTOMLAST);
    }

    /**
     * Cancels the F7 selector for target fields of type 91 or 93, the same types
     * parseDateTimeCondition treats as dates. The column list is rebuilt from metadata on every
     * click.
     */
    @Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetEntityNumber());
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
        for(Map<String, Object> fieldMap: cols){
            if(filterGridF7ClickEvent.getFieldName().equals(fieldMap.get("fieldName"))){
                Integer fieldType = (Integer)fieldMap.get("fieldType");
                if(fieldType == 91 || fieldType == 93){
                    filterGridF7ClickEvent.setCancel(true);
                }
            }
        }
    }

    /**
     * 判断过滤条件中是否有日期类型的字段
     */
    private boolean parseDateTimeCondition(SimpleFilterRow filterRow) {
        // Rebuilds the target's filter columns on every call, so validate does this once per row.
        // Only the field type decides the result, not the row's compare type.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetEntityNumber());
        EntityTypeUtil helper = new EntityTypeUtil();
        List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
        for(Map<String, Object> fieldMap: cols){
            if(filterRow.getFieldName().equals(fieldMap.get("fieldName"))){
                Integer fieldType = (Integer)fieldMap.get("fieldType");
                if(fieldType == 91 || fieldType == 93){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 增加用于比较的字段
     */
    private List<FilterField> addCompareField(String entityNumber){
        // Builds the field list used by FilterBuilder and the caption lookups. Basedata fields
        // contribute an extra id field from genIdField, with idSet shared across the loop.
        // Date-time fields get the field-equal compare types appended to their own list.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil helper = new EntityTypeUtil();
        List<FilterField> fieldFilter = helper.getFilterFields(entityType, false);
        List<CompareType> fieldEqualCompareType = CompareColumnHelper.getFieldEqualCompareType();
        Set<String> idSet = new HashSet<String>(10);
        List<FilterField> idFieldList = new ArrayList<FilterField>(10);
        for (FilterField ff : fieldFilter) {
            if (ff.getLatestParent() instanceof IBasedataField) {
                FilterField idFilterField = CompareColumnHelper.genIdField(ff, idSet, entityType, fieldEqualCompareType);
                if (idFilterField != null) {
                    idFieldList.add(idFilterField);
                }
            }else if(ff.getLatestParent() instanceof DateTimeProp){
                ff.getCompareTypes().addAll(fieldEqualCompareType);
            }
        }
        // Id fields are collected first and appended after the loop, so the list is not changed
        // while it is being iterated.
        fieldFilter.addAll(idFieldList);
        // Every field, id fields included, is renamed to its full field name.
        // getDefaultCompareType and getFieldCaption match rows against this name.
        for (FilterField ff : fieldFilter) {
            ff.setFieldName(ff.getFullFieldName());
        }
        return fieldFilter;
    }
}

/*
 * Answers a statistics decision by querying records of a configured target bill type and turning
 * them into a StatisticsResult, a table of column titles and rows. execute checks the optional
 * start condition and splits the configured filter rows into a query filter and an optional "last
 * n times" mode. It then passes the built QFilter either to processData4Lastmode, which lists the
 * newest n bills, or to processData4Dim, which streams a DataSet through ICalcFun accumulators
 * (min, max, sum, average, count, last value, rank) that keep their state per group in
 * ProcessResult. Grouping by entry fields packs each row's dimension values into one key string
 * with getTheDimFieldValue and unpacks them for output with dimValueTransList. execute finally
 * attaches titles in the column order the row builders use.
 */
package kd.data.idi.engine;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.StatisticsConfig;
import kd.data.idi.data.StatisticsConfig.DataProcessConfig;
import kd.data.idi.data.StatisticsResult;

/**
 * 逻辑：支持筛选条件。支持聚合函数（最大、最小、合计、最近、排名）。支持分组统计。
 *
 */
public class StatisticsExecutor extends SelectDecisionExecutor implements DecisionExecutor {

    /**
     * Returns null when the decision has no statistics config. Returns an "empty" result with a
     * message when a start condition with a script is not met. Otherwise returns a "green" result
     * carrying the statistics table. A KDBizException is thrown when no query filter row remains
     * after parsing.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        if (decision.getStatisticsConfig() == null) {
            return null;
        }
        IDICondition startCondition = decision.getStartCondition();
        // The start condition is evaluated against the current bill only when its script is
        // non-empty; a condition with a blank script lets execution continue.
        if (startCondition != null && StringUtils.isNotEmpty(startCondition.getScript())) {
            StartConditionParam param = new StartConditionParam(context.getSelfBill(), context.getSrcEntityType(), startCondition, false);
            if (!checkStartCondition(param)) {
                DecisionResult result = new DecisionResult();
                result.setStatus("empty");
                result.setDecision(decision);
                result.setShowText(String.format(ResManager.loadKDString("%s : 启动条件不满足", "GeneralLedgerExecutor_7", "data-idi-core"), decision.getName()));
                return result;
            }
        }
        StatisticsConfig statisticsConfig = decision.getStatisticsConfig();
        IDICondition condition = statisticsConfig.getCondition();
        String showField = statisticsConfig.getShowField();
        String renameShowField = statisticsConfig.getRenameShowField();
        //解析 condition中的条件
        FilterCondition valueFilterCondition = new FilterCondition();
        DynamicObject srcBillObj = context.getSelfBill();
        //最近n次相关
        String lastCompareType = null;
        String datePropName = null;
        // Each filter row falls into one of three kinds. Field-equal rows go with the current bill
        // to ExecutorHelper.parseFieldEqualCondition and are kept only when it returns true. "Last
        // n times" rows stay out of the query and only record their compare type and date field;
        // if several exist, the one seen last wins. Every other row goes through
        // parseDateTimeCondition before being kept.
        List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
        for (SimpleFilterRow filterRow : rows) {
            boolean isValueFilter = true;
            if (CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())) {
                isValueFilter = ExecutorHelper.parseFieldEqualCondition(filterRow, srcBillObj);
            } else if ("lastTime".equals(filterRow.getCompareType())|| "lastThreeTimes".equals(filterRow.getCompareType()) || "lastCustomTimes".equals(filterRow.getCompareType()) ) {
                isValueFilter = false;
                //在获取topn中处理
                lastCompareType = filterRow.getCompareType();
                datePropName = filterRow.getFieldName();
            } else {
                ExecutorHelper.parseDateTimeCondition(filterRow);
            }
            if (isValueFilter) {
                valueFilterCondition.addFilterRow(filterRow);
            }
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        //构造qfilter
        QFilter filter;
        // At least one kept row is required. A condition made only of "last n times" rows, or of
        // field-equal rows that were dropped, ends here with an exception instead of querying the
        // target bill without a filter.
        if (!valueFilterCondition.getFilterRow().isEmpty()) {
            FilterBuilder filterBuilder = new FilterBuilder(targetType, valueFilterCondition);
            filterBuilder.buildFilter(false);
            filter = filterBuilder.getQFilter();
        } else {
            throw new KDBizException(ResManager.loadKDString("过滤条件为空", "StatisticsExecutor_0", "data-idi-core"));
        }
        StatisticsResult statisticsResult;
        // Any "last n times" row switches the whole decision to a top-n listing. In that mode the
        // configured aggregation methods are not applied and property values are shown per bill.
        if (lastCompareType != null) {
           statisticsResult = processData4Lastmode(context, statisticsConfig, filter, lastCompareType, datePropName);
        } else {
            statisticsResult = processData4Dim(context, statisticsConfig, filter);
        }
        //补上 title和showField [含单据头的结果， showField，处理结果]
        List<String> titleList = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
        if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
            //分录使用别名代替维度名称
            List<FilterField> filterFields = new EntityTypeUtil().getFilterFields(targetType, false);
            List<String> dimPropNames = statisticsConfig.getDimPropNameList();
            List<String> renameDimPropNames = statisticsConfig.getRenameDimPropNames() == null ? Collections.emptyList() : statisticsConfig.getRenameDimPropNames();
            // In entry mode each dimension takes the non-empty rename at the same index. Failing
            // that, it takes the caption of the filter field whose full name matches the dimension
            // path, and it stays null when neither exists.
            for (int i = 0; i < dimPropNames.size(); i++) {
                String name = renameDimPropNames.size() > i ? renameDimPropNames.get(i) : null;
                if (StringUtils.isEmpty(name)) {
                    for (FilterField filterField : filterFields) {
                        if (filterField.getFullFieldName().equals(dimPropNames.get(i))) {
                            name = filterField.getCaption().getLocaleValue();
                            break;
                        }
                    }
                }
                titleList.add(name);
            }

            // Entry mode marks the result as not head mode so the dimension titles are used as
            // grouping columns.
            statisticsResult.setHeadMode(false);
        } else {
            // Header mode reserves a single untitled leading column, which matches the null cell
            // that processData4Lastmode puts at the start of every row.
            titleList.add(null);
            statisticsResult.setHeadMode(true);
        }

        if (StringUtils.isNotEmpty(showField)) {
            // A configured rename takes precedence over the show field's full display name taken
            // from the target type.
            titleList.add(StringUtils.isEmpty(renameShowField) ? ExecutorHelper.getFullName(targetType, showField) : renameShowField);
        }
        for (DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            // Process columns use their configured display name and otherwise fall back to the
            // property's full name from the target metadata.
            if (StringUtils.isEmpty(processConfig.getDisplayName())) {
                titleList.add(ExecutorHelper.getFullName(targetType, processConfig.getPropName()));
            } else {
                titleList.add(processConfig.getDisplayName());
            }
        }
        statisticsResult.setTitleList(titleList);
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setDecision(decision);
        decisionResult.setStatus("green");
        decisionResult.setStatisticsResult(statisticsResult);
        return decisionResult;
    }

    /**
     * Lists the newest top bills of the target type, ordered by the date field descending, with
     * one row per bill. "lastTime" gives a top of 1, "lastThreeTimes" 3 and "lastCustomTimes" the
     * configured custom count. A count of zero or less, or an unknown compare type leaving the
     * initial -1, raises a KDBizException.
     */
    private StatisticsResult processData4Lastmode(SchemaContext context, StatisticsConfig statisticsConfig, QFilter filter, String lastCompareType, String datePropName) {
        int top = -1;
        switch (lastCompareType) {
            case "lastTime":
                top = 1;
                break;
            case "lastThreeTimes":
                top = 3;
                break;
            case "lastCustomTimes":
                top =  statisticsConfig.getCustomTimes();
                break;
            default:
                break;
        }
        if (top <= 0){
            throw new KDBizException(ResManager.loadKDString("自定义最近次数配置异常,请联系管理员","StatisticsExecutor_2","data-idi-core"));
        }
        DynamicObject soureBill = context.getSelfBill();
        QFilter[] qfilters;
        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        // When the target type is the current bill's own type, the current bill is excluded by id
        // so it never appears among the listed rows, and metadata comes from the context entity
        // type. Otherwise metadata comes from the target type.
        if (context.getEntityType().equals(statisticsConfig.getTargetBillType())) {
            qfilters = new QFilter[]{filter, new QFilter("id", "!=", soureBill.getPkValue())};
        } else {
            qfilters = new QFilter[]{filter};
            billType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        }
        String billField = null;
        // Only bill entity types expose a bill-number field. Its name is used below to turn that
        // column's values into links to the bill.
        if (billType instanceof BillEntityType) {
            BillEntityType billEntityType = (BillEntityType) billType;
            billField = billEntityType.getBillNo();
        }
        Set<String> currencyPropSet = new HashSet<>();
        StringBuilder selectors = new StringBuilder();
        String showField = statisticsConfig.getShowField();
        // The show field is selected here only when no process config names it, because the
        // process loop below adds every process property anyway.
        if (StringUtils.isNotEmpty(showField)){
            if (statisticsConfig.getProcessConfigList().stream().noneMatch(c -> showField.equals(c.getPropName()))) {
                selectors.append(showField).append(',');
            }
            DynamicProperty property = ExecutorHelper.getLastProp(billType, showField);
            // For amount fields, the controlling currency field's id, sign, number and amount
            // precision are loaded too. currencyPropSet makes sure each currency field is appended
            // once even when several amounts share it.
            if (property instanceof AmountProp){
                AmountProp amountProp = (AmountProp) property;
                String controlPropName = amountProp.getControlPropName();
                if (currencyPropSet.add(controlPropName)) {
                    selectors.append(controlPropName).append(".id,")
                            .append(controlPropName).append(".sign,")
                            .append(controlPropName).append(".number,")
                            .append(controlPropName).append(".amtprecision,");
                }
            }
        }
        // Every process property is selected as is, whatever its configured method, since this
        // mode shows raw values.
        for (DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            selectors.append(processConfig.getPropName()).append(',');
            //处理币别
            DynamicProperty property = ExecutorHelper.getLastProp(billType, processConfig.getPropName());
            if (property instanceof AmountProp) {
                AmountProp amountProp = (AmountProp) property;
                if (currencyPropSet.add(amountProp.getControlPropName())) {
                    selectors.append(amountProp.getControlPropName()).append(".id,")
                            .append(amountProp.getControlPropName()).append(".sign,")
                            .append(amountProp.getControlPropName()).append(".number,")
                            .append(amountProp.getControlPropName()).append(".amtprecision,");
                }

            }
        }
        // "id" closes the selector list, so the string never ends in a comma and every loaded bill
        // has the id needed for bill links.
        selectors.append("id");
        String selectorStr = selectors.toString();
        StatisticsResult statisticsResult = new StatisticsResult();
        // The ordering puts the newest date first and top caps how many bills come back, so
        // "lastThreeTimes" yields at most three rows.
        DynamicObject[] bills = BusinessDataServiceHelper.load(statisticsConfig.getTargetBillType(), selectorStr, qfilters, datePropName + " desc", top);

        List<List<Object>> dataTable = new ArrayList<>(3);
        statisticsResult.setDataTable(dataTable);

        // Each row starts with a null cell for the header-mode dimension column. It continues with
        // the show field, when configured, and then the process values in config order.
        for (DynamicObject bill : bills) {
            List<Object> tableRow = Lists.newArrayListWithExpectedSize(statisticsConfig.getProcessConfigList().size());
            dataTable.add(tableRow);
            tableRow.add(null);
            if (StringUtils.isNotEmpty(showField)) {
                Object value;
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(bill,showField,true);
                IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                value = valueAndName.getValue();

                // Null values stay null in the cell. A bill-number value becomes a hyperlink
                // carrying the bill id and target entity number. A user reference becomes a chat
                // link. Any other value becomes the text from tryToString, or a single space when
                // formatting yields null.
                if (value != null) {
                    if (billField != null && billField.equals(showField)) {
                        //处理超链接
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("billId", String.valueOf(bill.get("id")));
                        dataMap.put("entityNumber", statisticsConfig.getTargetBillType());
                        value = HoverContent.createHref(valueToString(value), dataMap);
                    } else if ( valueAndName.isUser() ) {
                        //支持人员@聊天
                        value = HoverContent.createChat(valueToString(value), valueAndName.getRefValue());
                    } else {
                        Object formatValue = ExecutorHelper.tryToString(bill, bill, value, entityProperty);
                        value = formatValue == null ? " " : valueToString(formatValue);
                    }
                }
                tableRow.add(value);
            }
            for (DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(bill,processConfig.getPropName(),true);
                IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                Object value = valueAndName.getValue();
                // Process values follow the same three-way formatting as the show field, so a
                // process column that names the bill number also becomes a link.
                if (value != null) {
                    if (billField != null && billField.equals(processConfig.getPropName())) {
                        //处理超链接
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("billId", String.valueOf(bill.get("id")));
                        dataMap.put("entityNumber", statisticsConfig.getTargetBillType());
                        value = HoverContent.createHref(valueToString(value), dataMap);
                    } else if ( valueAndName.isUser() ) {
                        //支持人员@聊天
                        value = HoverContent.createChat(valueToString(value), valueAndName.getRefValue());
                    } else {
                        Object formatValue = ExecutorHelper.tryToString(bill, bill, value, entityProperty);
                        value = formatValue == null ? " " : valueToString(formatValue);
                    }
                }
                tableRow.add(value);
            }

        }
        return statisticsResult;
    }

    /**
     * Localized values render in the current locale and anything else uses toString. Callers pass
     * only non-null values here.
     */
    private String valueToString(Object value) {
        String valStr;
        if (value instanceof OrmLocaleValue) {
            valStr = ((OrmLocaleValue)value).getLocaleValue();
        } else {
            valStr = value.toString();
        }
        return valStr;
    }

    /**
     * Aggregates the filtered DataSet either per group of entry dimension values (entry mode) or
     * into one result over all matching bills (header mode). Selectors are collected in a set so a
     * field named by several configs is queried once. The first amount property with a currency
     * among the process configs supplies the sign and precision used to format every BigDecimal
     * result. In entry mode the show field gets its own currency.
     */
    private StatisticsResult processData4Dim(SchemaContext context, StatisticsConfig statisticsConfig, QFilter filter) {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(statisticsConfig.getTargetBillType());
        Map<String, IDataEntityProperty> allFieldMap = billType.getAllFields();
        Set<String> selectorSet = Sets.newHashSetWithExpectedSize(statisticsConfig.getProcessConfigList().size() + 2);
        // Rows are ordered by id in header mode so the per-bill dedupe below works, and by the
        // dimension fields in entry mode so rows of one group arrive together.
        String orderBy = "id";
        selectorSet.add("id");
        String showField = statisticsConfig.getShowField();
        boolean hasShowField = StringUtils.isNotEmpty(showField);
        String showFieldCurrencySignProp = null;
        String showFieldCurrencySign = null;
        String showFieldCurrencyPrecisionProp = null;
        // 4 is the precision kept when a currency row carries no amount precision; the same
        // default applies to currencyPrec below.
        int showFieldCurrencyPrecision = 4;
        if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
            List<String> dimPropNames = statisticsConfig.getDimPropNameList();
            //一定是分录维度
            orderBy = String.join(",", dimPropNames);
            selectorSet.addAll(dimPropNames);
            // When the target is the current bill's own type, each dimension narrows the shared
            // filter to values present on the current bill through filterEntryData.
            if (context.getEntityType().equals(statisticsConfig.getTargetBillType())) {
                //目标单据与本单据相同，则只统计分录字段在本单据的数据
                for (String dimPropName : dimPropNames) {
                    filterEntryData(filter, context, dimPropName);
                }
            }
            if (hasShowField) {
                selectorSet.add(showField);
                DynamicProperty property = ExecutorHelper.getLastProp(billType, showField);
                if (property instanceof AmountProp ) {
                    AmountProp amountProp = (AmountProp) property;
                    // When the show field's amount sits in a child entity rather than in the
                    // target bill itself, its currency selectors get that entity's name as a
                    // prefix. For example, an amount in entity "e" controlled by "cur" gives
                    // "e.cur.sign" and "e.cur.amtprecision".
                    IDataEntityType parentEntity = amountProp.getParent();
                    boolean flag = parentEntity != null && !parentEntity.getName().equals(statisticsConfig.getTargetBillType());
                    showFieldCurrencySignProp = (flag ? parentEntity.getName() + '.' : "") + amountProp.getControlPropName() + ".sign";
                    showFieldCurrencyPrecisionProp = (flag ? parentEntity.getName() + '.' : "") + amountProp.getControlPropName() + ".amtprecision";
                    selectorSet.add(showFieldCurrencySignProp);
                    selectorSet.add(showFieldCurrencyPrecisionProp);
                }

            }
        }
        String currencySignProp = null;
        String currencyPrecProp = null;
        List<ICalcFun> calcFuns = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
        for (DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
            String propName = processConfig.getPropName();
            selectorSet.add(propName);
            // Each method maps to one accumulator. COUNT always counts distinct bill ids whatever
            // property is configured. LAST also selects the date field it compares.
            switch (processConfig.getMethod()) {
                case MIN:
                    calcFuns.add(new MinFun(propName));
                    break;
                case MAX:
                    calcFuns.add(new MaxFun(propName));
                    break;
                case SUM:
                    calcFuns.add(new SumFun(propName));
                    break;
                case AVG:
                    calcFuns.add(new AvgFun(propName));
                    break;
                case COUNT:
                    calcFuns.add(new CountFun("id"));
                    break;
                //用于求最近的值
                case LAST:
                    selectorSet.add(processConfig.getLastTimePropName());
                    calcFuns.add(new LastFun(propName, processConfig.getLastTimePropName()));
                    break;
                // RANK builds a RankFun only in header mode, and only when the current bill has a
                // value for the property. In entry mode it falls through to default and builds
                // nothing, so getRank later reports "1st" for that column.
                case RANK:
                    //只对单据头属性排名
                    if (StatisticsConfig.DimFieldType.HEADER == statisticsConfig.getDimFieldType()) {
                        BigDecimal compareValue = context.getSelfBill().getBigDecimal(propName);
                        if (compareValue != null) {
                            calcFuns.add(new RankFun(propName, compareValue));
                        } else {
                            SchemaExecutorLogger.info(ResManager.loadKDString("单头属性[%s]值为空,不进行排名计算", "StatisticsExecutor_1", "data-idi-core"),propName);
                        }
                        break;
                    }
                default:
                    break;
            }
            //找到第一个非空的币别属性
            if (propName != null && currencySignProp == null) {
                DynamicProperty property = ExecutorHelper.getLastProp(billType, propName);
                if (property instanceof AmountProp) {
                    AmountProp amountProp = (AmountProp) property;
                    String currencyName = amountProp.getControlPropName();
                    if (StringUtils.isNotEmpty(currencyName)) {
                        IDataEntityProperty currencyProp = allFieldMap.get(currencyName);
                        IDataEntityType parentEntity = currencyProp.getParent();
                        // As with the show field, a currency field owned by a child entity is
                        // addressed through that entity's name.
                        if (parentEntity != null && !parentEntity.getName().equals(statisticsConfig.getTargetBillType())) {
                            //子实体
                            currencySignProp = parentEntity.getName() + '.' + amountProp.getControlPropName() + ".sign";
                            currencyPrecProp = parentEntity.getName() + '.' + amountProp.getControlPropName() + ".amtprecision";
                        } else {
                            currencySignProp = amountProp.getControlPropName() + ".sign";
                            currencyPrecProp = amountProp.getControlPropName() + ".amtprecision";
                        }
                        selectorSet.add(currencySignProp);
                        selectorSet.add(currencyPrecProp);
                    }
                }
            }
        }
        // Empty names are skipped. "id" is always in the set, so the builder is never empty and
        // cutting the last character removes exactly the trailing comma.
        StringBuilder selectors = new StringBuilder();
        for (String s : selectorSet) {
            if (StringUtils.isNotEmpty(s)) {
                selectors.append(s).append(',');
            }
        }
        String selectorStr = selectors.substring(0, selectors.length() - 1);
        Set<String> combinationEntryValue = new HashSet<>(10);
        Map<String, Object> combinationEntryValueMap = new HashMap<>(10);
        // When an entry-grouped target is the current bill's own type, the saved current bill is
        // read first to collect the dimension keys it contains. The entry collection checked is
        // named by the first segment of the first dimension path; for example, "entry.material"
        // checks "entry".
        if (context.getEntityType().equals(statisticsConfig.getTargetBillType())
                &&
                StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
            //查询本单据的数据，为了处理本单据插入数据的分组问题
            String[] split = statisticsConfig.getDimPropNameList().get(0).split("\\.");
            DynamicObject targetBill = BusinessDataServiceHelper.loadSingleFromCache(context.getSelfBill().get("id"), billType);
            if (targetBill != null && targetBill.getDynamicObjectCollection(split[0]) != null && !targetBill.getDynamicObjectCollection(split[0]).isEmpty()) {
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.StatisticsExecutorSource",
                        statisticsConfig.getTargetBillType(), selectorStr,
                        new QFilter[]{new QFilter("id", "in", context.getSelfBill().get("id"))},
                        null)) {
                    for (Row row : dataSet) {
                        String theDimFieldValue = getTheDimFieldValue(row, statisticsConfig.getDimPropNameList(), billType);
                        combinationEntryValue.add(theDimFieldValue);
                        if (hasShowField) {
                            // When several rows of the current bill share a key, the show-field
                            // value of the last such row is kept.
                            combinationEntryValueMap.put(theDimFieldValue, row.get(showField));
                        }
                    }
                }
            }
        }

        String currencySign = null;
        int currencyPrec = 4;
        List<ProcessResult> processResults = new ArrayList<>(4);
        List<Object> showFieldRowList = new ArrayList<>(4);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.data.idi.engine.StatisticsExecutor2",
                statisticsConfig.getTargetBillType(), selectorStr,
                new QFilter[]{filter},
                orderBy)) {
            if (StatisticsConfig.DimFieldType.ENTRY == statisticsConfig.getDimFieldType()) {
                List<String> dimPropNames = statisticsConfig.getDimPropNameList();
                String dimFieldValue = null;
                ProcessResult processResult = null;
                // A new ProcessResult starts whenever a row's key differs from the previous row's
                // key. This groups correctly only because the query is ordered by the dimension
                // fields.
                for (Row row : dataSet) {
                    //返回的结果按照维度字段排序,所以相同维度值的分录计算到一个结果中
                    String theDimFieldValue = getTheDimFieldValue(row, dimPropNames, billType);
                    //本单据分组、本单据插入数据的时候，排出其他的数据
                    if (context.getEntityType().equals(statisticsConfig.getTargetBillType()) && !combinationEntryValue.contains(theDimFieldValue)) {
                        continue;
                    }
                    if (dimFieldValue == null || !dimFieldValue.equals(theDimFieldValue)) {
                        dimFieldValue = theDimFieldValue;
                        processResult = new ProcessResult();
                        processResult.dimValue = dimFieldValue;
                        processResults.add(processResult);
                        // The show-field value comes from the first row of each group. Its
                        // currency sign and precision are read from the first group only and then
                        // reused.
                        if (hasShowField) {
                            showFieldRowList.add(row.get(showField));
                            if (showFieldCurrencySignProp != null && showFieldCurrencySign == null) {
                                showFieldCurrencySign = row.getString(showFieldCurrencySignProp);
                                Integer showPrec = row.getInteger(showFieldCurrencyPrecisionProp);
                                showFieldCurrencyPrecision = showPrec == null ? showFieldCurrencyPrecision : showPrec;
                            }
                        }
                    }
                    calcAllFuns(calcFuns, processResult, row);
                    // The shared currency sign and precision are read from the first row that
                    // reaches this point and kept for the rest of the query.
                    if (currencySignProp != null && currencySign == null) {
                        currencySign = row.getString(currencySignProp);
                        Integer currentPrecProp = row.getInteger(currencyPrecProp);
                        currencyPrec = currentPrecProp == null ? currencyPrec : currentPrecProp;
                    }
                }
                //本单据插入数据分组统计
                if (!combinationEntryValue.isEmpty()) {
                    //已存在的分组
                    Set<String> existDim = processResults.stream().map(x -> x.dimValue).collect(Collectors.toSet());
                    Set<String> copyCombinationValue = new HashSet<>(combinationEntryValue);
                    copyCombinationValue.removeAll(existDim);
                    //取值为""
                    for (String dimValue : copyCombinationValue) {
                        ProcessResult result = new ProcessResult();
                        result.dimValue = dimValue;
                        processResults.add(result);
                        calcAllFuns(calcFuns, result, null);
                        if (hasShowField) {
                            showFieldRowList.add(combinationEntryValueMap.get(dimValue));
                        }
                    }
                }
            } else {
                //单头直接统计
                ProcessResult processResult = new ProcessResult();
                processResults.add(processResult);
                Object preBillId = null;
                int count = 0;
                for (Row row : dataSet) {
                    count++;
                    if (preBillId == null || !preBillId.equals(row.get("id"))) {
                        calcAllFuns(calcFuns, processResult, row);
                        preBillId = row.get("id");
                    }
                    if (currencySignProp != null && currencySign == null) {
                        currencySign = row.getString(currencySignProp);
                        Integer currentPrecProp = row.getInteger(currencyPrecProp);
                        currencyPrec = currentPrecProp == null ? currencyPrec : currentPrecProp;
                    }
                }
                // With no matching row the result list is cleared, so the table is empty rather
                // than holding one row of empty aggregates.
                if (count == 0) {
                    //无值
                    processResults.clear();
                }
            }
        }
        StatisticsResult statisticsResult = new StatisticsResult();
        List<List<Object>> dataTable = new ArrayList<>(processResults.size());
        statisticsResult.setDataTable(dataTable);

        // Each output row holds the dimension values unpacked from the group key, then the show
        // field, then one value per process config. Header mode adds no dimension values because
        // its dimValue is never set.
        for (int i = 0; i < processResults.size(); i++) {
            ProcessResult processResult = processResults.get(i);
            List<Object> row = new ArrayList<>(statisticsConfig.getProcessConfigList().size());
            dataTable.add(row);
            List<String> dimValueTransList = dimValueTransList(processResult.dimValue);
            row.addAll(dimValueTransList);//处理维度的值
            // showFieldRowList is filled only in entry mode and gets exactly one entry per added
            // result, so index i lines up with processResults. In header mode the show field is
            // not output here.
            if (hasShowField && !showFieldRowList.isEmpty()) {
                Object showFieldValue = showFieldRowList.get(i);
                // Decimal show-field values are rendered with the show field's own currency sign
                // and precision.
                if (showFieldCurrencySignProp != null && showFieldValue instanceof BigDecimal) {
                    //处理币别
                    showFieldValue = ExecutorHelper.currencyToString(context, (BigDecimal) showFieldValue,
                            null, showFieldCurrencySign, showFieldCurrencyPrecision);
                }
                row.add(showFieldValue);
            }
            for (DataProcessConfig processConfig : statisticsConfig.getProcessConfigList()) {
                String propName = processConfig.getPropName();
                Object value = null;
                switch (processConfig.getMethod()) {
                    case MIN:
                        value = processResult.getMin(propName);
                        break;
                    case MAX:
                        value = processResult.getMax(propName);
                        break;
                    case SUM:
                        value = processResult.getSum(propName);
                        break;
                    case AVG:
                        value = processResult.getAvg(propName);
                        break;
                    case COUNT:
                        value = processResult.getCount("id");
                        break;
                    case LAST:
                        value = processResult.getLastValue(propName);
                        break;
                    case RANK:
                        value = processResult.getRank(propName);
                        break;
                    default:
                        break;
                }
                //需要处理币别
                if (value != null) {
                    if (currencySign != null && value instanceof BigDecimal) {
                        value = ExecutorHelper.currencyToString(context, (BigDecimal) value, null, currencySign, currencyPrec);
                    }
                }
                row.add(value);
            }
        }
        return statisticsResult;
    }

    /**
     * Narrows the filter to the dimension values already on the current bill. Paths of up to two
     * segments are used as given; longer ones keep all but the last segment and end in "id", so
     * "a.b.c" becomes "a.b.id". The value read from the bill is cast to a list, and a null or
     * empty list adds no restriction.
     */
    private void filterEntryData(QFilter filter, SchemaContext context, String dimProp) {
        DynamicObject srcBill = context.getSelfBill();
        String[] propArr = dimProp.split("\\.");
        String prop;
        if (propArr.length <= 2) {
            prop = dimProp;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < propArr.length - 1; i++) {
                sb.append(propArr[i]).append('.');
            }
            sb.append("id");
            prop = sb.toString();
        }
        ExecutorHelper.ValueAndName value = ExecutorHelper.getValueAndNameByName(srcBill,prop,false);
        List<Object> dataList = (List<Object>) value.getValue();
        if (dataList != null && !dataList.isEmpty()) {
            Set<Object> dataSet = new HashSet<>();
            dataSet.addAll(dataList);
            //兼容新增的行ID
            if (dataList.get(0) instanceof Long) {
                dataSet.add(0L);
            }
            filter.and(prop, "in", dataSet);
        }
    }

    /**
     * Feeds one row to every accumulator in config order. A null row stands for a group with no
     * queried rows.
     */
    private void calcAllFuns(List<ICalcFun> calcFuns, ProcessResult processResult, Row row) {
        for (ICalcFun calcFun : calcFuns) {
            calcFun.visitOneRow(processResult, row);
        }
    }

    /**
     * Accumulator contract: update the ProcessResult from one query row. A null row asks for the
     * accumulator's empty value.
     */
    private interface ICalcFun {
        void visitOneRow(ProcessResult processResult, Row row);
    }

    /**
     * Holds every accumulator's running state for one group, keyed by property name. dimValue is
     * the packed key from getTheDimFieldValue.
     */
    private static class ProcessResult {
        private String dimValue;

        private Map<String, BigDecimal> minMap = new HashMap<>(3);

        /**
         * Returns the minimum rounded half-up to two decimals, or null when no non-null value was
         * recorded. getMax and getSum work the same way on their own maps.
         */
        BigDecimal getMin(String propName) {
            if (minMap.get(propName) != null) {
                return minMap.get(propName).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            return null;
        }

        private Map<String, BigDecimal> maxMap = new HashMap<>(3);

        BigDecimal getMax(String propName) {
            if (maxMap.get(propName) != null) {
                return maxMap.get(propName).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            return null;

        }

        private Map<String, BigDecimal> sumMap = new HashMap<>(3);

        BigDecimal getSum(String propName) {
            if (sumMap.get(propName) != null) {
                return sumMap.get(propName).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            return null;

        }

        /**
         * Number of non-null values added into avgMap per property, used as the divisor in getAvg.
         */
        private Map<String, Integer> countOfAvgMap = new HashMap<>(3);

        private Map<String, BigDecimal> avgMap = new HashMap<>(3);

        /**
         * Divides the running sum by the count to two decimals half-up; for example, a sum of 10
         * over 3 values gives 3.33. Returns zero when nothing was recorded or the count is zero.
         */
        BigDecimal getAvg(String propName) {
            if (!avgMap.containsKey(propName)) {
                return BigDecimal.ZERO;
            }
            BigDecimal sum = avgMap.get(propName);
            int count = countOfAvgMap.get(propName);
            return count == 0 ? BigDecimal.ZERO : sum.divide(new BigDecimal(count), 2, BigDecimal.ROUND_HALF_UP);
        }

        private Map<String, Set<Long>> idSetMap = new HashMap<>(3);

        /**
         * Number of distinct ids recorded for the property, or 0 when none were.
         */
        int getCount(String propName) {
            Set<Long> idSet = idSetMap.get(propName);
            return idSet == null ? 0 : idSet.size();
        }

        /**
         * Epoch milliseconds and value of the latest dated row per property, maintained by
         * LastFun.
         */
        private Map<String, Long> lastTimeMap = new HashMap<>(3);
        private Map<String, Object> valueOfLastTimeMap = new HashMap<>(3);

        Object getLastValue(String propName) {
            return valueOfLastTimeMap.get(propName);
        }

        /**
         * Per property, the distinct values greater than the current bill's value, kept in
         * descending order by RankFun.
         */
        private Map<String, List<BigDecimal>> rankListMap = new HashMap<>(3);

        //返回序号如 1st、2nd、3rd、4th
        String getRank(String propName) {
            // Rank is one more than the count of larger distinct values, so equal values share a
            // rank and a missing list means first. For example, two larger values give 3 and
            // "3rd". Ranks above 3 take "th", as 4 gives "4th".
            List<BigDecimal> rankList = rankListMap.get(propName);
            int rank = rankList != null ? rankList.size() + 1 : 1;
            // 获取后缀
            String rankStr = "";
            switch (rank) {
                case 1:
                    rankStr = "1st";
                    break;
                case 2:
                    rankStr = "2nd";
                    break;
                case 3:
                    rankStr = "3rd";
                    break;
                default:
                    rankStr = rank + "th";
                    break;
            }
            return rankStr;
        }
    }

    /**
     * Keeps the smallest non-null value per group. A null row stores zero.
     */
    private static class MinFun implements ICalcFun {

        private String propName = null;

        MinFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            if (row == null) {
                processResult.minMap.put(propName, BigDecimal.ZERO);
                return;
            }
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal min = processResult.minMap.get(propName);
                // Replaces the stored value only when the new value is strictly smaller; nulls
                // never replace it.
                if (min == null || min.compareTo(val) > 0) {
                    processResult.minMap.put(propName, val);
                }
            }
        }
    }

    /**
     * Keeps the largest non-null value per group. A null row stores zero.
     */
    private static class MaxFun implements ICalcFun {

        private String propName = null;

        MaxFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            if (row == null) {
                processResult.maxMap.put(propName, BigDecimal.ZERO);
                return;
            }
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal max = processResult.maxMap.get(propName);
                if (max == null || max.compareTo(val) < 0) {
                    processResult.maxMap.put(propName, val);
                }
            }
        }
    }

    /**
     * Adds up non-null values, so a group whose values are all null has no sum and getSum returns
     * null. A null row stores zero.
     */
    private static class SumFun implements ICalcFun {

        private String propName = null;

        SumFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            if (row == null) {
                processResult.sumMap.put(propName, BigDecimal.ZERO);
                return;
            }
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal sum = processResult.sumMap.get(propName);
                processResult.sumMap.put(propName, sum == null ? val : val.add(sum));
            }
        }
    }

    /**
     * Keeps a running sum in avgMap and the count of non-null values in countOfAvgMap; getAvg
     * divides them. A null row stores a zero sum and a zero count.
     */
    private static class AvgFun implements ICalcFun {

        private String propName = null;

        AvgFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            if (row == null) {
                processResult.avgMap.put(propName, BigDecimal.ZERO);
                processResult.countOfAvgMap.put(propName, 0);
                return;
            }
            BigDecimal val = row.getBigDecimal(propName);
            if (val != null) {
                BigDecimal sum = processResult.avgMap.get(propName);
                processResult.avgMap.put(propName, sum == null ? val : val.add(sum));
                Integer count = processResult.countOfAvgMap.get(propName);
                processResult.countOfAvgMap.put(propName, count == null ? 1 : count + 1);
            }
        }
    }

    /**
     * Adds each row's long id to a set, so several rows of one bill count once. A null row stores
     * an empty set, which gives a count of 0.
     */
    private static class CountFun implements ICalcFun {

        private String propName = null;

        CountFun(String propName) {
            this.propName = propName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            if (row == null) {
                processResult.idSetMap.put(propName, Collections.emptySet());
                return;
            }
            Set<Long> idSet = processResult.idSetMap.get(propName);
            if (idSet == null) {
                idSet = new HashSet<>();
            }
            idSet.add(row.getLong(propName));
            processResult.idSetMap.put(propName, idSet);
        }
    }

    /**
     * Keeps the value from the row with the latest date. Rows without a date or without a value
     * are ignored, and a tie keeps the earlier row. Since the stored time starts at 0, dates at or
     * before the epoch are never chosen. A null row stores time 0 and value "".
     */
    private static class LastFun implements ICalcFun {

        private String lastTimePropName = null;

        private String propName = null;

        LastFun(String propName, String lastTimePropName) {
            this.propName = propName;
            this.lastTimePropName = lastTimePropName;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            if (row == null) {
                processResult.lastTimeMap.put(propName, 0L);
                processResult.valueOfLastTimeMap.put(propName, "");
                return;
            }
            Date theTime = row.getDate(lastTimePropName);
            Long lastTime = processResult.lastTimeMap.get(propName);
            if (lastTime == null) {
                lastTime = 0L;
            }
            if (theTime != null && row.get(propName) != null) {
                if (theTime.getTime() > lastTime) {
                    processResult.lastTimeMap.put(propName, theTime.getTime());
                    processResult.valueOfLastTimeMap.put(propName, row.get(propName));
                }
            }
        }

    }

    /**
     * Records the distinct values strictly greater than the current bill's value, so the reported
     * rank is their count plus one.
     */
    private static class RankFun implements ICalcFun {

        private BigDecimal compareValue;
        private String propName;

        RankFun(String propName, BigDecimal compareValue) {
            this.propName = propName;
            this.compareValue = compareValue;
        }

        @Override
        public void visitOneRow(ProcessResult processResult, Row row) {
            // Never receives a null row: RankFun is built only in header mode, and null rows are
            // passed only in entry mode. computeIfAbsent creates the list even when no larger
            // value is seen, which still yields rank 1.
            BigDecimal val = row.getBigDecimal(propName);
            List<BigDecimal> rankList = processResult.rankListMap.computeIfAbsent(propName, k -> new ArrayList<>());
            // 只记录大于本单据值的不同取值，rankList按降序保存
            if (val != null && val.compareTo(compareValue) > 0) {
                insertList(rankList, val, 0, rankList.size()-1);
           }
        }

        /**
         * Binary insertion into the descending list within indexes from..to, dropping duplicates.
         * The ends are checked first: a value equal to either end stops, a value larger than
         * list[from] is inserted at from, and a value smaller than list[to] goes after to.
         * Otherwise the range is halved. For example, inserting 6 into [9,7,5]: 9>6 and 5<6, the
         * middle holds 7>6 so the search moves to 2..2, and 5<6 inserts at 2, giving [9,7,6,5].
         */
        private void insertList(List<BigDecimal> rankList, BigDecimal val, int from, int to) {
            if (rankList.isEmpty()) {
                // if rankList is empty 执行 rankList add(val)  return
                SchemaExecutorLogger.info(String.format("rankList is empty, add value:%s", val.toString()));
                rankList.add(val);
                return;
            }
            //ret = rankList[from] compare val
            int ret = rankList.get(from).compareTo(val);
            //if ret == 0 , return
            if (ret == 0) {
                return;
            }
            // if ret < 0 执行 rankList add(from,val) return
            if (ret < 0) {
                SchemaExecutorLogger.info(String.format("from:%s,value:%s", from, val.toString()));
                rankList.add(from, val);
                return;
            }
            //if from == to 执行 rankList add(from+1, val)
            if (from == to) {
                SchemaExecutorLogger.info(String.format("from+1:%s,value:%s", from+1, val.toString()));
                rankList.add(from + 1, val);
                return;
            }
            //ret = rankList[to] compare val
            ret = rankList.get(to).compareTo(val);
            //if ret == 0 , return
            if (ret == 0) {
                return;
            } else if (ret > 0) {
                //if ret > 0  执行 rankList add(to+1, val)
                SchemaExecutorLogger.info(val.toString());
                rankList.add(to + 1, val);
                return;
            }
            //pos = (from + to) / 2
            int pos = (from + to) / 2;
            //ret = rankList[pos] compare val
            BigDecimal posVal = rankList.get(pos);
            ret = posVal.compareTo(val);
            //if ret > 0 , 从pos+1到to递归
            if (ret > 0) {
                insertList(rankList, val, pos + 1, to);
            } else if (ret < 0) {
                //if ret < 0 , 从from到pos-1递归
                insertList(rankList, val, from, pos - 1);
            }
            //if ret = 0, return
        }
    }

    /**
     * Packs one row's dimension values into a key, for example "scv1_X,scv2_Y," for dimensions
     * with values X and Y. Nulls become empty strings. When a target type is given, non-decimal
     * properties are first formatted through tryToString with no bills and cast to String. An
     * empty or null list yields "".
     */
    public String getTheDimFieldValue(Row row, List<String> dimPropNames, MainEntityType targetType) {
        if (dimPropNames == null || dimPropNames.isEmpty()) {
            return "";
        }
        StringBuilder dimFieldValue = new StringBuilder();
        int i = 1;
        for (String dimPropName : dimPropNames) {
            String value = row.get(dimPropName) == null ? "" : row.getString(dimPropName);
            if (targetType != null) {
                DynamicProperty property = ExecutorHelper.getLastProp(targetType, dimPropName);
                if (!(property instanceof DecimalProp)) {
                    value = (String) ExecutorHelper.tryToString(null, null, value, property);
                }
            }
            // scv作为唯一标识字符，方便后续解析数据
            dimFieldValue.append("scv").append(i).append("_").append(value).append(",");
            i++;
        }

        return dimFieldValue.toString();
    }

    /**
     * Unpacks a key from getTheDimFieldValue. Splitting "scv1_X,scv2_Y," on "scv" gives "", "1_X,"
     * and "2_Y,". The empty piece is dropped, and each other piece loses its index digit,
     * underscore and trailing comma, giving X and Y. An empty key gives an empty list.
     */
    public List<String> dimValueTransList(String dimValue) {
        if (StringUtils.isEmpty(dimValue)) {
            return Collections.emptyList();
        }

        List<String> collect = Arrays.stream(dimValue.split("scv"))
                .filter(x -> !x.isEmpty()).collect(Collectors.toList());
        List<String> ans = new ArrayList<>(collect.size());
        for (String value : collect) {
            // Pieces shorter than three characters are kept as they are.
            value = value.length() >= 3 ? value.substring(2, value.length() - 1) : value;
            ans.add(value);
        }

        return ans;
    }

}

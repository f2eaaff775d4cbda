/*
 * Finds the bills related to one source bill under a custom bill-relation rule and groups them
 * into BillLinkRelation objects. queryBills drives the flow: parseBillRelation turns the rule's
 * match rows into a QFilter and into head and entry Condition lists kept in a Conditions object.
 * The ids are then queried, each bill is loaded with only the fields that getSelectors collects,
 * and buildBillRelation pairs source entry rows with target bills and target entry rows. Value
 * rows (date ranges, today, yesterday) are split out first by buildValueFilter, and the remaining
 * field-equal rows are rewritten with source values. The same row objects feed the final filter,
 * so parsing must finish before the query runs.
 */
package kd.data.idi.engine;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.LinkUpBillConfig;

/**
 * 自定义单据关系匹配
 */
public class CustomizedRelationBillChecker {

    /**
     * Also serves as the query row limit for content checks, and buildBillRelation stops adding
     * relations once the linked bill count reaches it.
     */
    private static final int MAX_CONTENT = 1000;// 内容判重最大判重数量
    private static final int MAX_EXISTS = 100;// 单据存在，最多查询多少单据

    /**
     * 触发规则源单对象
     */
    private DynamicObject srcBillObj;
    /**
     * 自定义单据关系中配置的单据
     */
    private BillInfo matchBill;
    /**
     * 关联单据配置
     */
    private LinkUpBillConfig billConfig;

    /**
     * Supplies the check type read in queryBills, plus the rule scripts and hover-field settings
     * that getSelectors scans for target fields.
     */
    private Decision decision;
    /**
     * 验证参数
     */
    private Conditions conditions;

    /**
     * 源单类型
     */
    private MainEntityType srcType;
    /**
     * 目标单类型
     */
    private MainEntityType targetType;

    /**
     * Filled by parseBillRelation and then read by buildBillRelation, findLinkEntries and
     * getSelectors; a src_entry_size of 0 means no source entry was referenced.
     */
    public static class Conditions {
        /**
         * 源单分录参数字段名称
         */
        private String src_entry_name = null;
        /**
         * 目标单分录参数字段名称
         */
        private String link_entry_name = null;
        /**
         * 源单分录大小
         */
        private int src_entry_size = 0;
        /**
         * 主表参数条件
         */
        private List<Condition> headParams;
        /**
         * 分录参数条件
         */
        private List<Condition> entryParams;
        /**
         * 对目标单据的过滤
         */
        private QFilter valueFilter;

        {
            // Each checker creates its own Conditions in the constructor, so parsed state never
            // carries over between checkers.
            src_entry_name = null;
            link_entry_name = null;
            src_entry_size = 0;
            headParams = new ArrayList<>();
            entryParams = new ArrayList<>();
            valueFilter = null;
        }

        public String getSrc_entry_name() {
            return src_entry_name;
        }

        public void setSrc_entry_name(String src_entry_name) {
            this.src_entry_name = src_entry_name;
        }

        public String getLink_entry_name() {
            return link_entry_name;
        }

        public void setLink_entry_name(String link_entry_name) {
            this.link_entry_name = link_entry_name;
        }

        public int getSrc_entry_size() {
            return src_entry_size;
        }

        public void setSrc_entry_size(int src_entry_size) {
            this.src_entry_size = src_entry_size;
        }
    }

    /**
     * The source bill's data entity type is cast to MainEntityType, so a bill whose type is not a
     * main entity fails here with a ClassCastException; no query runs until queryBills is called.
     */
    public CustomizedRelationBillChecker(DynamicObject srcBillObj, BillInfo matchBill, Decision decision,
        LinkUpBillConfig billConfig) {
        this.srcBillObj = srcBillObj;
        this.matchBill = matchBill;
        this.decision = decision;
        this.billConfig = billConfig;
        this.srcType = (MainEntityType)srcBillObj.getDataEntityType();
        this.targetType = matchBill.achieveBIllEntityType();
        this.conditions = new Conditions();
    }

    public Conditions getConditions() {
        return conditions;
    }

    /**
     * 查询匹配规则中配置的单据
     */
    public List<BillLinkRelation> queryBills() {
        // Must run first: it fills conditions, including valueFilter and the head and entry
        // parameter lists that getSelectors reads next.
        parseBillRelation();
        QFilter filter = conditions.valueFilter;
        String selectors = getSelectors(conditions, decision, matchBill.getEntityNumber());
        // Existence checks only need a few hits, so they query at most 100 ids; content checks
        // query up to 1000.
        int top = MAX_CONTENT;
        if (decision.getLinkUpBillConfig().getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists) {
            top = MAX_EXISTS;
        }
        // A set removes duplicate ids, and the later load order follows the set's iteration order
        // rather than the query order.
        Set<Object> idSet = new HashSet<>(2);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryBills", matchBill.getEntityNumber(), "id",
            new QFilter[] {filter}, null, top)) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    idSet.add(row.get("id"));
                }
            }
        }
        DynamicObject[] targetBills = null;
        // With no matching id there is nothing to load, and the caller gets an empty, modifiable
        // list.
        if (idSet.isEmpty()) {
            return new ArrayList<>();
        }
        Object[] pkValues = idSet.toArray();
        targetBills = new DynamicObject[pkValues.length];
        // The selector string always ends with id, so the sub-type built from these names keeps
        // the primary key alongside the rule and hover fields.
        String[] fields = selectors.split(",");
        Set<String> fieldSet = Sets.newHashSetWithExpectedSize(fields.length);
        for (String field : fields) {
            fieldSet.add(field);
        }
        DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(matchBill.getEntityNumber(),
            ExecutorHelper.trimEntry(matchBill.getEntityNumber(), fieldSet));
        // Bills are read one by one by primary key, with only the trimmed sub-type's properties
        // loaded.
        for (int i = 0; i < pkValues.length; i++) {
            targetBills[i] = BusinessDataReader.loadSingle(pkValues[i], type);
        }
        return buildBillRelation(targetBills);
    }

    /**
     * 根据数据列表构建文档关联标识列表
     */
    private List<BillLinkRelation> buildBillRelation(DynamicObject[] targetBills) {
        // 所有单据都保持文档关联关系
        List<BillLinkRelation> billRelations = new ArrayList<>();
        // With no source entry, src_entry_size is 0 and the loop runs once with index 0; with a
        // 3-row source entry it runs for indexes 0, 1 and 2, giving at most one relation per row.
        int loopSize = Math.max(1, conditions.src_entry_size);
        for (int srcEntryIndex = 0; srcEntryIndex < loopSize; srcEntryIndex++) {
            // findLinkObjects does not filter by row; the per-row matching happens only in
            // findLinkEntries below.
            List<DynamicObject> linkObjs = findLinkObjects(targetBills, conditions, srcEntryIndex);
            if (!linkObjs.isEmpty()) {
                BillLinkRelation relation = new BillLinkRelation();
                relation.setSrcBillObj(srcBillObj);
                if (conditions.src_entry_name != null) {
                    relation.setSrcEntryName(conditions.src_entry_name);
                    relation.setSrcEntryIndex(srcEntryIndex);
                }
                // When there are only head conditions, every candidate bill is linked as a whole
                // and no entry indexes are recorded.
                if (conditions.entryParams.isEmpty()) {
                    relation.setLinkBillObjs(linkObjs);
                    billRelations.add(relation);
                }
                // 存在分录参数
                else {
                    // 如果存在分录比较，linkBillObjs只存放命中的单据。为1v1相同的关系
                    if (conditions.link_entry_name != null) {
                        relation.setLinkEntryName(conditions.link_entry_name);
                        relation.setLinkEntryIndexList(new ArrayList<>());
                        relation.setLinkBillObjs(new ArrayList<>());

                        // Each candidate is kept only if at least one of its target entry rows
                        // matches the current source row; its hit indexes are stored at the same
                        // position as the bill in the parallel lists.
                        for (DynamicObject linkObj : linkObjs) {
                            List<Integer> entryIndex = findLinkEntries(linkObj, conditions, srcEntryIndex);
                            if (!entryIndex.isEmpty()) {
                                relation.getLinkBillObjs().add(linkObj);
                                relation.getLinkEntryIndexList().add(entryIndex);
                            }
                        }
                        if (relation.getLinkBillObjs().size() > 0) {
                            billRelations.add(relation);
                        }
                    }
                }
            }
            // The limit counts bills across all relations; for example, 600 bills linked for row 0
            // and 500 for row 1 give 1100, which is at least 1000, so later rows are skipped.
            if (count(billRelations) >= MAX_CONTENT) {
                break;
            }
        }
        return billRelations;
    }

    /**
     * 计算关联单据总个数
     */
    private int count(List<BillLinkRelation> billRelations) {
        // Sums the sizes of every relation's linked bill list, so a bill that is linked for two
        // source rows is counted twice.
        int count = 0;
        for (BillLinkRelation relation : billRelations) {
            count += relation.getLinkBillObjs().size();
        }
        return count;
    }

    /**
     * 构建日期过滤条件
     * 
     * @param matchCondition 匹配条件
     */
    private FilterCondition buildValueFilter(IDICondition matchCondition) {
        // Every row ends up in this new condition, while value rows are also removed from the
        // match condition's own row list, leaving only field-equal rows there for
        // parseBillRelation.
        FilterCondition valueFilterCondition = new FilterCondition();
        // 对目标单据的过滤条件
        FilterCondition filterCondition = matchCondition.getFilterCondition();
        // Matches compare types such as IDI_BETWEEN_3M, where group 1 is the count (or H for half)
        // and group 2 is the unit: month, week or year.
        Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9|H]+)([MWY])$");
        DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for (int index = 0; index < rows.size(); index++) {
            boolean isValueFilter = true;
            SimpleFilterRow filterRow = rows.get(index);
            Matcher matcher = pattern.matcher(filterRow.getCompareType());
            if (matcher.matches()) {
                Date theDate = new Date();
                // The custom range is replaced by a standard BETWEEN whose two values are filled
                // in below.
                filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
                String d = matcher.group(1);
                String t = matcher.group(2);
                int dt = 1;
                if (!StringUtils.isEmpty(d)) {
                    // H is accepted only with Y: IDI_BETWEEN_HY becomes six months, while
                    // IDI_BETWEEN_HM or HW throws a business exception.
                    if ("H".equals(d)) {
                        // 一个半年
                        dt = 6;
                        if (!"Y".equals(t)) {
                            String text = ResManager.loadKDString("不支持的日期期间",
                                "CustomizedRelationBillChecker_0", "data-idi-core", new Object[0]);
                            throw new KDBizException(text);
                        }
                        // 半年转成6M
                        t = "M";
                    } else {
                        try {
                            // The character class also allows "|", so a count that does not parse
                            // as an integer leaves dt at 1 instead of failing.
                            dt = Integer.parseInt(d);
                        } catch (Throwable e) {
                            // nothing
                        }
                    }
                }
                Date beginDate;
                // The range ends now and starts dt units earlier; for example, IDI_BETWEEN_2W
                // gives a begin date two weeks before the current time.
                if ("M".equals(t)) {
                    beginDate = KDDateUtils.addMonths(theDate, -1 * dt);
                } else if ("W".equals(t)) {
                    beginDate = KDDateUtils.addWeeks(theDate, -1 * dt);
                } else if ("Y".equals(t)) {
                    beginDate = KDDateUtils.addYears(theDate, -1 * dt);
                } else {
                    beginDate = KDDateUtils.addDays(theDate, -1);
                }
                // The two formatted date-times become the lower and upper bounds of the BETWEEN
                // row.
                List<FilterValue> fvList = new ArrayList<>();
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dateTimeFormat.format(beginDate));
                fvList.add(filterValue);
                FilterValue filterValue1 = new FilterValue();
                filterValue1.setValue(dateTimeFormat.format(theDate));
                fvList.add(filterValue1);
                filterRow.setValue(fvList);
            }
            // 今天，昨天
            else if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())
                || CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())) {
                Date date;
                if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())) {
                    date = KDDateUtils.today();
                } else {
                    date = KDDateUtils.addDays(new Date(), -1);
                }
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dateTimeFormat.format(date));
                filterRow.setValue(Collections.singletonList(filterValue));
            } else if (CompareTypeEnum.FIELDEQUAL.getId().equals(filterRow.getCompareType())) {
                isValueFilter = false;
            }
            // Removing the row shifts later rows down by one; decrementing index makes the next
            // pass read the row that moved into this slot.
            if (isValueFilter) {
                rows.remove(index);
                index--;
            }
            // Value rows and field-equal rows alike are added, so the field-equal rows that
            // parseBillRelation rewrites later also shape this combined filter.
            valueFilterCondition.addFilterRow(filterRow);
        }
        return valueFilterCondition;
    }

    /**
     * 解析规则关联的单据类型至查询条件
     */
    private void parseBillRelation() {
        // 匹配条件
        IDICondition matchCondition = billConfig.getMatchCondition();
        // 匹配条件中的日期条件转换为描述日期的过滤条件
        FilterCondition valueFilterCondition = buildValueFilter(matchCondition);
        // 判断匹配字段是否为空
        if (matchCondition.getFilterCondition().getFilterRow().isEmpty()) {
            String text = ResManager.loadKDString("未配置源单和目标单字段关系",
                "CustomizedRelationBillChecker_2", "data-idi-core", new Object[0]);
            throw new KDBizException(text);
        }
        // These names let a dotted path such as entryname.field be recognised as entry-level (or
        // multi-basedata) on each side.
        Set<String> srcEntryKeySet = allEntryKey(srcType);
        Set<String> targetEntryKeySet = allEntryKey(targetType);
        // The date-time format renders filter values, and the date-only format is used by
        // processMulDate to cut in-list dates down to whole days.
        DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getSysTimeZone());
        DateFormat dateformat = KDDateFormatUtils.getDateFormat(KDDateUtils.getSysTimeZone());
        // 日期类型的in条件，需要将日期转换成系统时区的日期类型
        Map<SimpleFilterRow, Condition> mulDateConditionMap = new HashMap<>(10);
        for (SimpleFilterRow row : matchCondition.getFilterCondition().getFilterRow()) {
            String targetPropName = row.getFieldName();
            // 匹配的源单字段，也可能为字符常量
            String srcPropName = (String)row.getValue().get(0).getValue();
            String[] props = targetPropName.split("\\.");
            Condition condition = new Condition();
            condition.targetPropName = targetPropName;
            // 如果第一个是分录，则表明目标单据的当前字段为分录字段
            String entryName = props[0];
            // A target path like entryname.amount, whose first segment is a target entry key,
            // becomes an entry parameter; a single-segment path is always a head parameter.
            if (props.length >= 2 && targetEntryKeySet.contains(entryName)) {
                IDataEntityProperty entityProperty = targetType.findProperty(entryName);
                if (entityProperty instanceof ICollectionProperty) {
                    // All entry parameters must share one target entry, because findLinkEntries
                    // walks a single entry collection per bill.
                    if (conditions.link_entry_name != null && !entryName.equals(conditions.link_entry_name)) {
                        String text = ResManager.loadKDString("规则中存在多个目标单的分录", "CustomizedRelationBillChecker_3",
                            "data-idi-core", new Object[0]);
                        throw new KDBizException(text);
                    }
                    conditions.link_entry_name = entryName;
                }
                // The condition is counted as an entry parameter even when the first segment is
                // not a collection property, for example a head multi-basedata field.
                conditions.entryParams.add(condition);
                condition.targetIsEntry = true;
            } else {
                conditions.headParams.add(condition);
                condition.targetIsEntry = false;
            }

            // 和该字段匹配的源单当前字段
            // 第一个是分录，则表明源单据的该字段为分录字段
            props = srcPropName.split("\\.");
            entryName = props[0];
            // The same rule applies to the source path, and only one source entry name is allowed
            // as well.
            if (props.length >= 2 && srcEntryKeySet.contains(entryName)) {
                IDataEntityProperty entityProperty = srcType.findProperty(entryName);
                if (entityProperty instanceof ICollectionProperty) {
                    // or 分录已经被选择过，只能是相同
                    if (conditions.src_entry_name != null && !entryName.equals(conditions.src_entry_name)) {
                        String text = ResManager.loadKDString("规则中存在多个源单的分录", "CustomizedRelationBillChecker_4",
                            "data-idi-core", new Object[0]);
                        throw new KDBizException(text);
                    }
                    // The entry size is taken once from the first source entry seen; it sets the
                    // number of passes in buildBillRelation.
                    if (conditions.src_entry_name == null) {
                        // 记录第一个分录属性
                        conditions.src_entry_name = entryName;
                        DynamicObjectCollection entryCol = srcBillObj.getDynamicObjectCollection(entryName);
                        if (entryCol != null) {
                            conditions.src_entry_size = entryCol.size();
                        }
                    }
                }
                condition.srcIsEntry = true;
            } else {
                // 标记知道是从主表取值还是分录取值
                condition.srcIsEntry = false;
            }

            // 源单的值, 支持属性和常量
            condition.srcValue = getSrcPropValue(srcBillObj, srcPropName);
            // ----- 处理过滤条件
            List<FilterValue> fvList = new ArrayList<>(10);
            // Entry-sourced conditions become IN rows, one filter value per source row; with an
            // empty list the row keeps IN but gets no values.
            if (condition.srcIsEntry) {
                List objs = (List)condition.srcValue;
                row.setCompareType(CompareTypeEnum.IN.getId());
                if (CollectionUtils.isNotEmpty(objs)) {
                    FilterValue filterValue;
                    boolean isMulDate = false;
                    for (Object obj : objs) {
                        filterValue = new FilterValue();
                        // 如果是日期类型，需要将日期转换成系统时区的日期类型
                        if (obj instanceof Date) {
                            filterValue.setValue(dateTimeFormat.format(obj));
                            row.setCompareType(CompareTypeEnum.LESS.getId());
                            isMulDate = true;
                        } else {
                            filterValue.setValue(obj == null ? null : String.valueOf(obj));
                        }
                        fvList.add(filterValue);
                    }
                    if (isMulDate) {
                        mulDateConditionMap.put(row, condition);
                    }
                }
            } else {
                // A head-sourced condition compares the target field to the single source value,
                // formatted as a date-time for dates and as text otherwise.
                row.setCompareType(CompareTypeEnum.EQUAL.getId());
                FilterValue filterValue = new FilterValue();
                // 如果是日期类型，需要将日期转换成系统时区的日期类型
                if (condition.srcValue instanceof Date) {
                    filterValue.setValue(dateTimeFormat.format(condition.srcValue));
                } else {
                    filterValue.setValue(condition.srcValue == null ? null : String.valueOf(condition.srcValue));
                }
                fvList.add(filterValue);
            }
            // This row object is also held by valueFilterCondition, so the rewritten compare type
            // and values reach the filter built below.
            row.setValue(fvList);
        }
        // 查询目标单据的过滤条件
        if (!valueFilterCondition.getFilterRow().isEmpty()) {
            // Building with false; any failure is rethrown as a business exception that carries
            // the original message.
            FilterBuilder filterBuilder = new FilterBuilder(targetType, valueFilterCondition);
            try {
                filterBuilder.buildFilter(false);
            } catch (Exception ex) {
                String text =
                    ResManager.loadKDString("查找规则有错误", "CustomizedRelationBillChecker_1", "data-idi-core", new Object[0]);
                throw new KDBizException(text + "," + ex.getMessage());
            }
            QFilter filter = filterBuilder.getQFilter();
            // Only needed when some IN row carried dates; the nested filters are fetched once and
            // searched for each such row.
            if (filter != null && !mulDateConditionMap.isEmpty()) {
                List<QFilter.QFilterNest> otherFilter = filter.getNests(true);
                // 有in条件的日期类型，将筛选的时间类型改为当前时区的时间类型
                Set<Map.Entry<SimpleFilterRow, Condition>> entrySet = mulDateConditionMap.entrySet();
                for (Map.Entry<SimpleFilterRow, Condition> simpleFilterRowConditionEntry : entrySet) {
                    SimpleFilterRow row = simpleFilterRowConditionEntry.getKey();
                    Condition condition = simpleFilterRowConditionEntry.getValue();
                    String srcPropName = row.getFieldName();
                    List objs = (List)condition.srcValue;
                    // 顶层过滤条件
                    if (filter.getProperty().equals(srcPropName)) {
                        Date[] dates = processMulDate(filter, dateformat, objs);
                        condition.srcValue = Arrays.asList(dates);
                        continue;
                    }
                    // 在嵌套条件中查找对应字段
                    for (QFilter.QFilterNest qFilterNest : otherFilter) {
                        QFilter currentQFilter = qFilterNest.getFilter();
                        if (currentQFilter.getProperty().equals(srcPropName)) {
                            Date[] dates = processMulDate(currentQFilter, dateformat, objs);
                            condition.srcValue = Arrays.asList(dates);
                        }
                    }
                }
            }
            // 源单据不能一致
            QFilter notSrcFilter =
                new QFilter(targetType.getPrimaryKey().getName(), "!=", srcBillObj.get(targetType.getPrimaryKey()
                    .getName()));
            // For different types the built filter is used as is, which may be null when the
            // builder produced none.
            conditions.valueFilter = srcType.getName().equalsIgnoreCase(targetType.getName())
                ? (filter == null ? notSrcFilter : filter.and(notSrcFilter)) : filter;
        } else {
            String text =
                ResManager.loadKDString("未配置源单和目标单字段关系", "CustomizedRelationBillChecker_2", "data-idi-core", new Object[0]);
            throw new KDBizException(text);
        }
    }

    /**
     * 转换日期类型的时间为当前时区的时间
     */
    private Date[] processMulDate(QFilter filter, DateFormat dateformat, List objs) {
        // Sets the operator to in and replaces the values with dates formatted and re-parsed in
        // the system time zone, so a time such as 15:30 becomes 00:00 of the same day; a parse
        // failure throws a business exception that carries the text.
        filter.__setCP("in");
        Date[] dates = new Date[objs.size()];
        for (int i = 0; i < dates.length; i++) {
            String dateStr = dateformat.format((Date)objs.get(i));
            try {
                dates[i] = dateformat.parse(dateStr);
            } catch (ParseException e) {
                throw new KDBizException(new ErrorCode("", e.getMessage()), String.format(
                    ResManager.loadKDString("%s不是有效的当前时区时间格式", "CustomizedRelationBillChecker_5", "data-idi-core",
                        new Object[0]), dateStr));
            }
        }
        filter.__setValue(dates);
        return dates;
    }

    /**
     * Null or empty-string values, including those inside a list, become the marker text
     * NULL_NULL_NULL, so filter values and comparisons never see an empty value; other values pass
     * through unchanged.
     */
    private Object getSrcPropValue(DynamicObject srcBillObj, String srcPropName) {
        Object value = ExecutorHelper.getValueAndNameByName(srcBillObj, srcPropName, false, true).getValue();
        if (value instanceof List) {
            List valList = (List)value;
            List<Object> newList = new ArrayList<>(valList.size());
            for (Object vObj : valList) {
                if (vObj != null) {
                    if (vObj instanceof String) {
                        if (StringUtils.isNotEmpty((String)vObj)) {
                            newList.add(vObj);
                        } else {
                            newList.add("NULL_NULL_NULL");
                        }
                    } else {
                        newList.add(vObj);
                    }
                } else {
                    newList.add("NULL_NULL_NULL");
                }
            }
            value = newList;
        } else if (value instanceof String && StringUtils.isEmpty((String)value)) {
            value = "NULL_NULL_NULL";
        }
        return value;
    }

    /**
     * 根据条件参数筛选关联单据
     * 
     * @param targetBills 数据库读取到的关联单据
     * @param conditions 文档关联判断条件
     * @param srcEntryIndex 当前的源单据分录索引
     * @return 符合相同关系的单据列表
     */
    private List<DynamicObject> findLinkObjects(DynamicObject[] targetBills, Conditions conditions, int srcEntryIndex) {

        // Existence checks, rules without head conditions and content checks all return every
        // loaded bill; any other check type with head conditions returns an empty list.
        List<DynamicObject> objects = new ArrayList<>();
        // 对于判断单据存在的情况，不需要做条件检测
        if (billConfig.getCheckType() == LinkUpBillConfig.CheckType.CheckBillExists) {
            for (DynamicObject dynamicObject : targetBills) {
                objects.add(dynamicObject);
            }
            return objects;
        }
        if (conditions.headParams.isEmpty()) {
            Collections.addAll(objects, targetBills);
            return objects;
        }
        // 对于判断单据内容的情况，需要sql做条件检测
        else if (billConfig.getCheckType() == LinkUpBillConfig.CheckType.CheckBillContent) {
            for (DynamicObject dynamicObject : targetBills) {
                objects.add(dynamicObject);
            }
            return objects;
        }
        return objects;
    }

    /**
     * 根据条件参数筛选关联的分录索引
     * 
     * @param targetBill 目标数据源
     * @param conditions 判断条件
     * @param srcEntryIndex 当前循环源单分录索引
     * @return 符合条件的分录列表
     */
    private List<Integer> findLinkEntries(DynamicObject targetBill, Conditions conditions, int srcEntryIndex) {
        // The source values are the same for every target entry row, so they are gathered once;
        // the target values are read once per bill and then indexed per row.
        Object[] srcValues = new Object[conditions.entryParams.size()];
        Object[] targetValues = new Object[conditions.entryParams.size()];
        List<Integer> entryIndexList = new ArrayList<>();
        DynamicObjectCollection entris = targetBill.getDynamicObjectCollection(conditions.link_entry_name);
        if (entris == null || entris.isEmpty()) {
            return entryIndexList;
        }
        int fieldIndex = 0;
        for (Condition condition : conditions.entryParams) {
            Object value = condition.srcValue;
            // An entry-sourced value is a list aligned with the source entry, so the current
            // source row's item is picked.
            if (condition.srcIsEntry) {
                List objs = (List)value;
                // 这里直接取和当前源单分录索引对应的字段
                value = objs.get(srcEntryIndex);
            }
            srcValues[fieldIndex] = value;
            targetValues[fieldIndex] =
                ExecutorHelper.getValueAndNameByName(targetBill, condition.targetPropName, false, true).getValue();
            fieldIndex++;
        }
        // 转换文档分录参数
        Object[] entryValues = new Object[conditions.entryParams.size()];
        int link_entry_size = entris.size();
        // A target row matches only when every entry parameter is equal, with head-level target
        // values reused for each row.
        for (int entryIndex = 0; entryIndex < link_entry_size; entryIndex++) {
            fieldIndex = 0;
            for (Condition condition : conditions.entryParams) {
                Object entryValue = targetValues[fieldIndex];
                if (condition.targetIsEntry) {
                    List objs = (List)entryValue;
                    entryValue = objs.get(entryIndex);
                }
                entryValues[fieldIndex] = entryValue;
                fieldIndex++;
            }
            if (objectArrayEquals(srcValues, entryValues)) {
                entryIndexList.add(entryIndex);
            }
        }
        return entryIndexList;
    }

    /**
     * 获取规则中的目标单据字段选择器
     * 
     * @param conditions 验证参数
     * @param decision 验证规则
     * @param linkObjectType 目标单据的类型
     * @return 查询条件字段列表
     */
    private String getSelectors(Conditions conditions, Decision decision, String linkObjectType) {
        // Collects, without repeats, the target head and entry condition paths, then the target
        // variables from rule scripts and the hover fields, and ends with id.
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> propNameSet = new HashSet<>();
        for (Condition condition : conditions.headParams) {
            if (!propNameSet.contains(condition.targetPropName)) {
                propNameSet.add(condition.targetPropName);
                stringBuilder.append(condition.targetPropName).append(',');
            }
        }
        for (Condition condition : conditions.entryParams) {
            if (!propNameSet.contains(condition.targetPropName)) {
                propNameSet.add(condition.targetPropName);
                stringBuilder.append(condition.targetPropName).append(',');
            }
        }

        /*
         * 目标单据和源单据同一张单据时
         */
        boolean targetSelf = srcType.getName().equals(targetType.getName());
        // Script variables for the target bill carry this prefix; for example, with target type
        // bill_a, the variable bill_a_billObj.amount yields amount, and targetisself_ is added
        // when the source and target types match.
        linkObjectType = targetSelf ? "targetisself_" + linkObjectType + "_billObj." : linkObjectType + "_billObj.";
        List<DecisionRule> ruleList = decision.getRules();
        if (ruleList != null) {
            // The type names passed to extractVariables use the same targetisself_ prefix so that
            // variables on the source and on the target can be told apart.
            String[] billTypes = targetSelf
                ? new String[] {srcType.getName(), "targetisself_" + targetType.getName()}
                : new String[] {srcType.getName(), targetType.getName()};
            for (DecisionRule decisionRule : ruleList) {
                if (decisionRule.getRule() != null) {
                    String script = decisionRule.getRule().getScript();
                    if (StringUtils.isNotEmpty(script)) {
                        Set<String> vars = ScriptFormIdHandler.extractVariables(script, billTypes);
                        for (String var : vars) {
                            if (var.startsWith(linkObjectType)) {
                                String propName = var.substring(linkObjectType.length());
                                if (StringUtils.isNotEmpty(propName) && propNameSet.add(propName)) {
                                    stringBuilder.append(propName).append(',');
                                }
                            }
                        }
                    }
                }
            }
        }
        // 前端悬浮显示配置中的目标单字段
        DecisionFrontEndConfig frontEndConfig = decision.getFrontEndConfig();
        if (frontEndConfig != null && frontEndConfig.getHoverFieldContents() != null) {
            for (DecisionFrontEndConfigField field : frontEndConfig.getHoverFieldContents()) {
                // Hover fields marked as srcbill belong to the source bill and are skipped, and
                // propNameSet.add also drops any name already collected.
                if (!"srcbill".equals(field.getBillType()) && propNameSet.add(field.getPropName())) {
                    stringBuilder.append(field.getPropName()).append(',');
                }
            }
        }
        // id is appended without a trailing comma, so the string never ends in a comma even when
        // nothing else was collected.
        stringBuilder.append("id");
        return stringBuilder.toString();
    }

    /**
     * 判断参数数组是否已经存在
     * 
     * @param batchParams 源单参数数组列表
     * @param param 参数数组
     * @return 是否存在
     */
    private boolean paramExisted(List<Object[]> batchParams, Object[] param) {
        for (Object[] pArr : batchParams) {
            boolean allEq = true;
            for (int i = 0; i < pArr.length; i++) {
                if (!objectEquals(pArr[i], param[i])) {
                    allEq = false;
                    break;
                }
            }
            if (allEq) {
                return true;
            }
        }
        return false;
    }

    /**
     * 源单和目标单的参数数值判断是否相等
     * 
     * @param src 源单据
     * @param target 目标的数组
     */
    private boolean objectArrayEquals(Object[] src, Object[] target) {
        // Stops at the first unequal pair; an empty source array counts as equal.
        boolean allEq = true;
        for (int i = 0; i < src.length; i++) {
            if (!objectEquals(src[i], target[i])) {
                allEq = false;
                break;
            }
        }
        return allEq;
    }

    /**
     * 判断源单参数和目标单参数是否相等
     * 
     * @param src 源单据参数值
     * @param target 目标单据参数值
     * 
     */
    private boolean objectEquals(Object src, Object target) {
        // A null on either side never matches, not even null against null; source-side nulls have
        // already become a marker string.
        if (src == null || target == null) {
            return false;
        }
        // Localized text is compared through its current-locale value, so a plain string can match
        // an OrmLocaleValue.
        if (src instanceof OrmLocaleValue || target instanceof OrmLocaleValue) {
            String srcStr = toString(src);
            String targetSrc = toString(target);
            return srcStr.equals(targetSrc);
        } else if (src instanceof BigDecimal || target instanceof BigDecimal) {
            BigDecimal srcBd = toBigDecimal(src);
            BigDecimal targetBd = toBigDecimal(target);
            return srcBd.compareTo(targetBd) == 0;
        }
        // All other types use their own equals, so Integer 5 and Long 5 do not match.
        return src.equals(target);
    }

    /**
     * 转换任意类型至大数字类型
     */
    private BigDecimal toBigDecimal(Object obj) {
        // Strings and other types are parsed from their text form, and a BigDecimal is returned as
        // is.
        if (obj instanceof String) {
            return new BigDecimal((String)obj);
        } else if (obj instanceof BigDecimal) {
            return (BigDecimal)obj;
        } else {
            return new BigDecimal(obj.toString());
        }
    }

    /**
     * 转换对象至字符串
     */
    private String toString(Object objVal) {
        // Localized values give their current-locale text; any other object uses toString and must
        // not be null.
        if (objVal instanceof OrmLocaleValue) {
            return ((OrmLocaleValue)objVal).getLocaleValue();
        } else if (objVal instanceof String) {
            return (String)objVal;
        } else {
            return objVal.toString();
        }
    }

    /**
     * 获取所有分录及非分录下的多选基础资料属性名
     */
    private Set<String> allEntryKey(MainEntityType mainType) {
        // Starts from every entity key except the main entity, so each entry and sub-entry name
        // counts.
        Map<String, EntityType> entityMap = mainType.getAllEntities();
        Set<String> entrySet = new HashSet<>();
        entrySet.addAll(entityMap.keySet());
        // 将主实体移除
        entrySet.remove(mainType.getName());
        DataEntityPropertyCollection propertyCollection = mainType.getProperties();
        for (IDataEntityProperty prop : propertyCollection) {
            if (prop instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp)prop;
                // Multi-basedata properties declared inside an entry are skipped, so only
                // head-level ones are added to the set.
                if (mulBasedataProp.getParent() instanceof EntryType) {
                    continue;
                }
                entrySet.add(prop.getName());
            }
        }
        return entrySet;
    }
}

/*
 * Raises an alarm on the current bill when other bills of the same entity match a filter built
 * from this bill's own values. Each configured filter row is rewritten in place. Dynamic
 * IDI_BETWEEN_ rows become a date window or an equality or null check. Date and size comparisons
 * are left as they are. SIMILAR rows are removed, and their fields are collected for text
 * similarity. All other rows take the bill's value as their filter value. The built QFilter
 * excludes the bill itself and is then queried. The matches may be narrowed by similarity, and up
 * to three distinct bills become hover links. Any match sets the alarming status with a 100
 * deduction, and no match sets green with 0.
 */
package kd.data.idi.engine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.engine.ai.service.ISimilarService;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.IDIJSONUtils;

/**
 * 历史告警检查项
 *
 */
@Deprecated
public class AlarmExecutorHistory implements DecisionExecutor {

    /**
     * Returns null when the decision has no alarm config, and throws when the condition has no
     * rows. The rows belong to the alarm config, so this call changes them for any later reader.
     */
    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {

        AlarmConfig alarmConfig = decision.getAlarm();
        if (alarmConfig == null) {
            return null;
        }
        FilterCondition filterCondition = alarmConfig.getFilterCondition();
        if (filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()){
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core",
                    new Object[0]));
        }
        DynamicObject billObj = ExecutorHelper.getSelfBill(context);

        // 单据实体类型
        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        // This is null for entity types that are not bill types, so the bill status skip below
        // never applies to them.
        String billStatusField = (billType instanceof BillEntityType) ? ((BillEntityType) billType).getBillStatus() : null;

        // 当前单据动态主数据类型
        IDataEntityType currentBillType = billObj.getDataEntityType();
        // 主实体类型时，获取所有字段名称，用于进行拼接字段全名，如：entryentity.fieldname
        Map<String, IDataEntityProperty> fieldMap = null;
        // fieldMap stays null when the bill's type is not a MainEntityType. In that case
        // getFullFieldName returns each name unchanged.
        if (currentBillType instanceof MainEntityType){
            fieldMap = ((MainEntityType)currentBillType).getAllFields();
        }
        // 需进行相似度对比的属性
        Set<String> similarProps = new HashSet<>();

        // 遍历所有过滤条件，找出其中动态值
        int index = 0;
        //IDI_BETWEEN_　+ 数字 + MWC[月，周，自然月]
        Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9]+)([MWC])$");
        // 获取指定格式的日期时间格式化器
        DateFormat dateFormat = KDDateFormatUtils.getDateTimeFormat();
        // The loop uses a manual index because SIMILAR rows are removed from this live list during
        // the walk.
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        // For example, the compare type IDI_BETWEEN_3M matches the pattern with the digits 3 and
        // the unit M.
        while (index < rows.size()){
            SimpleFilterRow filterRow = rows.get(index);
            // 比较的左值
            String fieldName = filterRow.getFieldName();
            // 跳过单据状态
            if (StringUtils.isNotEmpty(billStatusField) && billStatusField.equals(fieldName)) {
                // Bill status rows keep their configured compare type and value.
                index ++;
                continue;
            }
            // 分录字段需拼接上层实体编码，如entryentity1.fieldname
            String fullFieldName = getFullFieldName(fieldName,fieldMap,billType.getName());

            // 当前单据对比属性取值
            Object fieldValue = ExecutorHelper.getValueAndNameByName(billObj, fullFieldName, false).getValue();
            SchemaExecutorLogger.info("field:" + fieldName +", value:" + fieldValue);
            // 动态值使用动态处理替换
            // 同时日期类型指定日期处理
            Matcher matcher = pattern.matcher(filterRow.getCompareType());
            // 是否动态值，是则进行替换
            if (matcher.matches()){
                // 指定时间段
                if (fieldValue instanceof Date) {
                    // The bill's own date becomes the end of the window, and its start is derived
                    // from the unit.
                    Date endDate = (Date)fieldValue;
                    // 替换
                    filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
                    // 时间范围：如前3天，前一个月等
                    String digits = matcher.group(1);
                    String unit = matcher.group(2);
                    // The count defaults to 1. Because the pattern only admits digits, parseInt
                    // fails only when the number is too large for an int, and the count then stays
                    // 1.
                    int count = 1;
                    if (!StringUtils.isEmpty(digits)) {
                        try {
                            count = Integer.parseInt(digits);
                        } catch (Throwable e) {
                        }
                    }
                    // 日期处理
                    Date beginDate;
                    // For IDI_BETWEEN_2W the window runs from two weeks before the bill's date up
                    // to that date. For C, both the start and the end are moved to cover the whole
                    // calendar month of the bill's date.
                    if ("M".equals(unit)) {
                        // 月
                        beginDate = KDDateUtils.addMonths(endDate, -1 * count);
                    } else if ("W".equals(unit)) {
                        // 周
                        beginDate = KDDateUtils.addWeeks(endDate, -1 * count);
                    } else if ("C".equals(unit)) {
                        // 自然月，派生出开始/结束时间
                        beginDate = IDIDateUtils.getTheMonthStartTime(endDate);
                        endDate = IDIDateUtils.getTheMonthEndTime(endDate);
                    } else {
                        // 默认前一天
                        beginDate = KDDateUtils.addDays(endDate, -1);
                    }
                    // 重新指定时间范围
                    List<FilterValue> fvList = new ArrayList<>();
                    // BETWEEN takes two values in the order start then end, each formatted with
                    // the platform's date-time format.
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(dateFormat.format(beginDate));
                    fvList.add(filterValue);
                    FilterValue endFilterValue = new FilterValue();
                    endFilterValue.setValue(dateFormat.format(endDate));
                    fvList.add(endFilterValue);
                    filterRow.setValue(fvList);
                } else {
                    // A dynamic row on a field that is not a date becomes ISNULL when the bill's
                    // value is null, and otherwise becomes EQUAL to the value's text.
                    if (fieldValue == null) {
                        // 替换
                        filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                        filterRow.setValue(Collections.emptyList());
                    } else {
                        // 直接进行等于
                        // 替换
                        filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue(fieldValue.toString());
                        filterRow.setValue(Collections.singletonList(filterValue));
                    }
                }
            } else if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())
                    || CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType()) ||
                    CompareTypeEnum.LESS.getId().equals(filterRow.getCompareType()) ||
                    CompareTypeEnum.LESSOREQUAL.getId().equals(filterRow.getCompareType()) ||
                    CompareTypeEnum.GREATER.getId().equals(filterRow.getCompareType()) ||
                    CompareTypeEnum.GREATEROREQUAL.getId().equals(filterRow.getCompareType())){
                // 日期类及大小比较条件保持原样
            } else if ("SIMILAR".equals(filterRow.getCompareType())) {
                // The field is only recorded for the similarity pass. The index-- cancels the
                // index++ at the end of the loop, so the row that shifts into this slot is not
                // skipped.
                similarProps.add(filterRow.getFieldName());
                // 需相似的属性，从过滤条件中移除
                rows.remove(index);
                index -- ;
            } else {
                // 其他类型，使用当前单据的值作为过滤值
                if (fieldValue == null) {
                    // 替换
                    filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                    filterRow.setValue(Collections.emptyList());
                } else {
                    // 直接进行等于
                    FilterValue filterValue = new FilterValue();
                    // 当字段不在主实体时，取出的值为列表，这里取其第一个元素转换字符串
                    Object value = (fieldValue instanceof List) ? ((List)fieldValue).get(0) : fieldValue;
                    // Fields outside the main entity yield a list, and only its first element is
                    // used. The configured compare type is kept, and only the value is replaced
                    // with the bill's own.
                    filterValue.setValue(value.toString());
                    filterRow.setValue(Collections.singletonList(filterValue));
                }
            }
            index ++;
        }
        FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
        try {
            // 构建过滤条件
            filterBuilder.buildFilter(false);
        } catch (Exception ex) {
            // A build failure is logged together with the condition as JSON. The filter is then
            // treated as null, which raises the same business exception as an empty result.
            SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
            filterBuilder.setQFilter(null);
        }
        QFilter qFilter = filterBuilder.getQFilter();
        if (qFilter == null){
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据", "AlarmExecutor_1", "data-idi-core",
                    new Object[0]));
        }
        // When the bill has an id, it is excluded by primary key so that a saved bill cannot match
        // itself.
        if (context.getBillId() != null) {
            // 增加过滤：用于跳过当前单据数据
            QFilter ignoreSelfBill = new QFilter(billType.getPrimaryKey().getName(), "!=", context.getBillId());
            qFilter = FilterUtil.combineFilter(ignoreSelfBill, qFilter);
        }

        // 如果是基础资料，判断基础资料的编号是否重复
        String noOrNumberField = (billType instanceof BasedataEntityType) ? "number" : "billno";
        // 查询符合过滤条件的相同的单据
        StringBuilder selectProperties =new StringBuilder(noOrNumberField);
        // For example, a basedata entity with the similar field remark selects "number,remark,id".
        for (String similarProp: similarProps){
            selectProperties.append(',').append(similarProp);
        }
        selectProperties.append(',').append("id");
        // 查询系统中相同的单据
        DynamicObjectCollection sameBillList =
                QueryServiceHelper.query(context.getEntityType(), selectProperties.toString(), new QFilter[] {qFilter});
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("查询重复单据过滤条件：%s",
                "AlarmExecutor_2", "data-idi-core",
                new Object[0]),qFilter.toString()));
        // 该决策项的结算结果
        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        boolean isSame = false;
        // The set keeps each bill id only once, so the same bill appearing on several result rows
        // yields a single link. The loops stop once three distinct bills have been collected.
        if (sameBillList != null && sameBillList.size() > 0) {
            Set<Long> repeatBillId = new HashSet<>(3);
            // When similar fields are configured, filter matches alone are not enough. The alarm
            // is raised only if the similarity pass returns at least one bill.
            if (!similarProps.isEmpty()) {
                // 获取相似度列表
                List<Integer> similarTextSeqs = similar(similarProps, billObj, sameBillList);
                if (similarTextSeqs != null && similarTextSeqs.size() > 0) {
                    isSame = true;
                    DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
                    for (int i = 0; repeatBillId.size() < 3 && i < similarTextSeqs.size(); i ++) {
                        // These are indexes into sameBillList that similar has already mapped back
                        // from the text positions.
                        DynamicObject sameBill = sameBillList.get(similarTextSeqs.get(i));
                        if (repeatBillId.add(sameBill.getLong("id"))) {
                            frontEndResult.addHoverContent(
                                    HoverContent.createHref(sameBill.getString(noOrNumberField), sameBill.get("id"), context.getEntityType()));
                        }
                    }
                    result.setFrontEndResult(frontEndResult);
                }
            } else {
                // 没有匹配相似性，最多显示3个
                isSame = true;
                DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
                for (int i = 0; repeatBillId.size() < 3 && i < sameBillList.size(); i ++) {
                    DynamicObject sameBill = sameBillList.get(i);
                    if (repeatBillId.add(sameBill.getLong("id"))) {
                        frontEndResult.addHoverContent(
                                HoverContent.createHref(sameBill.getString(noOrNumberField), sameBill.get("id"), context.getEntityType()));
                    }
                }
                result.setFrontEndResult(frontEndResult);
            }
        }
        // 与预期告警结果一致开始扣分
        DeductionGrade deductionGrade = new DeductionGrade(context);

        // Any match counts as a full 100 deduction, and no match counts as 0. The stored percent
        // is then taken from DeductionGrade.
        if (isSame) {
            // 相同，标红，然后扣分
            result.setShowText(alarmConfig.getFailText());
            result.setStatus("alarming");
            // 是否验证一票否决项
            if (alarmConfig.isCheckVote()) {
                // The one-vote veto flag is set only when the alarm is configured to check it.
                result.setOneVoteVeto(true);
            }
            deductionGrade.deduct(100);
        } else {
            // 否则标绿
            result.setShowText(alarmConfig.getSuccessText());
            result.setStatus("green");
            deductionGrade.deduct(0);
        }
        // 0 - 100分
        result.setDeductPercent(deductionGrade.getValue());
        // 日志
        SchemaExecutorLogger.info(decision.getName() + "\n" +
                "filter:" + qFilter + "\n" +
                "match count:" + (sameBillList == null ? 0 : sameBillList.size()) );

        return result;
    }

    /**
     * 字段全名称，向上拼接上层实体编码直到主实体，如：entryentity.fieldname
     * @param fieldName 字段名称
     * @param fieldMap 所有字段名称
     * @param entityNumber 主实体编码
     * @return 全字段名称
     */
    private String getFullFieldName(String fieldName, Map<String,IDataEntityProperty> fieldMap,String entityNumber){
        // The name is returned unchanged when there is no field map or no name to resolve.
        if(fieldMap == null || fieldMap.isEmpty() || StringUtils.isEmpty(fieldName)){
            return fieldName;
        }
        // Only the part before the first dot is looked up. For example, material.number is looked
        // up as material, and the full suffix is kept.
        String onlyField = (fieldName.indexOf('.') > 0) ? fieldName.substring(0,fieldName.indexOf('.')) : fieldName;
        String fullFieldName = fieldName;
        IDataEntityProperty property = fieldMap.get(onlyField);
        // 向上层去拼接完成字段编码全名称
        IDataEntityType entityType = property.getParent();
        // For a field qty under subentryentity, which sits under entryentity of the main entity,
        // the first pass gives subentryentity.qty and the second gives
        // entryentity.subentryentity.qty. The loop stops at the main entity or at a null parent.
        while (entityType != null && !entityNumber.equals(entityType.getName())){
            // 上层非主实体，则一直拼接
            fullFieldName = entityType.getName()+"."+fullFieldName;
            entityType = entityType.getParent();
        }
        return fullFieldName;
    }

    /**
     * 单据中的参数，是否与历史对比单据相似
     * @param similarProps  需识别相似的字段
     * @param billObj    当前单据
     * @param sameBillList 历史对比单据
     * @return  相似的历史单据序号，无相似时为null
     */
    private List<Integer> similar(Set<String> similarProps, DynamicObject billObj, DynamicObjectCollection sameBillList) {
        // Fields are tried in the set's iteration order. The result comes from the first field and
        // the first current value that produce any similarity match.
        for (String similarProp : similarProps) {
            List<String> theBillValues = getPropValues(billObj, similarProp);
            // 历史单据列表属性值
            List<String> textList = new ArrayList<>();
            // 文本列表序号对应的历史单据序号
            List<Integer> billSeqs = new ArrayList<>();
            // billSeqs maps each text position back to its row in sameBillList. For example, rows
            // holding "a", "" and "c" give textList ["a","c"] and billSeqs [0,2], so a match at
            // text 1 maps to row 2.
            int seq = 0;
            for (DynamicObject sameBill : sameBillList){
                String val = sameBill.getString(similarProp);
                if (StringUtils.isNotEmpty(val)) {
                    textList.add(val);
                    billSeqs.add(seq);
                }
                seq ++;
            }
            // 获取全部符合相似度的值
            for (String text : theBillValues) {
                List<Integer> similarTextSeqs = ISimilarService.getInstance().textSimilar(text, textList);
                if (similarTextSeqs != null && similarTextSeqs.size() > 0) {
                    List<Integer> similarBillSeqs = new ArrayList<>();
                    for (Integer textSeq : similarTextSeqs) {
                        similarBillSeqs.add(billSeqs.get(textSeq));
                    }
                    return similarBillSeqs;
                }
            }
        }
        // Null means no field and no value produced a similar text. The caller then leaves the
        // alarm green.
        return null;
    }

    /**
     * 获取字段值
     * @param billObj 单据
     * @param similarProp 配置的字段
     * @return 字段值列表
     */
    private List<String> getPropValues(DynamicObject billObj, String similarProp) {
        List<String> theBillValues = new ArrayList<>();
        // List values from fields outside the main entity are converted to strings, and empty ones
        // are dropped. A single value must be a String because of the cast below, and a null value
        // yields an empty list.
        Object value = ExecutorHelper.getValueAndNameByName(billObj, similarProp, false).getValue();
        if (value instanceof List) {
            // 不在主实体类型类型取值为列表形式
            List objs = (List)value;
            for (Object val : objs) {
                String valStr = val.toString();
                if (StringUtils.isNotEmpty(valStr)) {
                    theBillValues.add(valStr);
                }
            }
        } else {
            String valueStr = (String)value;
            if (StringUtils.isNotEmpty(valueStr)) {
                theBillValues.add(valueStr);
            }
        }
        return theBillValues;
    }
}

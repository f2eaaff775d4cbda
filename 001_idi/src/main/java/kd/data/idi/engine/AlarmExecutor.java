/*
 * Runs an alarm decision that looks for earlier records duplicating the current one and builds the
 * alarm result shown for it. execute clones the current record and, if a start condition is set,
 * keeps only the entry rows that matched it. It then stores the record, its metadata and a map
 * from field to entry in instance fields before an AlarmFormula built with this executor is
 * evaluated; executeFilter reads those fields. For each group of rows joined by "and",
 * checkRepetition queries the main entity first and then each entry, narrowing the candidates at
 * each step. The matches, keyed by record id and then entry id, set the status, the score
 * deduction and up to three hover rows built by getDecisionFrontEndResult.
 */
package kd.data.idi.engine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AlarmConfig;
import kd.data.idi.data.AlarmResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DeductionGradeConfig;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.IDICondition;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;
import kd.data.idi.engine.ai.service.ISimilarService;
import kd.data.idi.util.DeductionGradeConfigUtil;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.IDIJSONUtils;

public class AlarmExecutor extends SelectDecisionExecutor implements DecisionExecutor{

    /**
     * Maps each property name declared on any entry type to the key of that entry. If two entries
     * declare the same name, the entry visited last wins. checkRepetition uses it to decide which
     * entry a filter field belongs to.
     */
    private Map<String, String> entryMarkMap;
    /**
     * Metadata of the entity being checked. execute sets it and both executeFilter and
     * processInOrNotIn read it.
     */
    private MainEntityType billType;
    /**
     * Clone of the current record, possibly trimmed to the entry rows that matched the start
     * condition. Field values for the filters are read from it.
     */
    private DynamicObject billObj;
    private SchemaContext context;
    private static final Long ZERO = 0L;
    /**
     * Filled by checkSameEntityIds with entry key to row limit whenever an entry has more rows
     * than one query may use. It is declared once per executor and is not cleared in execute, so
     * limits found in earlier runs on the same instance also count.
     */
    private Map<String, Integer> entryLimitMap = new HashMap<>(3);

    @Override
    public DecisionResult execute(SchemaContext context, Decision decision) {
        // With no alarm configuration the decision yields no result at all, rather than a green or
        // alarming one.
        AlarmConfig alarmConfig = decision.getAlarm();
        if(alarmConfig == null){
            return null;
        }

        FilterCondition filterCondition = alarmConfig.getFilterCondition();
        // Without at least one filter row there is nothing to compare against, so this is treated
        // as a business error rather than as "no duplicates".
        if(filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()){
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据","AlarmExecutor_1",
                "data-idi-core"));
        }

        DynamicObject billObj = ExecutorHelper.getSelfBill(context);
        // The start-condition step below clears and refills entry collections, and that happens on
        // this clone, not on the object returned by getSelfBill.
        CloneUtils cloneUtils = new CloneUtils(false, false) ;
        billObj = (DynamicObject)cloneUtils.clone(billObj);

        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        Map<String, EntityType> allEntities = billType.getAllEntities();
        Map<String, String> entryMarkMap = new HashMap<>(50);
        // Only EntryType entities add to the map, so head fields never appear in it and resolve to
        // the main entity later.
        for (Map.Entry<String, EntityType> typeEntry : allEntities.entrySet()) {
            if(typeEntry.getValue() instanceof EntryType){
                for (IDataEntityProperty property : typeEntry.getValue().getProperties()) {
                    entryMarkMap.put(property.getName(), typeEntry.getKey());
                }
            }
        }

        List<SimpleFilterRow> rows = filterCondition.getFilterRow();

        IDICondition startCondition = alarmConfig.getStartCondition();

        context.getSrcEntityType();
        if(startCondition!= null && StringUtils.isNotEmpty(startCondition.getScript())){
            String startConditionEntry = null;
            StartConditionParam param = new StartConditionParam(context.getSelfBill(),
                    context.getSrcEntityType(), startCondition,false);
            // checkStartCondition fills param with the entry it matched on and the indexes of the
            // matching rows. A failed check ends here with the configured start-condition result.
            if(!checkStartCondition(param)){
               return notMatchStartCondition(decision,new DeductionGrade(context));
            }
            startConditionEntry = param.getStartEntry();
            List<Integer> matchStartConditionEntryIndexList = param.getMatchEntryIndexList();
            // 只保留匹配过的分录
            if(StringUtils.isNotEmpty(startConditionEntry) && !CollectionUtils.isEmpty(matchStartConditionEntryIndexList)){
                DynamicObjectCollection entryCollection = billObj.getDynamicObjectCollection(startConditionEntry);
                List<DynamicObject> retainEntryObj = new ArrayList<>(10);
                for (Integer entryIndex : matchStartConditionEntryIndexList) {
                    retainEntryObj.add(entryCollection.get(entryIndex));
                }
                entryCollection.clear();
                entryCollection.addAll(retainEntryObj);
            }
        }

        // These assignments must happen before the formula runs, because executeFilter reads the
        // fields and has no parameters for them.
        this.entryMarkMap = entryMarkMap;
        this.billType = billType;
        this.billObj = billObj;
        this.context = context;

        // The formula receives this executor and returns matches keyed by record id. Each value
        // maps an entry key to the matching entry ids of that record, and is empty for matches on
        // head fields only.
        AlarmFormula formula = AlarmFormula.createFormula(rows, this);
        Map<Object, Map<String, Set<Object>>> sameIdMap = formula.calculate();

        // 截取记录，避免打印日志过多
        SchemaExecutorLogger.info(
            decision.getName() + "\n sameId match count:" + sameIdMap.size(), new Object[0]);
        // Only the first 30 matches, in HashMap order, go into the structure log. The count logged
        // above still covers all of them.
        Map<Object, Map<String, Set<Object>>> collect =
            sameIdMap.entrySet().stream().limit(30).collect(Collectors.toMap(Map.Entry::getKey,
                Map.Entry::getValue));
        SchemaExecutorLogger.info(
            decision.getName() + "\n sameIdMap structure: " + IDIJSONUtils.toJsonString(collect),
            new Object[0]);

        DecisionResult result = new DecisionResult();
        result.setDecision(decision);
        DeductionGrade deductionGrade = new DeductionGrade(context);

        String limitMesg = "";
        AlarmResult alarmResult = null;
        // A non-empty limit map means at least one entry was cut to fewer rows than it has. The
        // smallest limit is shown, e.g. limits 800 and 400 give the prefix for 400 rows.
        if(!entryLimitMap.isEmpty()){
            alarmResult = new AlarmResult();
            alarmResult.setOverLimit(true);
            Optional<Integer> minLimitOp = entryLimitMap.values().stream().sorted().findFirst();
            if(minLimitOp.isPresent()){
                String msg = ResManager.loadKDString("【取前%d行】","AlarmExecutor_8","data-idi-core");
                limitMesg = String.format(msg, minLimitOp.get());
                alarmResult.setMinLimitCount(minLimitOp.get());
            }
        }
        result.setAlarmResult(alarmResult);

        if(!sameIdMap.isEmpty()){
            DecisionFrontEndResult decisionFrontEndResult = getDecisionFrontEndResult(alarmConfig, context, sameIdMap);
            result.setFrontEndResult(decisionFrontEndResult);
            // The limit notice is prepended to the text, while the original text without it is
            // kept in alarmResult so the notice can be separated again.
            result.setShowText(limitMesg+alarmConfig.getFailText());
            result.setStatus("alarming");
            // 单项否决扣分
            if (alarmConfig.isCheckVote()) {
                result.setOneVoteVeto(true);
            }
            // Any duplicate deducts 100, and no duplicate deducts 0; there is no partial deduction
            // by match count.
            deductionGrade.deduct(100);

            if(alarmResult != null){
                alarmResult.setOriginalShowText(alarmConfig.getFailText());
            }
        }else {
            result.setShowText(limitMesg+alarmConfig.getSuccessText());
            result.setStatus("green");
            deductionGrade.deduct(0);
            if(alarmResult != null){
                alarmResult.setOriginalShowText(alarmConfig.getSuccessText());
            }
        }

        result.setDeductPercent(deductionGrade.getValue());
        return result;
    }

    /**
     * Splits the rows into groups that end at each row whose logic is "1". Example: A(0), B(1),
     * C(0) gives [A, B] and [C], so the row carrying "1" closes its own group. Each group is
     * checked with checkRepetition, and the groups' results are joined as a union.
     */
    public Map<Object, Map<String, Set<Object>>> executeFilter(List<SimpleFilterRow> rows){
        List<List<SimpleFilterRow>> allFilters = new ArrayList<>(10);
        List<SimpleFilterRow> leftOrFilter = new ArrayList<>(10);
        for (SimpleFilterRow row : rows) {
            leftOrFilter.add(row);
            if(row.getLogic().equals("1")){
                allFilters.add(leftOrFilter);
                leftOrFilter = new ArrayList<>(10);
            }
        }
        if(!leftOrFilter.isEmpty()){
            allFilters.add(leftOrFilter);
        }

        Map<Object,Map<String,Set<Object>>> sameIdMap = new HashMap<>(10);
        for (List<SimpleFilterRow> filterRows : allFilters) {
            Map<Object, Map<String, Set<Object>>> idMap = checkRepetition(filterRows, entryMarkMap,billType,billObj,context);
            if(!idMap.isEmpty()){
                for (Map.Entry<Object, Map<String, Set<Object>>> entry : idMap.entrySet()) {
                    // A record seen for the first time, or stored with an empty entry map, takes
                    // the new map as is. Otherwise entry id sets are merged per entry, and the set
                    // already stored is enlarged in place.
                    if(sameIdMap.get(entry.getKey()) == null || sameIdMap.get(entry.getKey()).isEmpty()){
                        sameIdMap.put(entry.getKey(), entry.getValue());
                    }else {
                        Map<String, Set<Object>> entryMap = sameIdMap.get(entry.getKey());
                        for (Map.Entry<String, Set<Object>> entityEntry : entry.getValue().entrySet()) {
                            if(entryMap.get(entityEntry.getKey()) == null){
                                entryMap.put(entityEntry.getKey(), entityEntry.getValue());
                            }else {
                                entryMap.get(entityEntry.getKey()).addAll(entityEntry.getValue());
                            }
                        }
                    }
                }
            }
        }
        return sameIdMap;
    }


    /**
     * Builds the hover table for the three matches chosen below. Each table row starts with a link
     * to the record, followed by the configured hover fields. Records matched through an entry get
     * one row per matching entry id, and records without entry matches get a single row.
     */
    private DecisionFrontEndResult getDecisionFrontEndResult(AlarmConfig alarmConfig,
                                                             SchemaContext context,
                                                             Map<Object, Map<String, Set<Object>>> sameIdMap) {

        MainEntityType billType = EntityMetadataCache.getDataEntityType(context.getEntityType());
        // Basedata entities carry a "number", and other entities a "billno". Both this method and
        // checkSameEntityIds choose the field this way.
        String noOrNumberField = billType instanceof BasedataEntityType ? "number" : "billno";

        Set<String> fieldSet = new HashSet<>(10);
        fieldSet.add("id");
        fieldSet.add(noOrNumberField);

        if(!CollectionUtils.isEmpty(alarmConfig.getHoverSetting())){
            alarmConfig.getHoverSetting().forEach(hs -> fieldSet.add(hs.getPropName()));
        }

        Set<Object> billIds = sameIdMap.keySet();

        Object[] sortPks = null;
        Class<?> primaryKeyType = billType.getPrimaryKey().getPropertyType();
        // For numeric keys the three largest ids are taken, e.g. ids 5, 12 and 9 with 20 and 3
        // gives 20, 12, 9. Ids are parsed from toString, so every key must hold a long value.
        if((long.class == primaryKeyType || Long.class == primaryKeyType)){
            sortPks = Arrays.stream(billIds.toArray()).sorted((id1, id2) -> -1*Long.compare(Long.parseLong(id1.toString()), Long.parseLong(id2.toString()))).limit(3).toArray();
        }else if(billType.findProperty("createtime") != null){
            List<Object> sortPkList = QueryServiceHelper
                .queryPrimaryKeys(
                    context.getEntityType(),
                    new QFilter[] {new QFilter(billType.getPrimaryKey().getName(), "in", billIds)},
                    "createtime desc",
                    3
                );

            if(!CollectionUtils.isEmpty(sortPkList)){
                sortPks = sortPkList.toArray();
            }else {
                sortPks = billIds.stream().limit(3).toArray();
            }
        }else{
            sortPks = billIds.stream().limit(3).toArray();
        }

        List<DynamicObject> firstThreeBillSByCreateTime = Arrays.asList(ExecutorHelper.loadObjects(sortPks,
            context.getEntityType(), fieldSet, 5));

        DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();

        List<String> headTitleList = new ArrayList<>();
        headTitleList.add(ResManager.loadKDString("疑似重复单据编号", "AlarmExecutor_4",
            "data-idi-core"));
        // The mapping also sets the entity number on each hover row as it builds the titles. A
        // configured display name takes precedence over the property's own name.
        headTitleList.addAll(alarmConfig.getHoverSetting().stream().map(row->{
            row.setEntityNumber(billType.getName());
            return StringUtils.isNotEmpty(row.getDisplayName()) ? row.getDisplayName() : row.getPropDisplayName();
        }).collect(Collectors.toList()));
        frontEndResult.setHeadTitleList(headTitleList);

        List<String> headFieldNumbers = new ArrayList<>();
        Map<String, List<String>> entryNumbers = new LinkedHashMap<>();
        // Hover fields whose first path segment is an entry property are grouped by that entry, in
        // the order they first occur and without repeats. All other hover fields are treated as
        // head fields.
        for (AlarmHoverSettingRow alarmHoverSettingRow : alarmConfig.getHoverSetting()) {
            String propName = alarmHoverSettingRow.getPropName();
            String firstName = propName.split("\\.")[0];
            DynamicProperty firstLevelOfProperty = billType.getProperty(firstName);
            if(firstLevelOfProperty instanceof EntryProp){
                List<String> values = entryNumbers.computeIfAbsent(firstName, key -> new ArrayList<>());
                if(!values.contains(propName)){
                    values.add(propName);
                }
            } else {
                headFieldNumbers.add(propName);
            }
        }

        for (DynamicObject bill : firstThreeBillSByCreateTime) {
            Object billId = bill.get("id");

            Map<String, Set<Object>> entryIdsMap = sameIdMap.get(billId);
            // Entry rows are only produced when hover fields exist for some entry and this record
            // matched through at least one entry. Otherwise the simpler single-row layout below is
            // used.
            if(!CollectionUtils.isEmpty(entryNumbers) && !CollectionUtils.isEmpty(entryIdsMap)){
                for (Map.Entry<String, List<String>> currentEntryEntry : entryNumbers.entrySet()) {
                    // 当前分录编码
                    String currentEntryNumber = currentEntryEntry.getKey();
                    // 当前单据中符合条件的分录id
                    Set<Object> sameEntryIds = entryIdsMap.get(currentEntryNumber);
                    if(!CollectionUtils.isEmpty(sameEntryIds)){
                        // 每个分录id都单独一行展示
                        for (Object sameEntryId : sameEntryIds) {
                            List<HoverContent> hoverContentOfRow = new ArrayList<>(10);
                            hoverContentOfRow.add(HoverContent.createHref(bill.getString(noOrNumberField), bill.get("id"),context.getEntityType()));
                            for (AlarmHoverSettingRow alarmHoverSettingRow : alarmConfig.getHoverSetting()) {
                                String propName = alarmHoverSettingRow.getPropName();
                                // Head field values repeat on every entry row of the same record,
                                // so each entry row can be read alone.
                                if(headFieldNumbers.contains(propName)){
                                    ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.alarmGetValueAndNameByName(bill, propName,true);
                                    IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                                    Object headFieldValue = ExecutorHelper.tryToString(bill, bill, valueAndName.getValue(), entityProperty);
                                    HoverContent headFieldHoverContent = HoverContent.createText(ObjectUtils.isEmpty(headFieldValue) ? "" : headFieldValue.toString());
                                    hoverContentOfRow.add(headFieldHoverContent);
                                }else{
                                    // Only fields of the entry being listed are filled. Fields of
                                    // other entries get an empty cell so the columns stay aligned
                                    // with the header.
                                    if(currentEntryNumber.equals(propName.split("\\.")[0])){
                                        ExecutorHelper.ValueAndName entryValueAndName = ExecutorHelper.alarmGetValueAndNameByName(bill, propName,true);
                                        IDataEntityProperty entityProperty = entryValueAndName.getEntityProperty();
                                        List<Object> values = (List<Object>) entryValueAndName.getValue();
                                        List<Object> entryIds = entryValueAndName.getEntryIds();
                                        Object value = null;
                                        if(!CollectionUtils.isEmpty(entryIds)){
                                            // The entry value list and the entry id list share one
                                            // order, so the position of the matched id selects its
                                            // value.
                                            value = values.get(entryIds.indexOf(sameEntryId));
                                        }
                                        value = ExecutorHelper.tryToString(bill, bill, value, entityProperty);
                                        hoverContentOfRow.add(HoverContent.createText(value != null ? value.toString() : ""));
                                    }else{
                                        hoverContentOfRow.add(HoverContent.createText(""));
                                    }
                                }
                            }
                            frontEndResult.addHoverContent(hoverContentOfRow);
                        }
                    }
                }
            }else {
                // This row holds the link and the head fields only; entry hover fields add no
                // cells here.
                List<HoverContent> hoverContentOfRow = new ArrayList<>(10);
                hoverContentOfRow.add(HoverContent.createHref(bill.getString(noOrNumberField), bill.get("id"),context.getEntityType()));
                for (AlarmHoverSettingRow alarmHoverSettingRow : alarmConfig.getHoverSetting()) {
                    String propName = alarmHoverSettingRow.getPropName();
                    if(headFieldNumbers.contains(propName)){
                        ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.alarmGetValueAndNameByName(bill, propName,true);
                        IDataEntityProperty entityProperty = valueAndName.getEntityProperty();
                        Object value = ExecutorHelper.tryToString(bill, bill, valueAndName.getValue(), entityProperty);
                        // Multi-language values are turned into text, and any other value is cast
                        // to String.
                        String headFieldValue = value instanceof OrmLocaleValue ? value.toString() : (String) value;
                        HoverContent headFieldHoverContent = HoverContent.createText(StringUtils.isNotEmpty(headFieldValue) ? headFieldValue : "");
                        hoverContentOfRow.add(headFieldHoverContent);
                    }
                }
                frontEndResult.addHoverContent(hoverContentOfRow);
            }

        }

        Map<String, Object> customParamMap = new HashMap<>(2);
        customParamMap.put("entityNumber", context.getEntityType());
        // The custom parameters carry every matched id and not only the three shown, so the front
        // end gets the full set.
        customParamMap.put("sameBillIds", new ArrayList<>(billIds));
        frontEndResult.setCustomParamMap(customParamMap);
        return frontEndResult;
    }

    /**
     * 根据id、实体标识分类存储
     */
    private Map<Object, Map<String, Set<Object>>> checkRepetition(List<SimpleFilterRow> filterRows, Map<String, String> entryMarkMap,
                                                                  MainEntityType billType, DynamicObject billObj, SchemaContext context) {
        // 主实体编码
        String entityName = billType.getName();
        // 字段按分录分类存储
        Map<String, List<SimpleFilterRow>> entryMap = new LinkedHashMap<>(10);
        // The main entity is put first into the ordered map, so it is always queried before any
        // entry, even when it has no rows.
        entryMap.put(entityName, new ArrayList<>(0));
        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName();
            String[] prop = fieldName.split("\\.");
            String key = entityName;
            // The first path segment found in entryMarkMap decides the entry. Example: for
            // "material.number", "material" is looked up, and if some entry declares it, the row
            // goes to that entry's list. Segments found nowhere leave the row on the main entity.
            for (String s : prop) {
                if(entryMarkMap.get(s) != null){
                    key = entryMarkMap.get(s);
                    break;
                }
            }
            if(entryMap.get(key) == null){
                entryMap.put(key, new ArrayList<>(Collections.singletonList(filterRow)));
            }else{
                entryMap.get(key).add(filterRow);
            }
        }

        /**
         * pks相同的判断逻辑，分录字段必须在同一分录才满足，非分录字段，单据头同结构才满足。
         * 其他不同的字段结构不满足
         * */
        String billStatusField = billType instanceof BillEntityType ? ((BillEntityType)(billType)).getBillStatus() : null;
        IDataEntityType currentBillType = billObj.getDataEntityType();
        Map<String,IDataEntityProperty> fieldMap = null;
        // fieldMap stays null for non-main types. getFullFieldName then returns field names
        // unchanged.
        if(currentBillType instanceof MainEntityType){
            fieldMap = ((MainEntityType)currentBillType).getAllFields();
        }

        Map<Object, Map<String, Set<Object>>> lastSameIdMap = new HashMap<>(10);
        // Each entity is checked in turn and receives the ids found so far, so every step can only
        // narrow the candidates. Entities without rows, often the main entity, are skipped.
        for (Map.Entry<String, List<SimpleFilterRow>> entry : entryMap.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()){
                continue;
            }
            boolean mainType = entityName.equals(entry.getKey());
            // 校验是否存在满足条件的重复单据
            Map<Object, Map<String, Set<Object>>> tempSameIdMap = checkSameEntityIds(entry.getValue(),billStatusField,billObj,fieldMap,billType,mainType,context,lastSameIdMap.keySet(),entry.getKey());

            // 如果当前结果为空则不必继续进行其他分录的校验
            if(tempSameIdMap.isEmpty()){
                lastSameIdMap = tempSameIdMap;
                break;
            }
            // 非主实体的化，将分录id set合并
            if(!mainType){
                // For entries, the entry id sets collected by earlier steps are copied into this
                // step's result, so the final map holds matches of every entry checked. Entry keys
                // differ, so no set is overwritten.
                for (Map.Entry<Object, Map<String, Set<Object>>> mapEntry : tempSameIdMap.entrySet()) {
                    Map<String, Set<Object>> lastMap = lastSameIdMap.get(mapEntry.getKey());
                    if(lastMap != null){
                        mapEntry.getValue().putAll(lastMap);
                    }
                }
            }
            lastSameIdMap = tempSameIdMap;
        }

        return lastSameIdMap;
    }

    /**
     * 校验重复单据
     */
    private Map<Object, Map<String, Set<Object>>> checkSameEntityIds(List<SimpleFilterRow> filterRows, String billStatusField,
                                                                     DynamicObject billObj, Map<String, IDataEntityProperty> fieldMap,
                                                                     MainEntityType billType, boolean mainType,
                                                                     SchemaContext context,
                                                                     Set<Object> lastSameIds,
                                                                     String entityName) {

        // 当前分录所满足条件的单据数据
        Map<Object, Map<String, Set<Object>>> sameIdMap = new HashMap<>(10);
        // 分录字段的值
        Map<String, List> entryValueMap = new HashMap<>(10);
        int entryCount = 0;
        // 相似度计算的字段
        Set<String> similarProps = new HashSet<>();

        // 取当前单据的字段值，构造过滤行
        for (int index = 0; index < filterRows.size(); index++) {
            SimpleFilterRow filterRow = filterRows.get(index);
            String fieldName = filterRow.getFieldName();
            if(StringUtils.isNotEmpty(billStatusField) && billStatusField.equals(fieldName)){
                continue;
            }
            // Entry fields must be read through their entry path, so for example a field whose
            // parent is an entry gets that entry's name prefixed before the value is read.
            String fullFieldName = getFullFieldName(fieldName, fieldMap, billType.getName());
            ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.alarmGetValueAndNameByName(billObj,fullFieldName,true);
            Object fieldValue = valueAndName.getValue();
            IDataEntityProperty prop = valueAndName.getEntityProperty();
            // Multi-language values are compared as their String.valueOf text rather than as the
            // locale object.
            boolean isMuliLang = prop instanceof MuliLangTextProp ? true : false;

            SchemaExecutorLogger.info("field:" + fieldName + ", value:" + fieldValue, new Object[0]);
            if (mainType) {
                //对于相似文本的校验，单独进行

                if("SIMILAR".equals(filterRow.getCompareType())){
                    similarProps.add(filterRow.getFieldName());
                    filterRows.remove(index);
                    --index;
                }else {
                    constrcutFilterRow(filterRow, fieldValue == null ? fieldValue : isMuliLang ? String.valueOf(fieldValue) : fieldValue);
                }
            } else {
                // 只缓存分录的值，分解打开过滤条件，减少过滤条件内容。 防止重复查询SQL问题
                if(fieldValue instanceof List){
                    List<Object> newFiledValue = ((List<Object>) fieldValue).stream().map(obj -> obj == null ? obj : isMuliLang ? String.valueOf(obj) : obj).collect(Collectors.toList());
                    entryValueMap.put(fieldName,newFiledValue);
                    // entryCount takes the size of the last list read. The lists of one entry
                    // share the entry's row count, so any of them gives it.
                    entryCount = ((List<Object>) fieldValue).size();
                    // An entry with no rows cannot be compared, so this is a business error that
                    // names the entry.
                    if(entryCount == 0){
                        Map<String, EntityType> allEntities = billType.getAllEntities();
                        if(fullFieldName != null){
                            EntityType entityType = allEntities.get(fullFieldName.split("\\.")[0]);
                            throw new KDBizException(String.format(ResManager.loadKDString("分录: %1$s不存在分录行，无法进行事件重复检查。","AlarmExecutor_5","data-idi-core"),entityType.getDisplayName()));
                        }
                    }
                }

            }
        }

        /**
         * 组装过滤条件，主实体直接过滤查询即可。分录字段（可能有多个分录行）的组装需要拆分成单个条件串联查询
         * */
        QFilter totalFilter = null;

        if(!mainType){
            SimpleFilterRow firstFilterRow = filterRows.get(0);
            // A single equality-type row over several entry rows is turned into one IN or NOT IN
            // filter instead of one filter per row, e.g. 50 rows give one IN with 50 values.
            if(filterRows.size() == 1 && entryCount > 1 && canInOrNotIn(firstFilterRow,fieldMap)){
                List<Object> fieldValue = entryValueMap.get(firstFilterRow.getFieldName());
                totalFilter = processInOrNotIn(firstFilterRow,fieldMap,fieldValue);

            }else {
                // At most 1600 row conditions go into one query. Example: 4 filter rows allow 400
                // entry rows; with 500 entry rows only the first 400 are used and the limit is
                // recorded for the alarm text.
                int loopCountLimit = 1600 / filterRows.size();
                // 限制参与构建条件的分录行数，避免SQL条件过多
                int loopCount = loopCountLimit;

                // 超过最大分录行提示
                if(entryCount > loopCountLimit){
                    entryLimitMap.put(entityName, loopCountLimit);
                }else {
                    loopCount = entryCount;
                }
                List<String> entryFieldValueList = new ArrayList<>(Math.max(10, entryCount));
                for (int i = 0; i < loopCount; i++) {      //按分录遍历的处理
                    StringBuilder fieldValueSb = new StringBuilder();
                    // Clones are used so each entry row gets its own values without changing the
                    // shared filter rows.
                    List<SimpleFilterRow> collect = filterRows.stream().map(SimpleFilterRow::clone).collect(Collectors.toList());
                    for (SimpleFilterRow filterRow : collect) {
                        Object value = entryValueMap.get(filterRow.getFieldName()).get(i);
                        // The signature joins field and value, such as "qty-5,price-3,". Entry
                        // rows with identical values give the same signature and add no second
                        // filter.
                        fieldValueSb.append(filterRow.getFieldName()).append("-").append(value == null ? "" : value).append(",");
                        constrcutFilterRow(filterRow,value);
                    }
                    if(!entryFieldValueList.contains(fieldValueSb.toString())){
                        entryFieldValueList.add(fieldValueSb.toString());
                        FilterCondition filterCondition = new FilterCondition();
                        filterCondition.setFilterRow(collect);

                        FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
                        try{
                            filterBuilder.buildFilter(false);
                        }catch (Exception ex){
                            SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition) , ex);
                            filterBuilder.setQFilter(null);
                        }
                        QFilter qFilter = filterBuilder.getQFilter();

                        // A filter that cannot be built is logged with its condition and then
                        // reported as a failure to find comparison records.
                        if (qFilter == null) {
                            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据","AlarmExecutor_1", "data-idi-core"));
                        }
                        if(totalFilter == null){
                            totalFilter = qFilter;
                        }else {
                            // Entry rows are joined with "or", so a record matches when any one of
                            // its entry rows matches the filter of any of the current record's
                            // entry rows.
                            totalFilter = QFilter.or(totalFilter, qFilter);
                        }
                    }

                }
            }
        }else {
            FilterCondition filterCondition = new FilterCondition();
            filterCondition.setFilterRow(filterRows);

            FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
            try{
                filterBuilder.buildFilter(false);
            }catch (Exception ex){
                SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition) , ex);
                filterBuilder.setQFilter(null);
            }
            totalFilter = filterBuilder.getQFilter();

            if (totalFilter == null) {
                throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据","AlarmExecutor_1",
                    "data-idi-core"));
            }
        }

        // 过滤掉当前单据
        if(context.getBillId() != null){
            QFilter ignoreSelfBill =
                new QFilter(billType.getPrimaryKey().getName(), "!=", context.getBillId());
            totalFilter = QFilter.and(totalFilter, ignoreSelfBill);
        }
        // Restricting to the ids from earlier steps keeps each entry step within the candidates
        // found before it.
        if(lastSameIds != null && !lastSameIds.isEmpty()){
            totalFilter = QFilter.and(totalFilter, new QFilter(billType.getPrimaryKey().getName(), "in" ,lastSameIds));
        }

        String noOrNumberField = billType instanceof BasedataEntityType ? "number" : "billno";
        StringBuilder selectProperties = new StringBuilder(noOrNumberField);
        for (String similarProp : similarProps) {
            selectProperties.append(',').append(similarProp);
        }

        String entryName = null;
        if(!mainType){
            // For entries, the entry id is selected as well, so each result row is one matching
            // entry row of a record.
            entryName = entityName+".id";
            selectProperties.append(',').append(entryName);
        }
        selectProperties.append(',').append("id");

        if(totalFilter == null){
            return Collections.emptyMap();
        }

        // 查询相同的单据，最多1万条
        DynamicObjectCollection sameBillList =
            QueryServiceHelper.query(context.getEntityType(), selectProperties.toString(), new QFilter[] {totalFilter},
                "id desc", 10000);
        SchemaExecutorLogger.info(String.format(ResManager.loadKDString("查询重复单据过滤条件：%s","AlarmExecutor_2",
                "data-idi-core"),
            totalFilter), new Object[0]);
        SchemaExecutorLogger.info(
            "checkSameEntityIds match count:" + (sameBillList == null ? 0 : sameBillList.size()),
            new Object[0]);
        if (sameBillList != null && !sameBillList.isEmpty()) {
            // similarProps is only filled on the main-entity path, so similarity results are
            // stored without entry ids.
            if (!similarProps.isEmpty()) {
                List<Integer> similarTextList = similar(similarProps,billObj,sameBillList);
                if(!similarTextList.isEmpty()){
                    for (Integer integer : similarTextList) {
                        DynamicObject sameBill = sameBillList.get(integer);
                        sameIdMap.put(sameBill.get("id"), new HashMap<>(0));
                    }
                }
            } else {
                for (DynamicObject sameBill : sameBillList) {
                    Object pkId = sameBill.get("id");
                    if (mainType) {
                        sameIdMap.put(pkId, new HashMap<>(0));
                    }else {
                        // 查询的单据进行分录的聚合
                        Object value = sameBill.get(entryName);
                        // 分录id为0不处理
                        if (ZERO.equals(value)) {
                            continue;
                        }

                        // Rows of the same record are folded into one map, collecting every
                        // matching entry id under entityName.
                        Map<String, Set<Object>> entryMap = sameIdMap.get(pkId);
                        if (entryMap == null) {
                            entryMap = new HashMap<>(6);
                            entryMap.put(entityName, new HashSet<>(Collections.singletonList(value)));
                            sameIdMap.put(pkId, entryMap);
                        } else {
                            if (entryMap.get(entityName) == null) {
                                entryMap.put(entityName, new HashSet<>(Collections.singletonList(value)));
                            } else {
                                entryMap.get(entityName).add(value);
                            }
                        }

                    }
                }
            }
        }

        SchemaExecutorLogger.info("checkSameEntityIds result match count:" + sameIdMap.size(), new Object[0]);

        return sameIdMap;
    }

    /**
     * Builds a single IN or NOT IN filter for one entry field over all entry row values. Dates are
     * formatted first so the filter builder gets text. Empty values are left out of the list and
     * instead added as an "or is null" row, e.g. [A, null, B] gives IN(A, B) OR ISNULL. It builds
     * with the billType field that execute sets.
     */
    private QFilter processInOrNotIn(SimpleFilterRow filterRow, Map<String, IDataEntityProperty> fieldMap,List<Object> dataList) {
        SimpleFilterRow newFilterRow = filterRow.clone();
        IDataEntityProperty property = findFieldProp(filterRow, fieldMap);
        String compareType = filterRow.getCompareType();

        DateFormat dateFormat =  KDDateFormatUtils.getDateTimeFormat();
        List<Object> newDataList = new ArrayList<>(dataList.size());
        if(property instanceof DateTimeProp){
            for (int i = 0; i < dataList.size(); i++) {
                String dateStr = dataList.get(i) == null ? null : dateFormat.format((Date) dataList.get(i));
                newDataList.add(dateStr);
            }
        }else {
            newDataList = dataList;
        }

        // Each equality type maps to its list form: equal to IN, not equal to NOT IN, and the org
        // variants to their org list forms. canInOrNotIn admits only these four.
        if(CompareTypeEnum.EQUAL.getId().equals(compareType)){
            newFilterRow.setCompareType(CompareTypeEnum.IN.getId());
        }
        if (CompareTypeEnum.NOTEQUAL.getId().equals(compareType)) {
            newFilterRow.setCompareType(CompareTypeEnum.NOTIN.getId());
        }
        if (CompareTypeEnum.ORGEQUAL.getId().equals(compareType)) {
            newFilterRow.setCompareType(CompareTypeEnum.ORGIN.getId());
        }
        if (CompareTypeEnum.ORGNOTEQUAL.getId().equals(compareType)) {
            newFilterRow.setCompareType(CompareTypeEnum.ORGNOTIN.getId());
        }

        List<FilterValue> fvList = new ArrayList<>(dataList.size());
        boolean hasNull = false;
        for (Object o : newDataList) {
            if(o == null || (o instanceof String && StringUtils.isEmpty((String) o))){
                hasNull = true;
            }else {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(o);
                fvList.add(filterValue);
            }
        }
        newFilterRow.setValue(fvList);

        List<SimpleFilterRow> collect = new ArrayList<>(1);
        collect.add(newFilterRow);

        if(hasNull){
            // Logic "1" joins the value row with the following is-null row by "or".
            newFilterRow.setLogic("1");

            SimpleFilterRow nullFilterRow = filterRow.clone();
            nullFilterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
            List<FilterValue> nullfvList = new ArrayList<>(1);
            nullFilterRow.setValue(nullfvList);
            collect.add(nullFilterRow);
        }

        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setFilterRow(collect);

        FilterBuilder filterBuilder = new FilterBuilder(billType, filterCondition);
        try{
            filterBuilder.buildFilter(false);
        }catch (Exception ex){
            SchemaExecutorLogger.error(IDIJSONUtils.toJsonString(filterCondition), ex);
            filterBuilder.setQFilter(null);
        }

        QFilter qFilter = filterBuilder.getQFilter();

        if (qFilter == null) {
            SchemaExecutorLogger.error(
                "[data-idi]-alarm-filterCondition:" + IDIJSONUtils.toJsonString(
                    filterCondition));
            throw new KDBizException(ResManager.loadKDString("未能筛选出历史对比单据","AlarmExecutor_1",
                "data-idi-core"));
        }

        // For dates the built filter's compare and value are replaced with "in" or "not in" and
        // the original, unformatted date list, so the query compares date values rather than the
        // formatted strings.
        if(property instanceof DateTimeProp){
            // 日期类型，直接使用原日期值进行 in / not in 过滤
            qFilter.__setCP(CompareTypeEnum.EQUAL.getId().equals(compareType) || CompareTypeEnum.ORGEQUAL.getId().equals(compareType) ? "in" : "not in");
            qFilter.__setValue(dataList);
        }

        return qFilter;
    }

    /**
     * Only single-value types (date, text, basedata, decimal, long) with an equality or inequality
     * compare can be folded into one list filter.
     */
    private boolean canInOrNotIn(SimpleFilterRow filterRow, Map<String, IDataEntityProperty> fieldMap) {
        IDataEntityProperty property = findFieldProp(filterRow, fieldMap);
        String compareType = filterRow.getCompareType();
        return (property instanceof DateTimeProp || property instanceof TextProp || property instanceof BasedataProp || property instanceof DecimalProp || property instanceof LongProp) && (CompareTypeEnum.EQUAL.getId().equals(compareType) || CompareTypeEnum.NOTEQUAL.getId().equals(compareType) || CompareTypeEnum.ORGEQUAL.getId().equals(compareType) || CompareTypeEnum.ORGNOTEQUAL.getId().equals(compareType));
    }

    private IDataEntityProperty findFieldProp(SimpleFilterRow filterRow, Map<String, IDataEntityProperty> fieldMap) {
        String fieldName = filterRow.getFieldName();
        // Only the part before the first dot is looked up, e.g. "material.number" uses "material".
        // A name without a dot is used whole.
        String onlyField = fieldName.indexOf('.') > 0 ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        return fieldMap.get(onlyField);
    }

    /**
     * 构造条件过滤行
     */
    private void constrcutFilterRow(SimpleFilterRow filterRow,Object fieldValue){

        Pattern pattern = Pattern.compile("^IDI_BETWEEN_([0-9]+)([MWC])$");
        DateFormat dateFormat=  KDDateFormatUtils.getDateTimeFormat();


        Matcher matcher = pattern.matcher(filterRow.getCompareType());

        // Example: IDI_BETWEEN_3M on a date value gives BETWEEN from three months earlier up to
        // that date. 2W goes back two weeks, and C covers the whole month of the date whatever
        // number is given.
        if (matcher.matches()) {
            if(fieldValue instanceof Date){
                Date endDate = (Date)fieldValue;
                filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
                Date beginDate;
                String d = matcher.group(1);
                String t = matcher.group(2);
                int dt = 1;
                if(!StringUtils.isEmpty(d)){
                    try{
                        // The regex only admits digits, so parsing only fails when the number is
                        // too large for an int, and dt then stays 1.
                        dt = Integer.parseInt(d);
                    }catch (Throwable e){
                        // ignore.
                    }
                }
                if ("M".equals(t)) {
                    beginDate = KDDateUtils.addMonths(endDate, -1 * dt);
                } else if ("W".equals(t)){
                    beginDate = KDDateUtils.addWeeks(endDate, -1 * dt);
                }else if("C".equals(t)){
                    beginDate = IDIDateUtils.getTheMonthStartTime(endDate);
                    endDate = IDIDateUtils.getTheMonthEndTime(endDate);
                }else {
                    beginDate = KDDateUtils.addDays(endDate, -1);
                }
                List<FilterValue> fvList = new ArrayList<>();
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(dateFormat.format(beginDate));
                fvList.add(filterValue);
                FilterValue filterValue1 = new FilterValue();
                filterValue1.setValue(dateFormat.format(endDate));
                fvList.add(filterValue1);
                filterRow.setValue(fvList);
            } else if(fieldValue != null && !(fieldValue instanceof OrmLocaleValue && fieldValue.toString()==null)){
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(fieldValue.toString());
                filterRow.setValue(Collections.singletonList(filterValue));
            }else {
                filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                filterRow.setValue(Collections.emptyList());
            }

        } else if(CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())
            || CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())
            || CompareTypeEnum.LESS.getId().equals(filterRow.getCompareType())
            || CompareTypeEnum.LESSOREQUAL.getId().equals(filterRow.getCompareType())
            || CompareTypeEnum.GREATER.getId().equals(filterRow.getCompareType())
            || CompareTypeEnum.GREATEROREQUAL.getId().equals(filterRow.getCompareType())){
            //不做改变
        } else {
            // Null, empty strings and empty multi-language text all become ISNULL, so an empty
            // field matches records where the field is also empty.
            if(fieldValue == null || (fieldValue instanceof String && StringUtils.isEmpty((String) fieldValue)) || (fieldValue instanceof OrmLocaleValue && StringUtils.isEmpty(fieldValue.toString()))){
                filterRow.setCompareType(CompareTypeEnum.ISNULL.getId());
                filterRow.setValue(Collections.emptyList());
            }else {
                FilterValue filterValue = new FilterValue();

                Object value;
                // For a list value only its first element is used, and an empty list is an error
                // naming the field.
                if(fieldValue instanceof  List){
                    List mulValueList=(List)fieldValue;
                    if(mulValueList.isEmpty()){
                        String error = ResManager.loadKDString("%s不存在值","AlarmExecutor_3","data-idi-core");
                        throw new KDBizException(String.format(error,filterRow.getFieldName()));
                    }
                    value = mulValueList.get(0);
                }else {
                    value = fieldValue instanceof Date ? dateFormat.format(fieldValue) : fieldValue;
                }

                filterValue.setValue(value.toString());
                filterRow.setValue(Collections.singletonList(filterValue));
            }
        }
    }

    // 将分录字段从单据头取值，转化成分录取值格式。
    private String getFullFieldName(String fieldName, Map<String, IDataEntityProperty> fieldMap, String entityNumber){
        if(fieldMap == null || fieldMap.isEmpty() || StringUtils.isEmpty(fieldName)){
            return fieldName;
        }

        String onlyField = fieldName.indexOf('.') > 0 ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        String fullFieldName = fieldName;
        IDataEntityProperty property = fieldMap.get(onlyField);
        IDataEntityType entityType = property.getParent();
        while (entityType != null && !entityNumber.equals(entityType.getName())){
            fullFieldName = entityType.getName() + "." + fullFieldName;
            entityType = entityType.getParent();
        }
        return fullFieldName;
    }

    /**
     * 相似度计算，判断文本是否重复，重复的返回单据行号
     */
    private List<Integer> similar(Set<String> similarProps,DynamicObject billObj,DynamicObjectCollection sameBillList){
        // 每个文本字段相似的单据行号
        List<Integer> similarTextSeqList = new ArrayList<>(10);
        boolean firstResult = true;

        for (String similarProp : similarProps) {
            //通过比较运算符 待过滤业务单据 文本值与业务文本是否相似
            List<String> theBillValues = getPropValues(billObj, similarProp);
            List<String> textList = new ArrayList<>();
            for (DynamicObject sameBill : sameBillList) {
                String val = sameBill.getString(similarProp);
                textList.add(val);
            }

            for (String text : theBillValues) {
                List<Integer> similarTextSeqs = ISimilarService.getInstance().textSimilar(text, textList);
                // A null result on the first call leaves the list empty, so later intersections
                // also stay empty and no record counts as similar.
                if(firstResult){
                    firstResult = false;
                    if(similarTextSeqs != null){
                        similarTextSeqList.addAll(similarTextSeqs);
                    }
                }else {
                    similarTextSeqList.retainAll(similarTextSeqs == null ? Collections.emptyList() : similarTextSeqs);
                }
            }
        }
        return similarTextSeqList;
    }

    /**
     * Collects the current record's non-empty texts for a field. For entry fields the value is a
     * list, giving one text per entry row.
     */
    private List<String> getPropValues(DynamicObject billObj, String similarProp) {
        List<String> theBillValues = new ArrayList<>();
        Object value = ExecutorHelper.alarmGetValueAndNameByName(billObj, similarProp,false).getValue();
        if(value instanceof List){
            List objs = (List) value;
            for (Object val : objs) {
                String valStr = val.toString();
                if(StringUtils.isNotEmpty(valStr)){
                    theBillValues.add(valStr);
                }
            }
        }else {
            String valueStr = value == null ? null : value.toString();
            if(StringUtils.isNotEmpty(valueStr)){
                theBillValues.add(valueStr);
            }
        }
        return theBillValues;
    }

    /**
     * 多个过滤条件，合并使用 并且、或者 结果集合并
     */
    public Map<Object, Map<String, Set<Object>>> logicCalculate(Map<Object, Map<String, Set<Object>>> leftMap, Map<Object, Map<String, Set<Object>>> rightMap, String logic){
         Map<Object, Map<String, Set<Object>>> result = new HashMap<>(10);
         if(leftMap == null || rightMap == null){
             return result;
         }
        SchemaExecutorLogger.info(
            String.format("leftMap count: %1$s , rightMap count: %2$s, Logic : %3$s",
                leftMap.size(), rightMap.size(), logic), new Object[0]);

        // The union is built inside rightMap: left records are added, and entry id sets already
        // there are enlarged. rightMap itself is returned.
        if("1".equals(logic)){
            // 或者，取并集
            for (Map.Entry<Object, Map<String, Set<Object>>> entry : leftMap.entrySet()) {
                if(rightMap.get(entry.getKey()) == null || rightMap.get(entry.getKey()).isEmpty()){
                    rightMap.put(entry.getKey(), entry.getValue());
                }else {
                    Map<String, Set<Object>> entryMap = rightMap.get(entry.getKey());
                    for (Map.Entry<String, Set<Object>> entityEntry : entry.getValue().entrySet()) {
                        if(entryMap.get(entityEntry.getKey()) == null){
                            entryMap.put(entityEntry.getKey(), entityEntry.getValue());
                        }else {
                            entryMap.get(entityEntry.getKey()).addAll(entityEntry.getValue());
                        }
                    }
                }
            }
            result = rightMap;
        }else if("0".equals(logic)){
            // 并且，取交集
            result = new HashMap<>(10);
            // Only records present on both sides survive. An empty right entry map takes the left
            // one as is; otherwise the right sets are reduced to the ids they share with the left,
            // and entries only the left side has are added.
            for (Map.Entry<Object, Map<String, Set<Object>>> entry : leftMap.entrySet()) {
                if(rightMap.containsKey(entry.getKey())){
                    Map<String, Set<Object>> rightEntryMap = rightMap.get(entry.getKey());
                    if(rightEntryMap == null || rightEntryMap.isEmpty()){
                        result.put(entry.getKey(),entry.getValue());
                    }else {
                        Map<String, Set<Object>> leftEntryMap = entry.getValue();
                        // 取交集
                        if(leftEntryMap != null){
                            for (Map.Entry<String, Set<Object>> leftEntry : leftEntryMap.entrySet()) {
                                String entityNumber = leftEntry.getKey();
                                if(rightEntryMap.containsKey(entityNumber)){
                                    rightEntryMap.get(entityNumber).retainAll(leftEntry.getValue());
                                }else {
                                    rightEntryMap.put(entityNumber, leftEntry.getValue());
                                }
                            }
                        }
                        // The stored map is rightMap's own map, changed in place by the
                        // intersection above.
                        result.put(entry.getKey(),rightEntryMap);
                    }
                }
            }

        }

        return result;
    }

    /**
     * 启动条件不满足
     */
    public DecisionResult notMatchStartCondition(Decision decision,DeductionGrade deductionGrade) {
        SchemaExecutorLogger.info(ResManager.loadKDString("不满足启动条件！", "LinkUpBillDecisionExecutor_7",
            "data-idi-core"), new Object[0]);

        AlarmConfig alarmConfig = decision.getAlarm();
        boolean isPass = DeductionGradeConfigUtil.
            findDeductionGradeConfigPass(alarmConfig.getDeductionGradeConfigList(),DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH );
        DecisionResult decisionResult = new DecisionResult();
        decisionResult.setStatus(isPass ? "empty":"alarming");
        decisionResult.setShowText(ResManager
            .loadKDString("启动条件不满足", "ExceptionTipEnum_2", "data-idi-core"));
        deductionGrade.deduct(alarmConfig.getDeductionGradeConfigList(), DeductionGradeConfig.DeductionGradeItem.STARTCONDITION_NOTMATCH);
        decisionResult.setDeductPercent(deductionGrade.getValue());
        decisionResult.setDecision(decision);
        return decisionResult;
    }

}

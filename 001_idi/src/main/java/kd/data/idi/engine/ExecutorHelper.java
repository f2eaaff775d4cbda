/*
 * Reads values out of bill data objects for rule executors and calls other tenants' open APIs.
 * Dotted property paths are walked over a DynamicObject through header fields, basedata, entry
 * rows, subentries and multi-basedata rows, and the result can be turned into display text through
 * the user format object held in SchemaContext. Other methods rewrite date and field-equality
 * filter rows in place, trim field sets before loading bills with only those fields, and build
 * filter columns for header-level multi-basedata fields. Cross-tenant calls read the tenant's
 * address from ctsy_tenant, fetch or reuse a cached access token, post JSON and read Base64
 * serialized results through a class filter; most of them retry once with a fresh token on 401 or
 * 403.
 */
package kd.data.idi.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ctbotp.service.CtBillLkServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpUtils;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.data.idi.data.BillInfo;
import kd.data.idi.data.CustomizedRelationBillResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.HoverContent;
import kd.data.idi.data.LinkUpBillConfig;
import kd.data.idi.data.MulTenantBillInfo;
import kd.data.idi.data.Relation;
import kd.data.idi.data.SchemaContext;
import kd.data.idi.decision.model.BillDecisionQueryParamApi;
import kd.data.idi.decision.model.CrossTenantInfo;
import kd.data.idi.decision.model.EntityDataQueryParamApi;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.util.IDIDateUtils;
import kd.data.idi.util.IDIJSONUtils;
import kd.data.idi.util.SystemParamHelper;

/**
 * 执行器通用工具类
 */
public class ExecutorHelper {

    /**
     * 其他租户接口返回的序列化数据只还原平台、应用与 Java 的数据类型
     */
    private static final ObjectInputFilter CROSS_TENANT_DATA_FILTER = ObjectInputFilter.Config.createFilter(
            "kd.**;java.lang.*;java.util.*;java.math.*;java.sql.*;java.time.*;!*");

    // IDI_BETWEEN_ 前N个月/周/年（H 表示半年）的日期范围条件
    private static final Pattern dateTimePattern = Pattern.compile("^IDI_BETWEEN_([0-9|H]+)([MWY])$");

    /**
     * 属性值信息对象
     */
    public static class ValueAndName {
        /**
         * Resolved value, whose shape depends on the collections the path crossed: a single
         * object, a list with one element per entry row, or a LinkedHashMap from parent entry row
         * index to that row's subentry values.
         */
        private Object value = null;
        private String name = null;
        /**
         * Set once the path passes through a basedata field that references bos_user; callers then
         * treat refValue as the user id rather than as an ordinary value.
         */
        private boolean isUser = false;
        /**
         * For user paths this mirrors value: the user's id for a header field, or a list or index
         * map of the rows' reference id values. These stay aligned with value only when null
         * placeholders are kept.
         */
        private Object refValue = null;
        // 属性所在分录的分录行id
        private List<Object> entryIds;
        /**
         * Last property resolved on the path; getValueAndNameByName stores it only when toString
         * is requested, so it stays null otherwise.
         */
        private IDataEntityProperty entityProperty;

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isUser() {
            return isUser;
        }

        public void setUser(boolean user) {
            isUser = user;
        }

        public Object getRefValue() {
            return refValue;
        }

        public void setRefValue(Object refValue) {
            this.refValue = refValue;
        }

        public List<Object> getEntryIds() {
            return entryIds;
        }

        public void setEntryIds(List<Object> entryIds) {
            this.entryIds = entryIds;
        }

        public IDataEntityProperty getEntityProperty() {
            return entityProperty;
        }

        public void setEntityProperty(IDataEntityProperty entityProperty) {
            this.entityProperty = entityProperty;
        }
    }

    /**
     * 获取统一上下文中本单据对象
     *
     * @param context 统一上下文
     * @return 本单据对象
     */
    static DynamicObject getSelfBill(SchemaContext context) {
        return context.getSelfBill();
    }

    /**
     * 获取指定单据类型，单据id集合的对象集合
     *
     * @param entityNumber 单据类型
     * @param billIds      单据id集合
     * @param selectors    取数集合
     * @return 单据动态对象集合
     */
    public static List<DynamicObject> getBillBatch(String entityNumber, Set<Long> billIds, Set<String> selectors) {
        // Loads each id separately through loadObject, so every bill carries only the selector
        // fields plus any entry seq fields that trimEntryAddSeq adds; the list follows the set's
        // iteration order.
        List<DynamicObject> billObjList = new ArrayList<>(billIds.size());
        for (Long id : billIds) {
            billObjList.add(loadObject(id, entityNumber, selectors));
        }
        return billObjList;
    }

    /**
     * 获取上游源单id
     *
     * @param billId     单据id
     * @param typeNumber 单据类型
     * @return 源单类型与源单id集合
     */
    public static Map<String, HashSet<Long>> getLinkUpBills(Long billId, String typeNumber) {
        // Wraps the single id in an array for the tracker service; the map is keyed by source
        // entity type, with the source bill ids of that type as values.
        return BFTrackerServiceHelper.findSourceBills(typeNumber, new Long[]{billId});
    }

    /**
     * 获取下推目标单据id
     *
     * @param billId        单据id
     * @param billType      当前执行的规则配置的单据类型
     * @return 目标单类型与目标单id集合
     */
    public static Map<String, HashSet<Long>> loadLinkDownBillIds(Long billId, String billType) {
        // Downstream counterpart of getLinkUpBills: the map is keyed by target entity type, with
        // the ids of bills pushed from this one.
        return BFTrackerServiceHelper.findTargetBills(billType, new Long[]{billId});
    }


    /**
     * 获取单据对象
     *
     * @param billType         单据类型
     * @param billCheckResult  检查结果
     * @return 单据对象
     */
    public static DynamicObject getBillCheckResultBillObj(String billType, BillCheckResult billCheckResult) {
        // A null type or null result yields null; the literal srcbill selects the source object,
        // and every other type string selects the linked object.
        if (billType == null || billCheckResult == null) {
            return null;
        }
        return "srcbill".equals(billType)
                ? billCheckResult.getSrcObj()
                : billCheckResult.getLinkObj();
    }


    /**
     * 获取字段属性查询信息
     *
     * @param billObj  字段对象
     * @param propName 属性名称
     * @param toString 是否返回字符串类型
     * @return 属性值信息对象
     */
    public static ValueAndName getValueAndNameByName(DynamicObject billObj, String propName, boolean toString) {
        // billObj must be non-null here because its type name is read before delegating. The type
        // is then taken from the metadata cache by that name, and needNull is false, so empty
        // basedata values in entry rows are dropped.
        DynamicObjectType billType =
                EntityMetadataCache.getDataEntityType(billObj.getDataEntityType().getName());
        return getValueAndNameByName(billObj, billType, propName, toString, false);
    }

    /**
     * 获取字段属性查询信息
     *
     * @param billObj  字段对象
     * @param billType 字段类型
     * @param propName 属性名称
     * @param toString 是否返回字符串类型
     * @return 属性值信息对象
     */
    public static ValueAndName getValueAndNameByName(
            DynamicObject billObj, DynamicObjectType billType, String propName, boolean toString) {
        return getValueAndNameByName(billObj, billType, propName, toString, false);
    }

    /**
     * 获取字段属性查询信息
     *
     * @param billObj  字段对象
     * @param propName 属性名称
     * @param toString 是否返回字符串类型
     * @return 属性值信息对象
     */
    public static ValueAndName getValueAndNameByName(DynamicObject billObj, String propName, boolean toString, boolean needNull) {
        // Same as the overload above, but the caller chooses whether empty values keep null
        // placeholders so that collected values stay aligned with entry rows.
        DynamicObjectType billType =
                EntityMetadataCache.getDataEntityType(billObj.getDataEntityType().getName());
        return getValueAndNameByName(billObj, billType, propName, toString, needNull);
    }

    /**
     * 获取字段属性查询信息
     * @param billObj  字段对象
     * @param billType 字段类型
     * @param propName 属性名称
     * @param toString 是否返回字符串类型
     * @return 属性值信息对象
     */
    public static ValueAndName getValueAndNameByName(
            DynamicObject billObj, DynamicObjectType billType, String propName,
            boolean toString, boolean needNull) {
        //需要返回的返回值信息
        ValueAndName valueAndName = new ValueAndName();
        // 当前对象不为null且字段不为空，获取字段属性
        if (billObj != null && !StringUtils.isEmpty(propName)) {
            // The path is split on dots and walked one segment at a time. currentObj changes shape
            // as collections are crossed: a DynamicObject, then an entry or basedata
            // DynamicObjectCollection, then a List of subentry collections (one per parent row),
            // then a LinkedHashMap from row index to lists. Each shape has its own branch below,
            // and billType follows the type of the objects currently held.
            String[] prop = propName.split("\\.");
            //将目标对象暂时存放
            Object currentObj = billObj;
            // 基础资料属性所在的分录id
            List<Object> entryIds = new ArrayList<>(8);
            //属性信息
            IDataEntityProperty entityProperty = null;
            //记录需要返回的名称
            String name = "";
            boolean isUser = false;
            Object refValueObj = null;

            // 以"." 作为分割标识循环取值
            for (int i = 0; i < prop.length; i++) {

                // Example for entryentity.material.name: the header holds entryentity, so the last
                // branch returns the row collection and switches billType to the row type. Next,
                // material enters the collection branch, which gathers each row's material into a
                // basedata collection. Last, name yields a list with each material's name.
                String s = prop[i];
                // 当前对象是否为DynamicObject类型
                if (!(currentObj instanceof DynamicObject) || !billType.getProperties().containsKey(s)) {
                    // A collection here holds entry rows (after an entry property) or basedata
                    // objects (after an earlier collection step or a multi-basedata field).
                    if (currentObj instanceof DynamicObjectCollection) {
                        //对象集合
                        DynamicObjectCollection entries = (DynamicObjectCollection) currentObj;
                        // EntryProp需要额外记录当前分录行id
                        if (entityProperty instanceof EntryProp) {
                            // Row ids are captured only when the collection came from an
                            // EntryProp. entryIds therefore keeps the entry rows' ids even after
                            // later segments move on to basedata, and a null row gives a null id.
                            entryIds = entries.stream().map(dy -> dy == null ? null : dy.get("id"))
                                    .collect(Collectors.toList());
                        }
                        //集合数据对象
                        List<Object> values = new ArrayList<>();
                        //集合属性对象
                        List<Object> refValues;
                        // 集合为空时无法获取属性
                        if (CollectionUtils.isEmpty(entries)) {
                            // An empty collection ends the walk with an empty list as the value.
                            currentObj = values;
                            break;
                        }
                        // Metadata for this segment comes from the first row's type, and its
                        // display name is appended to the dotted name built so far.
                        billType = entries.get(0).getDynamicObjectType();
                        Pair<IDataEntityProperty, String> propPair = processEntityProp(billType, s, name);
                        entityProperty = propPair.getKey();
                        name = propPair.getValue();
                        refValues = new ArrayList<>();
                        // User tracking only applies when more segments follow, because only then
                        // is a basedata object stepped into and the row's reference id collected
                        // beside it.
                        Pair<Boolean, IDataEntityProperty> userPair = processUserProp(i < prop.length - 1, entityProperty);
                        isUser = userPair.getKey();
                        IDataEntityProperty userRefProp = userPair.getValue();
                        // 如果是集合的最后一个属性，则返回集合中所有元素的这个属性值
                        if (s.equals(prop[prop.length - 1])) {
                            // On the last segment each row's raw value is returned, and null rows
                            // stay null so positions match the rows and entryIds.
                            values = entries.stream().map(dy -> dy == null ? null : dy.get(s))
                                    .collect(Collectors.toList());
                            currentObj = values;
                            break;
                        }
                        // processEntry fills values (and refValues for user fields) row by row,
                        // and returns the basedata type used below to rewrap them.
                        DynamicObjectType dynamicObjectType = processEntry(entries, entityProperty, s,
                                isUser, userRefProp, refValues, values, needNull);
                        // If nothing was gathered (all rows empty without needNull), the walk
                        // stops with an empty list.
                        if (!CollectionUtils.isNotEmpty(values)) {
                            currentObj = values;
                            break;
                        }
                        // Subentry values stay a plain List of per-row collections, so the next
                        // segment takes the List branch and its results are keyed by parent row
                        // index.
                        if (entityProperty instanceof SubEntryProp){
                            // 子分录直接返回
                            currentObj = values;
                        } else {
                            // 包装为基础资料对象集合，空值用空对象占位
                            currentObj = new DynamicObjectCollection(dynamicObjectType, null);
                            // Rewrapping as a collection sends the next segment back into this
                            // branch. Null entries, present only with needNull, become empty
                            // objects of the basedata type so indices still line up.
                            for (Object value : values) {
                                ((DynamicObjectCollection)currentObj).add(
                                        value == null ? new DynamicObject(dynamicObjectType) : (DynamicObject)value);
                            }
                            // refValues holds the rows' user reference ids collected in
                            // processEntry; it stays empty unless the field references bos_user.
                            refValueObj = refValues;
                        }
                    } else if (currentObj != null && List.class.isAssignableFrom(currentObj.getClass())) {
                        // 子分录取值后为各分录行的子分录集合List
                        List<DynamicObjectCollection> subEntryCols = (List<DynamicObjectCollection>) currentObj;
                        // Keys are parent entry row indexes in ascending order. A LinkedHashMap
                        // keeps that order, and tryToString also uses the LinkedHashMap type to
                        // recognize subentry results.
                        Map<Integer, List<Object>> entryIndexToSubDataMap = new LinkedHashMap<>(subEntryCols.size());
                        if (CollectionUtils.isEmpty(subEntryCols)) {
                            currentObj = entryIndexToSubDataMap;
                            break;
                        }
                        // 取第一个不为空的子分录对象
                        Optional<DynamicObjectCollection> firstSub = subEntryCols.stream().filter(Objects::nonNull)
                                .findFirst();
                        // When no parent row has a subentry collection there is no type to read,
                        // so the result is an empty map.
                        if (!firstSub.isPresent()) {
                            currentObj = entryIndexToSubDataMap;
                            break;
                        }
                        billType = firstSub.get().getDynamicObjectType();
                        Pair<IDataEntityProperty, String> propPair = processEntityProp(billType, s, name);
                        entityProperty = propPair.getKey();
                        name = propPair.getValue();
                        Map<Integer, List<Object>> entryIndexToSubRefDataMap = new LinkedHashMap<>(subEntryCols.size());
                        Pair<Boolean, IDataEntityProperty> userPair = processUserProp(i < prop.length - 1, entityProperty);
                        isUser = userPair.getKey();
                        IDataEntityProperty userRefProp = userPair.getValue();
                        // 如果是子分录的最后一个属性，直接取数并且包装返回
                        if (s.equals(prop[prop.length - 1])) {
                            // Last segment: for parent row i the map holds the raw value of each
                            // of its subentry rows, and a missing subentry stays a null entry
                            // under i. Example: two parent rows whose subentries have 2 and 0 rows
                            // give {0=[a, b], 1=[]}.
                            for (int entryIndex = 0; entryIndex < subEntryCols.size(); entryIndex++) {
                                DynamicObjectCollection subEntry = subEntryCols.get(entryIndex);
                                if (subEntry == null) {
                                    entryIndexToSubDataMap.put(entryIndex, null);
                                } else {
                                    List<Object> subDataList = subEntry.stream().map(dy -> dy.get(s))
                                            .collect(Collectors.toList());
                                    entryIndexToSubDataMap.put(entryIndex, subDataList);
                                }
                            }
                        } else {
                            // 如果不是子分录最后一个属性，则要过滤引用类型，设置对应属性
                            for (int entryIndex = 0; entryIndex < subEntryCols.size(); entryIndex++) {
                                // Intermediate segment: each parent row's subentry is resolved
                                // through processEntry into its own values and refValues lists,
                                // both stored under the same index so the two maps stay parallel.
                                DynamicObjectCollection subEntry = subEntryCols.get(entryIndex);
                                if (subEntry == null) {
                                    entryIndexToSubDataMap.put(entryIndex, null);
                                    entryIndexToSubRefDataMap.put(entryIndex, null);
                                } else {
                                    List<Object> values = new ArrayList<>(subEntry.size());
                                    entryIndexToSubDataMap.put(entryIndex, values);
                                    List<Object> refValues = new ArrayList<>(subEntry.size());
                                    entryIndexToSubRefDataMap.put(entryIndex, refValues);
                                    processEntry(subEntry, entityProperty, s, isUser, userRefProp, refValues,
                                            values, needNull);
                                }
                            }
                            refValueObj = entryIndexToSubRefDataMap;
                        }
                        // The map becomes the current value, so any further segment takes the Map
                        // branch.
                        currentObj = entryIndexToSubDataMap;
                    } else if (currentObj != null && Map.class.isAssignableFrom(currentObj.getClass())) {
                        // Map<Integer, List<Object>>
                        Map<Integer, List<Object>> subDataMap = (Map<Integer, List<Object>>) currentObj;
                        // The incoming map's values are lists of basedata objects per parent row;
                        // the result reuses the same indexes.
                        Map<Integer, List<Object>> entryIndexToSubDataMap = new LinkedHashMap<>(subDataMap.size());
                        if (subDataMap.isEmpty()) {
                            currentObj = entryIndexToSubDataMap;
                            break;
                        }
                        Optional<DynamicObject> notNullValue = findFirstFromMap(subDataMap);
                        // If the lists hold no object at all there is no type to read, so the walk
                        // stops and the incoming map is kept as the value.
                        if (!notNullValue.isPresent()) {
                            break;
                        }
                        billType = notNullValue.get().getDynamicObjectType();

                        Pair<IDataEntityProperty, String> propPair = processEntityProp(billType, s, name);
                        entityProperty = propPair.getKey();
                        name = propPair.getValue();
                        Map<Integer, List<Object>> entryIndexToSubRefDataMap = new LinkedHashMap<>(subDataMap.size());
                        Pair<Boolean, IDataEntityProperty> userPair = processUserProp(i < prop.length - 1, entityProperty);
                        isUser = userPair.getKey();
                        IDataEntityProperty userRefProp = userPair.getValue();
                        Set<Map.Entry<Integer, List<Object>>> subDataSet = subDataMap.entrySet();
                        // 如果是最后一个属性，取各子分录集合中的该属性值并返回
                        if (s.equals(prop[prop.length - 1])) {
                            // Last segment: each non-null object is replaced by its property value
                            // and nulls stay null; empty or null lists are copied through
                            // unchanged.
                            for (Map.Entry<Integer, List<Object>> subDataEntry : subDataSet) {
                                Integer entryIndex = subDataEntry.getKey();
                                List<Object> dataList = subDataEntry.getValue();
                                if (CollectionUtils.isNotEmpty(dataList)) {
                                    List<Object> newDataList = new ArrayList<>(dataList.size());
                                    for (Object o : dataList) {
                                        if (o == null) {
                                            newDataList.add(null);
                                        } else {
                                            newDataList.add(((DynamicObject)o).get(s));
                                        }
                                    }
                                    entryIndexToSubDataMap.put(entryIndex, newDataList);
                                } else {
                                    entryIndexToSubDataMap.put(entryIndex, dataList);
                                }
                            }
                            currentObj = entryIndexToSubDataMap;
                            break;
                        }
                        // 如果不是子分录最后一个属性，则要过滤引用类型，设置对应属性
                        for (Map.Entry<Integer, List<Object>> subDataEntry : subDataSet) {
                            // Intermediate segment: an empty list maps to null in both result
                            // maps, and any other list is resolved to the next basedata objects
                            // with processEntryByList.
                            Integer entryIndex = subDataEntry.getKey();
                            List<Object> dataList = subDataEntry.getValue();
                            if (CollectionUtils.isEmpty(dataList)) {
                                entryIndexToSubDataMap.put(entryIndex, null);
                                entryIndexToSubRefDataMap.put(entryIndex, null);
                            } else {
                                List<Object> values = new ArrayList<>(dataList.size());
                                entryIndexToSubDataMap.put(entryIndex, values);
                                List<Object> refValues = new ArrayList<>(dataList.size());
                                entryIndexToSubRefDataMap.put(entryIndex, refValues);
                                processEntryByList(dataList, entityProperty, s, isUser, userRefProp, refValues,
                                        values, needNull);
                            }
                        }
                        refValueObj = entryIndexToSubRefDataMap;
                        currentObj = entryIndexToSubDataMap;
                    } else {
                        // 该点为null值，则不再取值
                        currentObj = null;
                        // A null or scalar value cannot be stepped into, so the result is null.
                        break;
                    }
                } else {
                    // 是DynamicObject且包含该属性
                    entityProperty = billType.getProperties().get(s);
                    name = name + (StringUtils.isEmpty(name) ? "" : ".") + entityProperty.getDisplayName();
                    currentObj = ((DynamicObject) currentObj).get(s);
                    // Stepping into basedata switches billType to the referenced type; for
                    // bos_user the user object's id becomes refValueObj.
                    if (entityProperty instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) entityProperty;
                        billType = (DynamicObjectType) basedataProp.getComplexType();
                        if ("bos_user".equals(basedataProp.getBaseEntityId())) {
                            isUser = true;
                            if (currentObj != null) {
                                refValueObj = ((DynamicObject) currentObj).get("id");
                            }
                        }
                    } else if (entityProperty instanceof EntryProp || entityProperty instanceof MulBasedataProp) {
                        // Entry and multi-basedata fields hold collections, so billType becomes
                        // the collection item type for the next segment.
                        billType = ((DynamicCollectionProperty) entityProperty).getDynamicCollectionItemPropertyType();
                    }
                }
            }
            // The property is exposed only to toString callers, which use it to format the value
            // as text.
            if (entityProperty != null && toString) {
                valueAndName.setEntityProperty(entityProperty);
            }
            valueAndName.setValue(currentObj);
            valueAndName.setName(name);
            valueAndName.setUser(isUser);
            valueAndName.setRefValue(refValueObj);
            // entryIds stays an empty list when the path crosses no entry collection.
            valueAndName.setEntryIds(entryIds);
        }
        return valueAndName;
    }

    /**
     * Returns the first non-null element across the lists in the map's key order, cast to
     * DynamicObject; it is used only to learn the element type.
     */
    private static Optional<DynamicObject> findFirstFromMap(Map<Integer, List<Object>> subDataMap) {
        for (List<Object> valueList : subDataMap.values()) {
            if (CollectionUtils.isNotEmpty(valueList)) {
                Optional<Object> notNullValue = valueList.stream().filter(Objects::nonNull).findFirst();
                if (notNullValue.isPresent()) {
                    return Optional.of((DynamicObject) notNullValue.get());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Builds the dotted display name. A prefix Entry with display name Material gives
     * Entry.Material, and an empty prefix gives the name alone. If the property has no display
     * name, the dot just added is removed, leaving the prefix as it was.
     */
    private static Pair<IDataEntityProperty, String> processEntityProp(DynamicObjectType billType, String field, String fieldPrefix) {
        IDataEntityProperty entityProperty = billType.getProperty(field);
        String name = fieldPrefix + (StringUtils.isEmpty(fieldPrefix) ? "" : ".");
        LocaleString displayName = entityProperty.getDisplayName();
        if (displayName != null) {
            name += displayName;
        } else if (!name.isEmpty() && name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        return new Pair<>(entityProperty, name);
    }

    /**
     * isSupper is true when further segments follow. The pair is (true, reference id property)
     * only for such a bos_user basedata field, and (false, null) otherwise.
     */
    private static Pair<Boolean, IDataEntityProperty> processUserProp(
            boolean isSupper, IDataEntityProperty entityProperty) {
        Pair<Boolean, IDataEntityProperty> result = new Pair<>(false, null);
        if (isSupper && entityProperty instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) entityProperty;
            String entityNumber = basedataProp.getBaseEntityId();
            if ("bos_user".equals(entityNumber)) {
                return new Pair<>(true, basedataProp.getRefIdProp());
            }
        }
        return result;
    }

    /**
     * Applies processEntryCore to each element of a plain list, casting each to DynamicObject. It
     * serves the Map branch, where rows arrive as lists rather than as collections.
     */
    private static void processEntryByList(List<Object> entries, IDataEntityProperty entityProperty, String field,
                                         boolean isUser, IDataEntityProperty userRefProp,
                                         List<Object> refValues, List<Object> values, boolean needNull) {
        for (Object obj : entries) {
            processEntryCore((DynamicObject) obj, entityProperty, field, isUser, userRefProp, refValues, values, needNull);
        }
    }

    /**
     * Returns the basedata type from the last row processed, so an empty collection or a subentry
     * property gives null.
     */
    private static DynamicObjectType processEntry(DynamicObjectCollection entries, IDataEntityProperty entityProperty,
                                  String field, boolean isUser, IDataEntityProperty userRefProp,
                                  List<Object> refValues, List<Object> values, boolean needNull) {
        // 返回属性对应的基础资料类型
        DynamicObjectType dynamicObjectType = null;
        for (DynamicObject obj : entries) {
            dynamicObjectType = processEntryCore(obj, entityProperty, field, isUser, userRefProp, refValues, values, needNull);
        }
        return dynamicObjectType;
    }

    /**
     * Adds one row's contribution to values and refValues; the lists are shared across calls and
     * filled in row order.
     */
    private static DynamicObjectType processEntryCore(DynamicObject entryItem, IDataEntityProperty entityProperty,
                                          String field, boolean isUser, IDataEntityProperty userRefProp,
                                          List<Object> refValues, List<Object> values, boolean needNull) {
        DynamicObjectType dynamicObjectType = null;
        // A subentry field always adds one element per row, null when the lookup fails, so the
        // list stays aligned with the parent rows.
        if (entityProperty instanceof SubEntryProp) {
            DynamicObjectCollection subObj = null;
            try {
                subObj = entryItem.getDynamicObjectCollection(field);
            } catch (ORMDesignException e) {
                SchemaExecutorLogger.error(e.getMessage());
            }
            values.add(subObj);
        } else {
            // 非子分录属性按基础资料取值
            DynamicObject bdObj = null;
            try {
                // The type cast expects a basedata property; a lookup that throws
                // ORMDesignException is logged and treated like an empty value.
                bdObj = entryItem.getDynamicObject(field);
                dynamicObjectType = ((BasedataProp) entityProperty).getDynamicComplexPropertyType();
            } catch (ORMDesignException e) {
                SchemaExecutorLogger.error(e.getMessage());
            }
            if (bdObj != null) {
                // For user fields the reference id value is read from the row holding the field,
                // not from the user object, and recorded beside it.
                if (isUser) {
                    refValues.add(entryItem.get(userRefProp));
                }
                values.add(bdObj);
            } else if (needNull) {
                // With needNull, empty values add nulls to both lists so they stay aligned with
                // the rows; without it they are dropped, and the lists can be shorter than the row
                // count.
                values.add(null);
                if (isUser) {
                    refValues.add(null);
                }
            }
        }
        return dynamicObjectType;
    }


    /**
     * 告警和消息推送构造属性查询信息
     *
     * @param billObj  字段对象
     * @param propName 属性名称
     * @param toString 是否返回字符串类型
     * @return 属性值信息对象
     */
    public static ValueAndName alarmGetValueAndNameByName(DynamicObject billObj, String propName, boolean toString) {
        // Alarms and message pushes keep null placeholders, so each collected value stays at its
        // entry row's position.
        return getValueAndNameByName(billObj, propName, toString, true);
    }


    /**
     * Builds the hover text for one field of a matched row pair. It first locates the entry or
     * subentry row the value lives on, using the source and link row indexes stored in the check
     * result. It then walks the path segments after subEntryIndex from that row and formats the
     * final value. A path through a bos_user field yields chat content carrying the user's
     * reference id, and anything else yields plain text.
     */
    public static HoverContent getHoverContent(EntryRowRelationDTO relationDTO, String[] propNameSplit,
                                               BillCheckResult billCheckResult, DynamicObject billObj,
                                               int subEntryIndex, boolean entryProp, MainEntityType mainEntityType) {
        String srcEntryName = billCheckResult.getSrcEntryName();
        int srcEntryIndex = billCheckResult.getSrcEntryIndex();
        int linkEntryIndex = billCheckResult.getLinkEntryIndex();
        HoverContent valueHoverContent = null;
        boolean isUser = false;
        // 定位属性所在的分录行
        DynamicObject subObj = null;
        // True subentry: when the target flag names the source entry, the parent row comes from
        // the link index and the subentry row from the source index; otherwise the roles swap.
        // Example: flag equal to srcEntryName, link index 1 and source index 3 select row 3 of the
        // subentry under parent row 1.
        if (relationDTO.isTrueSubEntry()) {
            String targetEntryFlag = relationDTO.getTargetEntryFlag();
            // 根据目标分录标识确定父分录行和子分录行的下标
            int parentIndex = targetEntryFlag.equals(srcEntryName) ? linkEntryIndex : srcEntryIndex;
            int subIndex = targetEntryFlag.equals(srcEntryName) ? srcEntryIndex : linkEntryIndex;
            Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = relationDTO.getTrueSubEntryCollectionMap();
            subObj = (DynamicObject) trueSubEntryCollectionMap.get(parentIndex).get(subIndex);
        } else if (!entryProp){
            // Field on a plain entry: the entry named at subEntryIndex is taken from the
            // relation's collections. The row index is the source index when that entry is the
            // source entry, and the link index otherwise.
            Map<String, DynamicObjectCollection> entryCollectionMap = relationDTO.getEntryCollectionMap();
            String subEntryNumber = propNameSplit[subEntryIndex];
            DynamicObjectCollection collection = entryCollectionMap.get(subEntryNumber);
            int index = srcEntryName.equals(subEntryNumber) ? srcEntryIndex : linkEntryIndex;
            subObj = (DynamicObject) collection.get(index);
        } else {
            // Field on the parent of a subentry: the subentry whose parent is propNameSplit[0] is
            // found (the last match wins), and its row index is mapped to the parent row index.
            // The parent row is then read from the bill; without a mapping subObj stays null and
            // the text is empty.
            Map<String, Map<Integer, Integer>> parentEntryIndexMap = relationDTO.getParentEntryIndexMap();
            String entryNumber = propNameSplit[0];
            String subEntryNumber = null;
            for (Map.Entry<String, String> entry : relationDTO.getSubParentEntryMap().entrySet()) {
                if (entryNumber.equals(entry.getValue())) {
                    subEntryNumber = entry.getKey();
                }
            }
            if (subEntryNumber != null) {
                int index = srcEntryName.equals(subEntryNumber) ? srcEntryIndex : linkEntryIndex;
                Integer entryIndex = parentEntryIndexMap.get(entryNumber).get(index);
                if (entryIndex != null) {
                    subObj = (DynamicObject) billObj.getDynamicObjectCollection(entryNumber).get(entryIndex);
                }
            }
        }
        // Segments are resolved by key in the bill's flattened field map, so lookups do not track
        // which entity a field belongs to.
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty entityProperty = null;
        Object value = null;
        Object refValue = null;
        Object currentObj = subObj;
        Object refValueObj = null;
        for (int i = subEntryIndex + 1; i < propNameSplit.length; i++) {
            String s = propNameSplit[i];
            if (currentObj == null) {
                break;
            }
            DynamicObject obj = (DynamicObject) currentObj;
            entityProperty = allFields.get(s);
            IDataEntityProperty userRefProp = null;
            // A bos_user basedata segment followed by more segments switches on user mode and
            // remembers the row's reference id property.
            if (i < propNameSplit.length - 1 && entityProperty instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) entityProperty;
                String entityNumber = basedataProp.getBaseEntityId();
                if ("bos_user".equals(entityNumber)) {
                    isUser = true;
                    userRefProp = basedataProp.getRefIdProp();
                }
            }
            // The last segment returns the raw value, which is turned into text after the loop.
            if (s.equals(propNameSplit[propNameSplit.length - 1])) {
                value = obj.get(s);
                currentObj = value;
                break;
            }
            // 获取这个属性的值
            DynamicObject bdObj = null;
            value = null;
            try {
                bdObj = obj.getDynamicObject(s);
            } catch (ORMDesignException e) {
                SchemaExecutorLogger.error(e.getMessage());
            }
            if (bdObj != null) {
                // 物料业务信息取其物料主档
                String entityTypeName = bdObj.getDataEntityType().getName();
                Set<String> ignoreName = new HashSet<>(Arrays.asList("bd_materialinventoryinfo",
                        "bd_materialmftinfo", "bd_materialpurchaseinfo" ,"bd_materialsalinfo"));
                // Only these four business-info types are redirected; later segments and the final
                // value then come from the master record, and other basedata is used as read.
                if (ignoreName.contains(entityTypeName)) {
                    bdObj = bdObj.getDynamicObject("masterid");
                }
                // The user id is read from the row holding the user field before the walk moves
                // into the user object.
                if (isUser && userRefProp != null) {
                    refValue = obj.get(userRefProp);
                }
                value = bdObj;
            }
            currentObj = value;
            refValueObj = refValue;
        }
        // The bill serves as both main and current object, so amount fields look up their currency
        // by path on the bill itself.
        if (entityProperty != null) {
            // 转为展示文本
            currentObj = tryToString(billObj, billObj, currentObj, entityProperty);
        }
        String valueString = currentObj == null ? "" : currentObj.toString();
        valueHoverContent = isUser ? HoverContent.createChat(valueString, refValueObj) : HoverContent.createText(valueString);
        return valueHoverContent;
    }

    /**
     * 获取字段所在父级对象的主键
     *
     * @param billObj  单据对象
     * @param propName 字段属性名称
     * @return 父级对象主键
     */
    public static Object getParentObjectIdByName(DynamicObject billObj, String propName) {
        // 当前对象不为null且字段不为空，获取字段属性
        if (billObj != null && !StringUtils.isEmpty(propName)) {
            // Every segment except the last must be a property of the current DynamicObject, and a
            // collection or missing key on the way makes the result null. The last segment only
            // has to exist on the object reached, whose primary key is returned. Examples:
            // material.name returns the material's pk, billno returns the bill's own pk, and
            // entryentity.qty returns null because the entry value is a collection.
            String[] prop = propName.split("\\.");
            // 将目标对象暂时存放
            Object currentObj = billObj;
            IDataEntityProperty entityProperty = null;
            // 以"." 作为分割标识循环取值
            int len = prop.length - 1;
            for (int i = 0; i < len; i++) {
                String s = prop[i];
                // 当前对象是否为DynamicObject类型
                if (!(currentObj instanceof DynamicObject)
                        || !((DynamicObject) currentObj).getDataEntityType().getProperties().containsKey(s)) {
                    currentObj = null;
                    break;
                }
                currentObj = ((DynamicObject) currentObj).get(s);
            }
            if (currentObj != null) {
                String s = prop[prop.length - 1];
                if (currentObj instanceof DynamicObject
                        && ((DynamicObject) currentObj).getDataEntityType().getProperties().containsKey(s)) {
                    // 返回父级对象主键
                    currentObj = ((DynamicObject) currentObj).getPkValue();
                } else {
                    currentObj = null;
                }
            }
            return currentObj;
        }
        return null;
    }

    /**
     * 获取字段属性值
     *
     * @param billObj  单据对象
     * @param propName 字段属性名称
     * @return 字段属性值
     */
    public static Object getValueByName(DynamicObject billObj, String propName, boolean toString) {
        // 当前对象不为null且字段不为空，获取字段属性
        if (billObj != null && !StringUtils.isEmpty(propName)) {
            // Delegates to a recursive walk that fans out over collections, so a path through an
            // entry returns a list with one element per row.
            String[] prop = propName.split("\\.");

            Object result = innerGetValueByField(billObj, billObj, prop, 0, toString);
            return result;
        }
        return null;
    }

    /**
     * Reads one segment from billObj, and an unknown key gives null. Intermediate collections
     * recurse per row into a list, single objects recurse directly, and anything else ends with
     * null. Only the last segment is formatted, against mainBillObj. Example: entryentity.qty on a
     * bill with three rows returns a list of three quantities, as text when toString is set.
     */
    private static Object innerGetValueByField(DynamicObject mainBillObj, DynamicObject billObj,
                                               String[] props, int propIndex, boolean toString) {
        Object result = null;
        IDataEntityProperty property = null;
        if (billObj.getDataEntityType().getProperties().containsKey(props[propIndex])) {
            property = billObj.getDataEntityType().getProperties().get(props[propIndex]);
            result = billObj.get(props[propIndex]);
        }
        if (propIndex < props.length - 1) {
            if (result instanceof DynamicObjectCollection) {
                List<Object> listResult = new ArrayList<>();
                DynamicObjectCollection collection = (DynamicObjectCollection) result;
                for (DynamicObject colItem : collection) {
                    Object colResult = innerGetValueByField(mainBillObj, colItem, props, propIndex + 1, toString);
                    listResult.add(colResult);
                }
                return listResult;
            } else if (result instanceof DynamicObject) {
                return innerGetValueByField(mainBillObj, (DynamicObject) result, props, propIndex + 1, toString);
            } else {
                return null;
            }
        } else if (toString && property != null) {
            // 返回字符串
            result = tryToString(mainBillObj, billObj, result, property);
        }
        return result;
    }

    /**
     * Formats a resolved value for display according to the property that produced it. Lists are
     * formatted element by element into a new list, while a LinkedHashMap of subentry values is
     * updated in place with formatted lists. Values of property types not handled below are
     * returned unchanged.
     */
    public static Object tryToString(
            DynamicObject mainBillObj, DynamicObject billObj, Object result, IDataEntityProperty property) {
        if (result == null) {
            // 如果为null，返回也是null
            return result;
        } else if (result instanceof List) {
            // 如果是集合，递归调用自己来进行数据处理
            List objs = (List) result;
            List<Object> newResult = new ArrayList<>(objs.size());
            for (Object obj : objs) {
                newResult.add(tryToString(mainBillObj, billObj, obj, property));
            }
            return newResult;
        } else if (result instanceof LinkedHashMap) {
            // 子分录数据：分录行下标 -> 子分录值集合
            Map objMap = (Map) result;
            Set<Map.Entry<Integer, List<Object>>> keyValueSet = objMap.entrySet();
            for (Map.Entry<Integer, List<Object>> integerStringEntry : keyValueSet) {
                Integer key = integerStringEntry.getKey();
                List<Object> valueList = integerStringEntry.getValue();
                List<Object> newValueList = (List<Object>) tryToString(mainBillObj, billObj, valueList, property);
                objMap.put(key, newValueList);
            }
            return objMap;
        }
        // Amounts with a control property are formatted with the currency found on the bill. Other
        // decimals, and amounts whose currency cannot be found, use the number format.
        if (property instanceof DecimalProp) {
            DecimalProp decimalProp = (DecimalProp) property;
            String controlPropName = decimalProp.getControlPropName();
            if (!StringUtils.isEmpty(controlPropName) && property instanceof AmountProp) {
                // 金额字段按控制属性（币别）格式化
                DynamicObject controlProp =
                        getControlProp(mainBillObj, decimalProp);
                if (controlProp != null) {
                    result = currencyToString(result, controlProp);
                } else {
                    result = numberToString(result);
                }
            } else {
                result = numberToString(result);
            }
        } else if ((property instanceof DateProp || property instanceof DateTimeProp)
                && result instanceof Date) {
            // Date fields are formatted only when the value really is a Date; any other value
            // passes through unchanged.
            result = KDDateFormatUtils.getDateFormat().format((Date) result);

        } else if (property instanceof BillStatusProp) {
            // 单据状态
            result = ((BillStatusProp) property).getItemByName(result.toString());
        } else if (property instanceof ComboProp) {
            // 下拉列表
            result = ((ComboProp) property).getItemByName(result.toString());
        } else if (property instanceof MuliLangTextProp) {
            // 多语言文本
            Object tempResult = result instanceof OrmLocaleValue ? ((OrmLocaleValue) result).getLocaleValue() : result;
            // An OrmLocaleValue is reduced to its value for the current locale, and a plain value
            // passes unchanged.
            result = tempResult;
        } else if (property instanceof BooleanProp) {
            // Booleans become the localized yes or no text; the value is cast to Boolean, so it
            // must be one.
            result = ((Boolean) result).booleanValue() ? ResManager.loadKDString("是", "ScriptBuilder_4",
                    "data-idi-core") : ResManager.loadKDString("否", "ScriptBuilder_5", "data-idi-core");
        }
        return result;
    }

    /**
     * Uses the user's currency format when the context supplies one; otherwise it uses a fixed
     * grouping pattern with a default symbol and two decimals.
     */
    public static String currencyToString(Object result) {
        Format format = getFormat(FormatTypes.Currency);
        if (format == null) {
            format = FormatFactory.get(FormatTypes.Currency)
                    .getCurrencyFormat("###,###,###", "¥", 2);
        }
        return format.format(result);
    }

    /**
     * Same approach for plain numbers, falling back to a fixed grouping pattern when there is no
     * user format.
     */
    public static String numberToString(Object result) {
        Format format = getFormat(FormatTypes.Number);
        if (format == null) {
            format = FormatFactory.get(FormatTypes.Number)
                    .getNumberFormat("###,###,###", 2, 3);
        }
        return format.format(result);
    }

    /**
     * Returns null when no SchemaContext is bound or it carries no user format object, so callers
     * fall back to fixed formats.
     */
    private static Format getFormat(FormatTypes type) {
        SchemaContext schemaContext = SchemaContext.get();
        FormatObject formatObject = null;
        if (schemaContext != null) {
            formatObject = schemaContext.getUserFormatObject();
        }

        Format format = null;
        if(formatObject != null) {
            format = FormatFactory.get(type).getFormat(formatObject);
        }
        return format;
    }

    /**
     * Finds the currency object that controls an amount field, trying paths from the most specific
     * to the header. Example: an amount in subentry sub under entry ent with control field
     * currency tries ent.sub.currency, then ent.currency, then currency, while an entry field
     * tries ent.currency then currency. The first non-null value wins, and read errors are logged
     * before the next path is tried.
     */
    private static DynamicObject getControlProp(DynamicObject billObj, DecimalProp prop) {
        if (prop.getControlPropName() != null) {
            IDataEntityType dt = prop.getParent();
            DynamicObject controlProp = null;
            List<String> propList = new ArrayList<>();

            if (dt instanceof SubEntryType) {
                propList.add(dt.getParent().getName() + "." + dt.getName() + "." + prop.getControlPropName());
                propList.add(dt.getParent().getName() + "." + prop.getControlPropName());
            } else if (dt instanceof EntryType) {
                propList.add(dt.getParent().getName() + "." + prop.getControlPropName());
            }
            propList.add(prop.getControlPropName());

            for (String propName : propList) {
                try {
                    controlProp = (DynamicObject) billObj.get(propName);
                } catch (OrmException e) {
                    SchemaExecutorLogger.error(e.getMessage());
                }

                if (controlProp != null) {
                    break;
                }
            }
            return controlProp;
        }
        return null;
    }


    /**
     * Formats an amount with a given currency object's sign, number and amount precision. If
     * reading them throws, the symbol and number become a single space and the precision stays at
     * two, because the precision is read last.
     */
    private static Object currencyToString(Object value, DynamicObject currency) {
        String precisionField = "amtprecision";
        int minimumFractionDigits = 2;
        String currencySymbols;
        String currencyNumber;

        try {
            currencySymbols = currency.getString("sign");
            currencyNumber = currency.getString("number");
            minimumFractionDigits = currency.getInt(precisionField);
        } catch (KDException ignore) {
            currencyNumber = " ";
            currencySymbols = " ";
        }

        // 有用户格式时，临时替换币别信息后格式化，完成后还原
        IFormat format = FormatFactory.get(FormatTypes.Currency);
        SchemaContext schemaContext = SchemaContext.get();
        FormatObject fo = null;
        if (schemaContext != null) {
            fo = schemaContext.getUserFormatObject();
        }
        // With a user currency format, the CurrencyFormatObject held by the context is patched
        // with this currency, used, and restored in finally. The context's format is therefore
        // unchanged afterwards even when formatting throws. BigDecimal values also go through
        // formatZeroPos with the patched settings.
        if (fo != null && fo.getCurrencyFormat() != null) {
            CurrencyFormatObject cfo = fo.getCurrencyFormat();
            String oldCurrencySymbols = cfo.getCurrencySymbols();
            String oldCurrencyNumber = cfo.getCurrencyNumber();
            int oldMinimumFractionDigits = cfo.getMinimumFractionDigits();

            try {
                cfo.setCurrencySymbols(currencySymbols);
                cfo.setCurrencyNumber(currencyNumber);
                cfo.setMinimumFractionDigits(minimumFractionDigits);
                String result = format.getFormat(fo).format(value);
                if (value instanceof BigDecimal) {
                    result = format.formatZeroPos(result, (BigDecimal) value, cfo);
                }
                return result;
            } finally {
                cfo.setCurrencySymbols(oldCurrencySymbols);
                cfo.setCurrencyNumber(oldCurrencyNumber);
                cfo.setMinimumFractionDigits(oldMinimumFractionDigits);
            }
        } else {
            // Without a user format, a fixed grouping pattern is built with the currency's own
            // symbol and precision.
            return format.getCurrencyFormat(
                            "###,###,###",
                            currencySymbols, minimumFractionDigits)
                            .format(value);
        }
    }

    /**
     * 解析时间条件
     */
    static boolean parseDateTimeCondition(SimpleFilterRow filterRow) {
        // Rewrites special date compare types in place and reports whether it did. IDI_BETWEEN_
        // followed by a count and M, W or Y becomes BETWEEN, from that many months, weeks or years
        // before now up to now; HY means six months, and a count of 0 with M or Y means the whole
        // current month or year. TODAY and YESTERDAY become EQUAL with one date. Values are
        // written with the date-time format.
        DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();

        KDDateFormatUtils.getDateFormat();
        boolean isDatetimeCondition = false;
        // 处理 IDI_BETWEEN_1M 等日期特殊条件
        Matcher matcher = dateTimePattern.matcher(filterRow.getCompareType());
        // Example IDI_BETWEEN_3M: group 1 is 3 and group 2 is M, so the range runs from now minus
        // three months to now.
        if (matcher.matches()) {
            Date theDate = new Date();
            filterRow.setCompareType(CompareTypeEnum.BETWEEN.getId());
            String d = matcher.group(1);
            String t = matcher.group(2);
            // The count defaults to 1, which is also kept when the digits cannot be parsed as an
            // int.
            int dt = 1;
            if (!StringUtils.isEmpty(d)) {
                // Only the exact string H counts as half a year. It must pair with Y, otherwise a
                // business exception is thrown, and it is rewritten as six months.
                if ("H".equals(d)) {
                    // H 仅支持与 Y 组合，表示半年
                    if (!"Y".equals(t)) {
                        String text = ResManager.loadKDString("不支持的日期期间",
                                "ExecutorHelper_0", "data-idi-core");
                        throw new KDBizException(text);
                    }
                    // 转为前6个月
                    dt = 6;
                    t = "M";
                } else {
                    try {
                        dt = Integer.parseInt(d);
                    } catch (Throwable ignore) {
                    }
                }
            }
            Date beginDate;
            if ("M".equals(t)) {
                // IDI_BETWEEN_0M spans the whole current month: the start moves to the month's
                // start and the end to the month's end instead of now.
                if (dt == 0) {
                    beginDate = IDIDateUtils.getTheMonthStartTime(theDate);
                    theDate = IDIDateUtils.getTheMonthEndTime(theDate);
                } else {
                    beginDate = KDDateUtils.addMonths(theDate, -1 * dt);
                }
            } else if ("W".equals(t)) {
                beginDate = KDDateUtils.addWeeks(theDate, -1 * dt);
            } else if ("Y".equals(t)) {
                // IDI_BETWEEN_0Y likewise spans the whole current year, from its start time to its
                // end time.
                if (dt == 0) {
                    beginDate = IDIDateUtils.getTheYearStartTime(theDate);
                    theDate = IDIDateUtils.getTheYearEndTime(theDate);
                } else {
                    beginDate = KDDateUtils.addYears(theDate, -1 * dt);
                }
            } else {
                beginDate = KDDateUtils.addDays(theDate, -1);
            }
            List<FilterValue> fvList = new ArrayList<>();
            FilterValue filterValue = new FilterValue();
            // The begin value is added first and the end value second, giving BETWEEN its lower
            // and upper bound.
            filterValue.setValue(dateTimeFormat.format(beginDate));
            fvList.add(filterValue);
            FilterValue filterValue1 = new FilterValue();
            filterValue1.setValue(dateTimeFormat.format(theDate));
            fvList.add(filterValue1);
            filterRow.setValue(fvList);
            isDatetimeCondition = true;
        } else if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())
                || CompareTypeEnum.YESTERDAY.getId().equals(filterRow.getCompareType())) {
            Date date;
            // TODAY uses the platform's today value, and YESTERDAY is the current time minus one
            // day; either is written with the date-time format and compared with EQUAL.
            if (CompareTypeEnum.TODAY.getId().equals(filterRow.getCompareType())) {
                date = KDDateUtils.today();
            } else {
                date = KDDateUtils.addDays(new Date(), -1);
            }
            filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(dateTimeFormat.format(date));
            filterRow.setValue(Collections.singletonList(filterValue));
            isDatetimeCondition = true;
        }
        return isDatetimeCondition;
    }

    /**
     * 解析本单比较条件
     *
     * @param filterRow 过滤对象
     * @return 本单字段值是否不为空
     */
    static boolean parseFieldEqualCondition(SimpleFilterRow filterRow, DynamicObject srcBillObj) {
        // The filter row's first value is a property path on the source bill; it is resolved
        // there, and the row is rewritten to compare against the result. A list becomes IN over
        // its distinct values and a single value becomes EQUAL. Numbers and multi-language values,
        // and timestamps in the single case, are passed as strings. A null value or empty list
        // leaves the row unchanged and returns false.
        boolean srcFieldValueIsNotEmpty = false;
        String srcPropName = (String) filterRow.getValue().get(0).getValue();
        ExecutorHelper.ValueAndName valueAndName =
                ExecutorHelper.getValueAndNameByName(srcBillObj, srcPropName, false);
        if (valueAndName.getValue() != null) {
            Object val = valueAndName.getValue();
            if (val instanceof List) {
                List objList = (List) val;
                if (objList.size() > 0) {
                    // Duplicates are removed through a HashSet, so the IN list does not follow row
                    // order. Example: rows with 5, 5 and 7 give IN with the two strings 5 and 7.
                    Set<Object> valueSet = new HashSet<>(objList);
                    List<FilterValue> fvList = new ArrayList<>(valueSet.size());
                    for (Object valObj : valueSet) {
                        FilterValue filterValue = new FilterValue();
                        filterValue.setValue((valObj instanceof OrmLocaleValue)
                                || (valObj instanceof Number)
                                ? valObj.toString()
                                : valObj);
                        fvList.add(filterValue);
                    }
                    filterRow.setCompareType(CompareTypeEnum.IN.getId());
                    filterRow.setValue(fvList);
                    srcFieldValueIsNotEmpty = true;
                }
            } else {
                // A single value turns the row into a plain equality against it.
                filterRow.setCompareType(CompareTypeEnum.EQUAL.getId());
                FilterValue filterValue = new FilterValue();
                filterValue.setValue((val instanceof OrmLocaleValue)
                        || (val instanceof Number)
                        || (val instanceof Timestamp)
                        ? val.toString()
                        : val);
                filterRow.setValue(Collections.singletonList(filterValue));
                srcFieldValueIsNotEmpty = true;
            }
        }
        return srcFieldValueIsNotEmpty;
    }

    /**
     * Rewrites field paths of three or more segments that start with an entry, making them
     * relative to the entry row or, for a subentry, to the subentry row. Multi-basedata paths and
     * paths of one or two segments are kept. Example: entryentity.material.name and
     * entryentity.subentryentity.material.name both become material.name. An empty input set gets
     * id added first, which changes the caller's set.
     */
    public static Set<String> trimEntry(String entityTypeName, Set<String> varSet) {
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(entityTypeName);
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entityTypeName).getAllEntities();

        // 未指定取数字段时默认取id
        if (varSet.isEmpty()) {
            varSet.add("id");
        }
        Set<String> afterVarSet = Sets.newHashSetWithExpectedSize(varSet.size());
        for (String var : varSet) {
            String[] props = var.split("\\.");
            // 这里主要是分录的处理、父类2级，子类3级
            if (props.length > 2) {
                String firstPropStr = props[0];
                String secondPropStr = props[1];
                DynamicProperty firstProp = billType.getProperty(firstPropStr);
                if (!(firstProp instanceof MulBasedataProp)) {
                    if (firstProp instanceof DynamicCollectionProperty) {
                        Object secondProp = allEntities.get(secondPropStr);
                        if (secondProp instanceof SubEntryType) {
                            var = var.substring(var.indexOf(secondPropStr) + secondPropStr.length() + 1);
                        } else {
                            var = var.substring(var.indexOf(firstPropStr) + firstPropStr.length() + 1);
                        }
                    }
                }
            }
            afterVarSet.add(var);
        }
        return afterVarSet;
    }


    /**
     * Trims like trimEntry and also requests the seq field of the entries involved, so loaded rows
     * include it. Long entry paths add entry.seq, but subentry paths add nothing. Short paths
     * whose field sits on an entry, neither the header nor a subentry, add that entry's seq.
     * Example: qty on entryentity adds entryentity.seq beside qty.
     */
    public static Set<String> trimEntryAddSeq(String entityTypeName, Set<String> varSet) {
        MainEntityType billType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityTypeName);
        Map<String, EntityType> allEntities = billType.getAllEntities();
        Map<String, IDataEntityProperty> fieldMap = billType.getAllFields();

        // 未指定取数字段时默认取id
        if (varSet.isEmpty()) {
            varSet.add("id");
        }
        Set<String> afterVarSet = Sets.newHashSetWithExpectedSize(varSet.size());
        for (String var : varSet) {
            String[] props = var.split("\\.");
            // 这里主要是分录的处理、父类2级，子类3级
            if (props.length > 2) {
                String firstPropStr = props[0];
                String secondPropStr = props[1];
                DynamicProperty firstProp = billType.getProperty(firstPropStr);
                if (!(firstProp instanceof MulBasedataProp)) {
                    if (firstProp instanceof DynamicCollectionProperty) {
                        Object secondProp = allEntities.get(secondPropStr);
                        if (secondProp instanceof SubEntryType) {
                            var = var.substring(var.indexOf(secondPropStr) + secondPropStr.length() + 1);
                        } else {
                            var = var.substring(var.indexOf(firstPropStr) + firstPropStr.length() + 1);
                            afterVarSet.add(firstPropStr + ".seq");
                        }
                    }
                }
            } else {
                String field = props[0];
                IDataEntityProperty fieldProp = fieldMap.get(field);
                // 字段属于非主表且非子分录时，补充所在分录的seq
                if (fieldProp != null) {
                    IDataEntityType dataEntityType = fieldProp.getParent();
                    if (dataEntityType != null && !dataEntityType.getName().equals(entityTypeName)
                            && !(dataEntityType instanceof SubEntryType)) {
                        afterVarSet.add(dataEntityType.getName() + ".seq");
                    }
                }
            }
            afterVarSet.add(var);
        }

        return afterVarSet;
    }

    /**
     * 根据单据类型和字段，获取该字段在单据上的有值数据对象
     *
     * @param pk          主键
     * @param entityName  单据类型
     * @param varSet      主表字段
     * @return 单据数据对象
     */
    public static DynamicObject loadObject(Object pk, String entityName, Set<String> varSet) {
        // Builds a subtype limited to the trimmed fields and loads one bill with it, so fields
        // that were not requested are not read.
        DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityName, trimEntryAddSeq(entityName, varSet));
        return BusinessDataReader.loadSingle(pk, type, 0, 2000);
    }

    /**
     * 根据单据类型和字段，获取该字段在单据上的有值数据对象
     *
     * @param pks        主键数组
     * @param entityName 单据类型字段属性
     * @param varSet     主表字段
     * @return 单据数据对象数组
     */
    public static DynamicObject[] loadObjects(Object[] pks, String entityName, Set<String> varSet, int entryLimit) {
        // Batch variant: the trimmed subtype and entryLimit are passed to the reader together with
        // all keys.
        DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityName, trimEntryAddSeq(entityName, varSet));
        return BusinessDataReader.load(pks, type, Boolean.TRUE, 0, entryLimit);
    }

    /**
     * Loads one bill per key with a subtype built once; the array matches pks in length and order.
     */
    public static DynamicObject[] loadObjects(Object[] pks, String entityName, Set<String> varSet) {
        int len = pks.length;
        DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityName, trimEntryAddSeq(entityName, varSet));
        DynamicObject[] objects = new DynamicObject[len];
        int i = 0;
        for (Object pk : pks) {
            objects[i++] = BusinessDataReader.loadSingle(pk, type, 0, 2000);
        }
        return objects;
    }

    /**
     * Formats val with the context's user currency format after setting the given symbol, number
     * (a space when null) and precision, then restores the old settings in finally. The context
     * must hold a non-null user format object with a non-null currency format.
     */
    static String currencyToString(SchemaContext context, BigDecimal val, String num, String sign, int prec) {
        IFormat ftf = FormatFactory.get(FormatTypes.Currency);

        FormatObject fo = context.getUserFormatObject();

        CurrencyFormatObject cfo = fo.getCurrencyFormat();

        String oldCurrencySymbols = cfo.getCurrencySymbols();
        String oldCurrencyNumber = cfo.getCurrencyNumber();
        int oldMinimumFractionDigits = cfo.getMinimumFractionDigits();

        try {
            cfo.setCurrencySymbols(sign);
            cfo.setCurrencyNumber(num == null ? " " : num);
            cfo.setMinimumFractionDigits(prec);
            String result = ftf.getFormat(fo).format(val);
            result = ftf.formatZeroPos(result, val, cfo);
            return result;
        } finally {
            cfo.setCurrencySymbols(oldCurrencySymbols);
            cfo.setCurrencyNumber(oldCurrencyNumber);
            cfo.setMinimumFractionDigits(oldMinimumFractionDigits);
        }
    }

    /**
     * Resolves each dotted segment against the current type and collects the properties found;
     * basedata, multi-basedata and entry properties move the lookup into their referenced or item
     * type. A segment that is not found is skipped, and the next one is looked up on the same
     * type. Example: entryentity.material.name gives the entry property, the material property and
     * the material type's name property.
     */
    public static List<DynamicProperty> getPropList(DynamicObjectType billType, String propName) {
        DynamicObjectType parentType = billType;
        String[] prop = propName.split("\\.");
        List<DynamicProperty> propList = new ArrayList<>(prop.length);
        for (String propStr : prop) {
            DynamicProperty property = parentType.getProperty(propStr);
            if (property != null) {
                propList.add(property);
            }
            if (property instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                parentType = (DynamicObjectType) mulBasedataProp.getComplexType();
            } else if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                parentType = (DynamicObjectType) basedataProp.getComplexType();
            } else if (property instanceof EntryProp) {
                parentType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            }
        }
        return propList;
    }

    /**
     * Last property found on the path, or null when no segment resolves.
     */
    static DynamicProperty getLastProp(DynamicObjectType billType, String propName) {
        List<DynamicProperty> propList = getPropList(billType, propName);
        if (propList.isEmpty()) {
            return null;
        }
        return propList.get(propList.size() - 1);
    }

    /**
     * Joins the locale display names of the resolved properties with dots, for example
     * Entry.Material.Name, then drops the trailing dot.
     */
    static String getFullName(DynamicObjectType billType, String propName) {
        List<DynamicProperty> propList = getPropList(billType, propName);
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicProperty property : propList) {
            stringBuilder.append(property.getDisplayName().getLocaleValue()).append('.');
        }
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }


    /**
     * Overload that resolves the main entity type from the metadata cache by its number.
     */
    public static List<Map<String, Object>> buildMulBaseDataFilter(String entityNumber, EntityTypeUtil helper) {
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        return buildMulBaseDataFilter(entityType, helper);
    }

    /**
     * Builds filter column maps for multi-basedata fields on the bill header only. Each such field
     * gives an id column when its reference id property is an IFieldHandle. It also gives one
     * column for each base-entity header field listed in brackets in the reference type's extend
     * name. All columns share the compare types from getMulBaseDataCompareType.
     */
    public static List<Map<String, Object>> buildMulBaseDataFilter(MainEntityType entityType, EntityTypeUtil helper) {
        List<Map<String, Object>> resultMulBaseDataList = new ArrayList<>(4);
        List<CompareType> commonCompareTypes = getMulBaseDataCompareType();

        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty entityProperty : properties) {
            if (entityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) entityProperty;
                // 分录中的多基础资料不处理
                if (mulBasedataProp.getParent() instanceof EntryType || mulBasedataProp.getParent() instanceof SubEntryType) {
                    continue;
                }
                BasedataProp refBaseProp = (BasedataProp) mulBasedataProp.getRefBaseProp();
                IDataEntityProperty prop = refBaseProp.getRefIdProp();
                if (prop instanceof IFieldHandle) {
                    // 多基础资料字段自身增加条件
                    Map<String, Object> idColumn = new HashMap<>();
                    idColumn.put("entryEntity", entityType.getName());
                    idColumn.put("fieldName", entityProperty.getName() + '.' + prop.getName());
                    idColumn.put("fieldCaption", mulBasedataProp.getDisplayName().toString());
                    // The group id and field type are the same fixed codes that
                    // getMulBaseDataFilterFiled sets on its id field.
                    idColumn.put("compareGroupID", "9");
                    idColumn.put("compareTypes", commonCompareTypes);
                    idColumn.put("type", "text");
                    idColumn.put("fieldType", -5);

                    resultMulBaseDataList.add(idColumn);

                }
                RefEntityType refPropertyType = (RefEntityType) refBaseProp.getDynamicComplexPropertyType();
                String extendName = refPropertyType.getExtendName();
                if (extendName != null && !extendName.isEmpty()) {
                    int prefixIndex = extendName.indexOf("[");
                    int suffixIndex = extendName.indexOf("]");
                    // The bracket part must follow at least one character, so a [ at position 0 is
                    // ignored. Example: an extend name such as type[number,name] yields the field
                    // set {number, name}.
                    if (prefixIndex > 0 && suffixIndex > 0 && suffixIndex > prefixIndex && extendName.length() > prefixIndex + 1) {
                        // 定义成 entityName.field.bdfield
                        String entityKey = entityProperty.getName();
                        // 基础资料类型
                        String baseEntityId = mulBasedataProp.getBaseEntityId();
                        String entityName = mulBasedataProp.getDisplayName().toString();

                        extendName = extendName.substring(prefixIndex + 1, suffixIndex);
                        Set<String> refPropSet = Arrays.stream(extendName.split(",")).collect(Collectors.toSet());

                        // 遍历基础资料类型字段
                        MainEntityType baseEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
                        List<FilterField> baseEntityFilterField = helper.getFilterFields(baseEntityType, false);
                        // 单据头字段集合
                        Set<String> billHeadColumns = getBillHeadColumns(baseEntityId);
                        for (FilterField field : baseEntityFilterField) {
                            String fieldName = field.getFieldName();
                            // A base-entity field is offered only when it is listed in brackets
                            // and also lies on that entity's header, as reported by
                            // getBillHeadColumns.
                            if (refPropSet.contains(fieldName) && billHeadColumns.contains(fieldName)) {
                                // 字段名为 entityKey.fbasedataid.字段
                                Map<String, Object> columnMap = field.createFilterColumn();
                                columnMap.put("entryEntity", entityType.getName());
                                // The path runs through fbasedataid, for example
                                // key.fbasedataid.number, and the caption reads multi-basedata
                                // name, a dot, then field caption.
                                columnMap.put("fieldName", entityKey + ".fbasedataid." + field.getFieldName());
                                columnMap.put("fieldCaption", entityName + "." + field.getCaption().toString());
                                // 使用多基础资料可用的比较类型
                                columnMap.put("compareTypes", commonCompareTypes);

                                resultMulBaseDataList.add(columnMap);
                            }
                        }
                    }
                }
            }
        }

        return resultMulBaseDataList;
    }

    /**
     * Starts from the platform's compare types for these flags and removes all but field-equal and
     * field-not-equal, so multi-basedata fields are only compared against other fields.
     */
    public static List<CompareType> getMulBaseDataCompareType() {
        List<CompareType> commonCompareTypes = EntityTypeUtil.setCompareTypes(Collections.emptyList(), true, true);
        // 仅保留字段相等、字段不等比较
        Iterator<CompareType> compareTypeIterator = commonCompareTypes.iterator();
        while (compareTypeIterator.hasNext()) {
            CompareType next = compareTypeIterator.next();
            String compareTypeId = next.getId();
            if (!compareTypeId.equals(CompareTypeEnum.FIELDEQUAL.getId()) && !compareTypeId.equals(CompareTypeEnum.FIELDNOTEQUAL.getId())) {
                compareTypeIterator.remove();
            }
        }
        return commonCompareTypes;
    }

    public static List<FilterField> getMulBaseDataFilterFiled(String entityNumber, EntityTypeUtil helper) {
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        return getMulBaseDataFilterFiled(entityType, helper);
    }

    /**
     * Same selection as buildMulBaseDataFilter, returned as FilterField objects. The id field's
     * full name gets an _id suffix. Base-entity fields returned by helper are changed in place:
     * names and full names get a key.fbasedataid. prefix, captions get the multi-basedata field's
     * name in front, and compare types are replaced.
     */
    public static List<FilterField> getMulBaseDataFilterFiled(MainEntityType entityType, EntityTypeUtil helper) {
        List<FilterField> resultList = new ArrayList<>(4);
        List<CompareType> commonCompareTypes = getMulBaseDataCompareType();

        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty entityProperty : properties) {
            if (entityProperty instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) entityProperty;
                // 分录中的多基础资料不处理
                if (mulBasedataProp.getParent() instanceof EntryType || mulBasedataProp.getParent() instanceof SubEntryType) {
                    continue;
                }
                BasedataProp refBaseProp = (BasedataProp) mulBasedataProp.getRefBaseProp();
                IDataEntityProperty prop = refBaseProp.getRefIdProp();
                if (prop instanceof IFieldHandle) {
                    // 多基础资料字段自身增加条件
                    FilterField idFilterField = new FilterField(entityType, mulBasedataProp, null, null, null);
                    idFilterField.setCaption(mulBasedataProp.getDisplayName());
                    idFilterField.setFieldName(entityProperty.getName() + '.' + prop.getName());
                    idFilterField.setFullFieldName(idFilterField.getFullFieldName() + "_id");

                    idFilterField.setCompareGroupID("9");
                    idFilterField.setCompareTypes(commonCompareTypes);
                    idFilterField.setFieldType(-5);

                    resultList.add(idFilterField);
                }
                RefEntityType refPropertyType = (RefEntityType) refBaseProp.getDynamicComplexPropertyType();
                String extendName = refPropertyType.getExtendName();
                if (extendName != null && !extendName.isEmpty()) {
                    int prefixIndex = extendName.indexOf("[");
                    int suffixIndex = extendName.indexOf("]");
                    if (prefixIndex > 0 && suffixIndex > 0 && suffixIndex > prefixIndex && extendName.length() > prefixIndex + 1) {
                        // 定义成 entityName.field.bdfield
                        String entityKey = entityProperty.getName();
                        // 基础资料类型
                        String baseEntityId = mulBasedataProp.getBaseEntityId();
                        String entityName = mulBasedataProp.getDisplayName().toString();

                        extendName = extendName.substring(prefixIndex + 1, suffixIndex);
                        Set<String> refPropSet = Arrays.stream(extendName.split(",")).collect(Collectors.toSet());

                        // 遍历基础资料类型字段
                        MainEntityType baseEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
                        List<FilterField> baseEntityFilterField = helper.getFilterFields(baseEntityType, false);
                        // 单据头字段集合
                        Set<String> billHeadColumns = getBillHeadColumns(baseEntityId);
                        for (FilterField field : baseEntityFilterField) {
                            String fieldName = field.getFieldName();
                            if (refPropSet.contains(fieldName) && billHeadColumns.contains(fieldName)) {

                                // 字段名为 entityKey.fbasedataid.字段
                                field.setFieldName(entityKey + ".fbasedataid." + field.getFieldName());
                                field.setFullFieldName(entityKey + ".fbasedataid." + field.getFullFieldName());
                                field.setCaption(new LocaleString(entityName + "." + field.getCaption().toString()));
                                // 使用多基础资料可用的比较类型
                                field.setCompareTypes(commonCompareTypes);

                                resultList.add(field);
                            }
                        }
                    }
                }
            }
        }

        return resultList;
    }


    /**
     * Collects the id of the billhead node in the entity's property tree and the ids of all its
     * descendants. Returns an empty set when the tree is null or has no billhead child.
     */
    public static Set<String> getBillHeadColumns(String entityNumber) {
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(
                EntityMetadataCache.getDataEntityType(entityNumber),
                new PropTreeBuildOption());
        Set<String> billHeadColumnSet = new HashSet<>(16);
        if (treeNode != null) {
            List<TreeNode> children = treeNode.getChildren();
            for (TreeNode node : children) {
                if ("billhead".equals(node.getId())) {
                    appendBillHeadColumn(billHeadColumnSet, node);
                    break;
                }
            }

        }
        return billHeadColumnSet;
    }

    /**
     * Adds the node's id, then those of its subtree, depth first.
     */
    public static void appendBillHeadColumn(Set<String> billHeadColumnSet, TreeNode node) {
        billHeadColumnSet.add(node.getId());
        List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            for (TreeNode child : children) {
                appendBillHeadColumn(billHeadColumnSet, child);
            }
        }
    }

    /**
     * 获取单据中的多基础资料字段
     *
     * @param entityNumber 单据类型
     * @return 多基础资料字段名集合
     */
    public static Set<String> getMulBaseDataEntity(String entityNumber) {
        // Unlike the filter builders, this scans every field of the entity, entries included, and
        // returns the names of the multi-basedata fields.
        Set<String> mulBaseDataEntitySet = new HashSet<>(1);
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty entityProperty = entry.getValue();
            if (entityProperty instanceof MulBasedataProp) {
                mulBaseDataEntitySet.add(entityProperty.getName());
            }
        }
        return mulBaseDataEntitySet;
    }


    /**
     * Asks one other tenant to compute customized relation bills for billObj, returning null at
     * once when ParamFactory.getBotpInterface() is true. The bill is sent Base64 serialized and
     * the other inputs as JSON strings, all inside one JSON body. The address is
     * serverip:serverport plus web_app from the tenant's row. A failed status also yields null,
     * with no token retry.
     */
    public static CustomizedRelationBillResult getCustomizedRelationBillByCrossTenant(
            DynamicObject billObj,
            MulTenantBillInfo matchBill,
            Decision decision,
            LinkUpBillConfig linkUpBillConfig,
            SchemaContext context
    ) {
        if (ParamFactory.getBotpInterface()) {
            return null;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("srcBillObjBase64Str", SerializationUtils.serializeToBase64(billObj));
        params.put("billInfoJsonStr", SerializationUtils.toJsonString(matchBill));
        params.put("decisionJsonStr", SerializationUtils.toJsonString(decision));
        params.put("linkUpBillConfigJsonStr", SerializationUtils.toJsonString(linkUpBillConfig));
        String paramsJson = SerializationUtils.toJsonString(params);
        CrossTenantInfo crossTenantInfo = new CrossTenantInfo();
        crossTenantInfo.setTenantId(matchBill.getTenantId());
        crossTenantInfo.setAccountId(matchBill.getAccountId());

        // The ctsy_tenant row is matched on both tenant id and account id, and its address prefix
        // also serves the token endpoints.
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", new QFilter[]{
                new QFilter("tenantid", "=", crossTenantInfo.getTenantId()),
                new QFilter("accountid", "=", crossTenantInfo.getAccountId())
        });
        StringBuilder openApiUrl = new StringBuilder();
        openApiUrl.append(tenant.getString("serverip")).append(":").append(tenant.getString("serverport")).append(tenant.getString("web_app"));
        String tokenUrlPrefix = openApiUrl.toString();
        openApiUrl.append("/kapi/v2/idi/CtCustom/customizedRelationBill");
        Map<String, String> header = new HashMap<>(2);
        header.put("Content-Type", "application/json");
        header.put("accesstoken", getAccessToken(tokenUrlPrefix, crossTenantInfo, tenant.getString("user"), false));
        String respStr = HttpUtils.post(openApiUrl.toString(), header, paramsJson);
        CustomApiResult apiResult = IDIJSONUtils.cast(respStr, CustomApiResult.class);
        // Only a successful status is deserialized, through the class filter, into the relation
        // result.
        if (apiResult.isStatus()) {
            return (CustomizedRelationBillResult) deSerializeCrossTenantData((String) apiResult.getData());
        }
        return null;
    }

    /**
     * Queries each other tenant linked to billObj through cross-tenant up or down links and merges
     * their answers. Tenants go into a map of tenant id to account id, so a tenant seen with
     * several accounts keeps the last one, and the current tenant is removed. The first successful
     * result is kept, and later ones append their link relations and add their
     * conditionSrcEntrySize. Null means no tenant answered successfully.
     */
    public static CustomizedRelationBillResult getCustomizedRelationBillByCrossTenant(
            DynamicObject billObj,
            BillInfo matchBill,
            Decision decision,
            LinkUpBillConfig linkUpBillConfig,
            SchemaContext context
    ) {

        RequestContext rc = RequestContext.get();
        // Both lookups use the current request's tenant and account and the context's entity type
        // for this single bill id.
        Map<Long, CtBFRowLinkUpNode> longCtBFRowLinkUpNodeMap = CtBillLkServiceHelper.loadBillLinkUpNodes(rc.getTenantCode(), rc.getAccountId(), context.getEntityType(), new Long[]{billObj.getLong("id")}, false);
        Map<Long, CtBFRowLinkDownNode> longCtBFRowLinkDownNodeMap = CtBillLkServiceHelper.loadBillLinkDownNodes(rc.getTenantCode(), rc.getAccountId(), context.getEntityType(), new Long[]{billObj.getLong("id")}, false);
        Map<String, String> tenantAccountIdMap = new HashMap<>(4);

        CtBFRowLinkUpNode upNode = longCtBFRowLinkUpNodeMap.get(billObj.getLong("id"));
        CtBFRowLinkDownNode downNode = longCtBFRowLinkDownNodeMap.get(billObj.getLong("id"));
        if (upNode != null) {
            List<CtBFRowLinkUpNode> upNodeList = upNode.findAllSourceNodes();
            for (CtBFRowLinkUpNode sourceNode : upNodeList) {
                CtBFRowId rowId = sourceNode.getRowId();
                tenantAccountIdMap.put(rowId.getTenantId(), rowId.getAccountId());
            }
        }
        if (downNode != null) {
            List<CtBFRowLinkDownNode> downNodeList = downNode.findAllChildNodes();
            for (CtBFRowLinkDownNode childNode : downNodeList) {
                CtBFRowId rowId = childNode.getRowId();
                tenantAccountIdMap.put(rowId.getTenantId(), rowId.getAccountId());
            }
        }

        //排除自己的租户
        tenantAccountIdMap.remove(rc.getTenantCode());
        CustomizedRelationBillResult relationBillResult = null;

        // The request body is the same for every tenant, so it is built once before the loop.
        Map<String, Object> params = new HashMap<>(4);
        params.put("srcBillObjBase64Str", SerializationUtils.serializeToBase64(billObj));
        params.put("billInfoJsonStr", SerializationUtils.toJsonString(matchBill));
        params.put("decisionJsonStr", SerializationUtils.toJsonString(decision));
        params.put("linkUpBillConfigJsonStr", SerializationUtils.toJsonString(linkUpBillConfig));
        String paramsJson = SerializationUtils.toJsonString(params);


        for (Map.Entry<String, String> tenantAccountIdEntry : tenantAccountIdMap.entrySet()) {
            CrossTenantInfo crossTenantInfo = new CrossTenantInfo();
            crossTenantInfo.setTenantId(tenantAccountIdEntry.getKey());
            crossTenantInfo.setAccountId(tenantAccountIdEntry.getValue());

            DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", new QFilter[]{
                    new QFilter("tenantid", "=", crossTenantInfo.getTenantId()),
                    new QFilter("accountid", "=", crossTenantInfo.getAccountId())
            });
            StringBuilder openApiUrl = new StringBuilder();
            openApiUrl.append(tenant.getString("serverip")).append(":").append(tenant.getString("serverport")).append(tenant.getString("web_app"));
            String tokenUrlPrefix = openApiUrl.toString();
            openApiUrl.append("/kapi/v2/idi/CtCustom/customizedRelationBill");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", getAccessToken(tokenUrlPrefix, crossTenantInfo, tenant.getString("user"), false));
            String respStr = HttpUtils.post(openApiUrl.toString(), header, paramsJson);
            CustomApiResult apiResult = IDIJSONUtils.cast(respStr, CustomApiResult.class);
            if (apiResult.isStatus()) {
                CustomizedRelationBillResult temResult = (CustomizedRelationBillResult) deSerializeCrossTenantData((String) apiResult.getData());
                if (relationBillResult == null) {
                    relationBillResult = temResult;
                } else {
                    relationBillResult.getBillLinkRelationList().addAll(temResult.getBillLinkRelationList());
                    relationBillResult.setConditionSrcEntrySize(relationBillResult.getConditionSrcEntrySize() + temResult.getConditionSrcEntrySize());
                }
            }
        }
        return relationBillResult;
    }


    /**
     * Finds cross-tenant bills of matchBillType linked to one bill: BOTP walks all upstream source
     * nodes and LINKDOWN all downstream child nodes. Each matching row's bill id is added, and
     * each match overwrites tenant and account, so they come from the last one. Without a match
     * the info is empty; any other relation returns null.
     */
    public static CrossTenantInfo loadBillLinkUpNodes(String entityType, Long billObjId, String matchBillType, Relation relation) {
        CrossTenantInfo crossTenantInfo = new CrossTenantInfo();
        RequestContext requestContext = RequestContext.get();
        if (Relation.BOTP == relation) {
            Map<Long, CtBFRowLinkUpNode> billLinkUpNodes = CtBillLkServiceHelper.loadBillLinkUpNodes(requestContext.getTenantCode(), requestContext.getAccountId(), entityType, new Long[]{billObjId}, false);
            if (billLinkUpNodes.get(billObjId) != null) {
                CtBFRowLinkUpNode ctBFRowLinkUpNode = billLinkUpNodes.get(billObjId);
                List<CtBFRowLinkUpNode> allSourceNodes = ctBFRowLinkUpNode.findAllSourceNodes();
                for (CtBFRowLinkUpNode node : allSourceNodes) {
                    CtBFRowId ctBFRowId = node.getRowId();
                    if (matchBillType.equals(ctBFRowId.getMainEntityKey())) {
                        crossTenantInfo.setTenantId(ctBFRowId.getTenantId());
                        crossTenantInfo.setAccountId(ctBFRowId.getAccountId());
                        crossTenantInfo.addMatchBillIds(ctBFRowId.getBillId());
                    }
                }
            }
            return crossTenantInfo;
        } else if (Relation.LINKDOWN == relation) {
            Map<Long, CtBFRowLinkDownNode> billLinkDownNodes = CtBillLkServiceHelper.loadBillLinkDownNodes(requestContext.getTenantCode(), requestContext.getAccountId(), entityType, new Long[]{billObjId}, false);
            if (billLinkDownNodes.get(billObjId) != null) {
                CtBFRowLinkDownNode ctBFRowLinkDownNode = billLinkDownNodes.get(billObjId);
                List<CtBFRowLinkDownNode> allChildNodes = ctBFRowLinkDownNode.findAllChildNodes();
                for (CtBFRowLinkDownNode node : allChildNodes) {
                    CtBFRowId ctBFRowId = node.getRowId();
                    if (matchBillType.equals(ctBFRowId.getMainEntityKey())) {
                        crossTenantInfo.setTenantId(ctBFRowId.getTenantId());
                        crossTenantInfo.setAccountId(ctBFRowId.getAccountId());
                        crossTenantInfo.addMatchBillIds(ctBFRowId.getBillId());
                    }
                }
            }
            return crossTenantInfo;
        }
        return null;
    }

    /**
     * Posts the query to the other tenant's getEntityDataApi with an access token and returns the
     * deserialized bills. A successful call with empty data throws a no-target-bill error. On 401
     * or 403 it retries once with forceGetToken true, and because the forced call throws instead
     * of retrying, the recursion is at most one level deep.
     */
    public static List<DynamicObject> loadCrossTenantLinkBills(BillDecisionQueryParamApi param, CrossTenantInfo crossTenantInfo, boolean forceGetToken) {

        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", new QFilter[]{
                new QFilter("tenantid", "=", crossTenantInfo.getTenantId()),
                new QFilter("accountid", "=", crossTenantInfo.getAccountId())
        });
        StringBuilder openApiUrl = new StringBuilder();
        openApiUrl.append(tenant.getString("serverip")).append(":").append(tenant.getString("serverport")).append(tenant.getString("web_app"));
        String tokenUrlPrefix = openApiUrl.toString();
        openApiUrl.append("/kapi/v2/idi/getEntityDataApi");
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-Type", "application/json");
        header.put("accesstoken", getAccessToken(tokenUrlPrefix, crossTenantInfo, tenant.getString("user"), forceGetToken));
        SchemaExecutorLogger.info("idi_getAccessToken urlPrefix : " + tokenUrlPrefix);
        String post = HttpUtils.post(openApiUrl.toString(), header, JSON.toJSONString(param));
        CustomApiResult customApiResult = JSON.parseObject(post, CustomApiResult.class);
        List<DynamicObject> linkBills = null;
        if (customApiResult.isStatus()) {
            SchemaExecutorLogger.info("customApiResult data :" + customApiResult.getData());
            if (customApiResult.getData() == null || StringUtils.isEmpty(customApiResult.getData().toString())) {
                throw new KDBizException(ResManager.loadKDString("未找到任何一张目标单。",
                        "ExecutorHelper_1", "data-idi-core"));
            }
            linkBills = (List<DynamicObject>) deSerializeCrossTenantData(customApiResult.getData().toString());
        } else if (forceGetToken || !("401".equals(customApiResult.getErrorCode()) || "403".equals(customApiResult.getErrorCode()))) {
            // Any failure other than 401 or 403, and any failure on the forced retry, is logged
            // and rethrown with the remote message.
            SchemaExecutorLogger.info(customApiResult.getMessage());
            throw new KDBizException(customApiResult.getMessage());
        } else {
            // 令牌失效时强制重新获取令牌后重试
            linkBills = loadCrossTenantLinkBills(param, crossTenantInfo, true);
        }
        return linkBills;
    }

    /**
     * Returns an open API access token, reusing the cached one until its stored expiry time. A
     * refresh runs when forced, when no token or an empty one is cached, or when the expiry has
     * passed. getAppToken.do exchanges the app id and the app secret read from system parameters
     * for an app token, then login.do logs in as userName with it and returns the access token. A
     * failed step throws a business exception with the remote message.
     */
    public static String getAccessToken(String urlPrefix, CrossTenantInfo crossTenantInfo, String userName, boolean forceGetToken) {

        LocalMemoryCache localMemoryCache = CacheManager.getLocalMemoryCache(6600);
        String key = "IDI_OPENAPI_ACCESS_TOKEN", timeKey = "IDI_OPENAPI_TIME_OUT";
        String result = null;
        Object timeout = localMemoryCache.get(timeKey);
        // A missing expiry entry does not force a refresh by itself; only forcing, an absent or
        // empty token, or a passed expiry does.
        if (forceGetToken || localMemoryCache.get(key) == null || ObjectUtils.isEmpty(localMemoryCache.get(key)) || (timeout != null && Long.parseLong(timeout.toString()) <= System.currentTimeMillis())) {
            String appSecret = SystemParamHelper.getAccessTokenAppSecret();
            Map<String, String> param = new HashMap<>(10);
            param.put("appId", "YOUR_APP_ID");
            param.put("appSecret", appSecret);
            param.put("tenantid", crossTenantInfo.getTenantId());
            param.put("accountId", crossTenantInfo.getAccountId());
            SchemaExecutorLogger.info("IDI_GET_ACCESSTOKEN PARAM: tenantid=" + crossTenantInfo.getTenantId()
                    + ", accountId=" + crossTenantInfo.getAccountId());
            SchemaExecutorLogger.info("IDI_GET_ACCESSTOKEN urlPrefix:" + urlPrefix);
            Map<String, String> header = new HashMap<>(4);
            header.put("Content-Type", "application/json");
            String post = HttpUtils.post(urlPrefix + "/api/getAppToken.do", header, JSON.toJSONString(param));
            JSONObject jsonObject = JSON.parseObject(post);
            if (jsonObject.getBooleanValue("status")) {
                Map<String, String> loginParam = new HashMap<>(10);
                loginParam.put("user", userName);
                loginParam.put("usertype", "UserName");
                loginParam.put("apptoken", jsonObject.getJSONObject("data").getString("app_token"));
                loginParam.put("tenantid", crossTenantInfo.getTenantId());
                loginParam.put("accountId", crossTenantInfo.getAccountId());
                loginParam.put("language", "zh_CN");
                String postResult = HttpUtils.post(urlPrefix + "/api/login.do", header, JSON.toJSONString(loginParam));
                JSONObject postResultJson = JSON.parseObject(postResult);
                if (postResultJson.getBooleanValue("status")) {
                    result = postResultJson.getJSONObject("data").getString("access_token");
                    localMemoryCache.put(key, result);
                    // Expiry is stored as an absolute time 6600 seconds ahead: now plus 6,600,000
                    // ms, which is 110 minutes.
                    long timeOut = System.currentTimeMillis() + (6600L * 1000);
                    localMemoryCache.put(timeKey, timeOut);
                } else {
                    SchemaExecutorLogger.info("IDI_GET_ACCESSTOKEN ERROR:" + postResultJson.getString("errorCode") + " : " + postResultJson.getString("message"));
                    throw new KDBizException(postResultJson.getString("message"));
                }
            } else {
                SchemaExecutorLogger.info("IDI_GET_ACCESSTOKEN ERROR:" + jsonObject.getString("errorCode") + " : " + jsonObject.getString("message"));
                throw new KDBizException(jsonObject.getString("message"));
            }
        } else {
            result = localMemoryCache.get(key).toString();
        }
        return result;
    }

    /**
     * Reads one page of entity data. Null filters are dropped, and a null entity number, selector
     * string or order becomes an empty string. A limit of -1 loads every match in one call;
     * otherwise the page's ids are queried first with start and limit and then loaded with the
     * selectors and order. An empty result returns null rather than an empty collection.
     */
    public static DynamicObjectCollection queryEntityDataByPage(EntityDataQueryParamApi entityDataQueryParamApi) {
        int limit = entityDataQueryParamApi.getLimit();
        List<QFilter> filterList = entityDataQueryParamApi.achieveFilter();
        if (filterList == null) {
            SchemaExecutorLogger.error("filterList is nulll. filterList:" + IDIJSONUtils.toJsonString(filterList));
            filterList = new ArrayList<>(10);
        } else {
            SchemaExecutorLogger.error("filterList has nulll element, filterList:" + IDIJSONUtils.toJsonString(filterList));
            // Null filter entries are removed before the list is turned into the query's array.
            filterList = filterList.stream().filter(f -> f != null).collect(Collectors.toList());
        }
        String entityNumber = entityDataQueryParamApi.getEntityNumber();
        entityNumber = entityNumber == null ? "" : entityNumber;
        String selectFields = entityDataQueryParamApi.getSelectors();
        selectFields = selectFields == null ? "" : selectFields;
        String orderByExpress = entityDataQueryParamApi.getOrderByExpress();
        orderByExpress = orderByExpress == null ? "" : orderByExpress;
        if (limit == -1) {
            DynamicObject[] datas = BusinessDataServiceHelper.load(entityNumber, selectFields, filterList.toArray(new QFilter[0]), orderByExpress);
            if (datas != null && datas.length > 0) {
                // The collection takes its type from the first loaded object.
                return new DynamicObjectCollection(datas[0].getDynamicObjectType(), null, Arrays.asList(datas));
            }
            return null;
        }

        // 分页查询id后再按id加载完整数据
        ORM orm = ORM.create();
        // try-with-resources closes the DataSet once the ids have been read.
        try (DataSet dataSet = orm.queryDataSet("queryEntityDataByPage",
                entityNumber, "id",
                filterList.toArray(new QFilter[0]),
                orderByExpress,
                entityDataQueryParamApi.getStart(),
                entityDataQueryParamApi.getLimit())) {
            List<Object> idList = new ArrayList<>(10);
            if (dataSet != null) {
                for (Row row : dataSet) {
                    idList.add(row.get("id"));
                }
            }
            // Example: start 20 and limit 10 query at most ten ids, which are then loaded in full
            // through an in filter and sorted by the same order expression.
            DynamicObject[] datas = BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[]{new QFilter("id", "in", idList)},orderByExpress);
            if (datas != null && datas.length > 0) {
                return new DynamicObjectCollection(datas[0].getDynamicObjectType(), null, Arrays.asList(datas));
            }
            return null;
        }
    }

    /**
     * Cross-tenant counterpart of queryEntityDataByPage: the tenant row supplies the address,
     * tenant id, account id and login user, and the parameters go to queryEntityDataByPageApi. The
     * answer is deserialized as a DynamicObjectCollection. Empty data throws a not-found error,
     * and 401 or 403 triggers one retry with a fresh token.
     */
    public static DynamicObjectCollection loadCrossTenantEntityData(DynamicObject tenant, EntityDataQueryParamApi param, boolean forceGetToken) {
        StringBuilder openApiUrl = new StringBuilder();
        openApiUrl.append(tenant.getString("serverip")).append(":").append(tenant.getString("serverport")).append(tenant.getString("web_app"));
        String tokenUrlPrefix = openApiUrl.toString();
        openApiUrl.append("/kapi/v2/idi/queryEntityDataByPageApi");
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-Type", "application/json");
        CrossTenantInfo crossTenantInfo = new CrossTenantInfo();
        crossTenantInfo.setTenantId(tenant.getString("tenantid"));
        crossTenantInfo.setAccountId(tenant.getString("accountid"));
        header.put("accesstoken", getAccessToken(tokenUrlPrefix, crossTenantInfo, tenant.getString("user"), forceGetToken));
        SchemaExecutorLogger.info("idi_getAccessToken urlPrefix : " + tokenUrlPrefix);
        String post = HttpUtils.post(openApiUrl.toString(), header, JSON.toJSONString(param));
        CustomApiResult customApiResult = JSON.parseObject(post, CustomApiResult.class);
        DynamicObjectCollection result = null;
        if (customApiResult.isStatus()) {
            SchemaExecutorLogger.info("customApiResult \"queryEntityDataByPageApi\" data :" + customApiResult.getData());
            if (customApiResult.getData() == null || StringUtils.isEmpty(customApiResult.getData().toString())) {
                throw new KDBizException(ResManager.loadKDString("未找到任何数据。",
                        "ExecutorHelper_2", "data-idi-core"));
            }
            result = (DynamicObjectCollection) deSerializeCrossTenantData(customApiResult.getData().toString());
        } else if (forceGetToken || !("401".equals(customApiResult.getErrorCode()) || "403".equals(customApiResult.getErrorCode()))) {
            SchemaExecutorLogger.error(customApiResult.getMessage());
            throw new KDBizException(customApiResult.getMessage());
        } else {
            result = loadCrossTenantEntityData(tenant, param, true);
        }
        return result;
    }

    /**
     * Fetches another tenant's main entity type for entityNumber from getEntityMainTypeApi, with
     * the same empty-data error and single token retry as the other cross-tenant loaders.
     */
    public static MainEntityType loadCrossTenantEntityType(DynamicObject tenant,
                                                           String entityNumber,
                                                           boolean forceGetToken) {
        StringBuilder openApiUrl = new StringBuilder();
        openApiUrl.append(tenant.getString("serverip"))
                .append(":")
                .append(tenant.getString("serverport"))
                .append(tenant.getString("web_app"));
        String tokenUrlPrefix = openApiUrl.toString();
        openApiUrl.append("/kapi/v2/idi/getEntityMainTypeApi");
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-Type", "application/json");
        CrossTenantInfo crossTenantInfo = new CrossTenantInfo();
        crossTenantInfo.setTenantId(tenant.getString("tenantid"));
        crossTenantInfo.setAccountId(tenant.getString("accountid"));
        header.put("accesstoken", getAccessToken(tokenUrlPrefix, crossTenantInfo, tenant.getString("user"), forceGetToken));
        SchemaExecutorLogger.info("idi_getAccessToken urlPrefix : " + tokenUrlPrefix);
        Map<String, Object> param = new HashMap<>(2);
        param.put("entityNumber", entityNumber);
        String post = HttpUtils.post(openApiUrl.toString(), header, JSON.toJSONString(param));
        CustomApiResult customApiResult = JSON.parseObject(post, CustomApiResult.class);
        MainEntityType result = null;
        if (customApiResult.isStatus()) {
            SchemaExecutorLogger.info("customApiResult \"getEntityMainTypeApi\" data :" + customApiResult.getData());
            if (customApiResult.getData() == null || StringUtils.isEmpty(customApiResult.getData().toString())) {
                throw new KDBizException(ResManager.loadKDString("未找到任何数据。", "ExecutorHelper_2", "data-idi-core"));
            }
            result = (MainEntityType) deSerializeCrossTenantData(customApiResult.getData().toString());
        } else if (forceGetToken || !("401".equals(customApiResult.getErrorCode()) || "403".equals(customApiResult.getErrorCode()))) {
            SchemaExecutorLogger.error(customApiResult.getMessage());
            throw new KDBizException(customApiResult.getMessage());
        } else {
            result = loadCrossTenantEntityType(tenant, entityNumber, true);
        }
        return result;
    }

    /**
     * Decodes Base64 text and reads one Java serialized object. The filter is set before
     * readObject, so it applies to every class in the stream. Classes in kd and its subpackages,
     * and directly in java.lang, java.util, java.math, java.sql and java.time, are allowed, and
     * the final !* rejects all others. A rejected class or unreadable stream surfaces as a
     * KDBizException carrying the stream's message.
     */
    private static Object deSerializeCrossTenantData(String base64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            in.setObjectInputFilter(CROSS_TENANT_DATA_FILTER);
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }

}

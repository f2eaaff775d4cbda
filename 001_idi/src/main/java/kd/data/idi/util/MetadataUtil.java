/*
 * Resolves dotted script paths against entity metadata and reads field values from a bill object.
 * getEntryMapByScriptStr splits a path into a four-key map: entry, sub-entry, field and
 * multi-select basedata key. getDisplayNameByScriptStr turns that map into a dotted chain of
 * display names, while getFieldValueList and getFieldValueMap use it to walk the bill's entry or
 * sub-entry rows. Rows can be narrowed by the start-condition row indexes and by an
 * EntryRowRelationDTO. Every row value goes through addFieldValueByType, which turns DynamicObject
 * values into primary keys. All methods are static and keep no shared state, so they can be called
 * in any order.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;

public class MetadataUtil {

    /**
     * The private constructor stops instantiation; the class only holds static helpers.
     */
    private MetadataUtil() {
    }

    /**
     * Picks the entity type by the text before the first dot, after "targetisself_" and "_billObj"
     * are removed. It uses srcEntityType when that text equals its name and targetEntityType
     * otherwise. It then maps each key from getEntryMapByScriptStr to its display name.
     */
    public static String getDisplayNameByScriptStr(String scriptStr, MainEntityType srcEntityType,
        MainEntityType targetEntityType) {
        if (scriptStr == null) {
            return null;
        }
        // replace removes every occurrence of the marker, not only the prefix.
        if (scriptStr.startsWith("targetisself_")) {
            scriptStr = scriptStr.replace("targetisself_", "");
        }
        // 第一个.的位置
        int markIndex = scriptStr.indexOf('.');
        String entityStr = scriptStr.substring(0, markIndex).replace("_billObj", "");
        MainEntityType mainEntityType = entityStr.equals(srcEntityType.getName()) ? srcEntityType : targetEntityType;
        Map<String, String> entryMap = getEntryMapByScriptStr(mainEntityType, scriptStr);
        String entryStr = entryMap.get("entryKey");
        String subEntryStr = entryMap.get("subEntryKey");
        String fieldStr = entryMap.get("fieldKey");
        String mulBaseDataStr = entryMap.get("mulBaseDataKey");
        String displayEntryName = null;
        String displaySubEntryName = null;
        String displayMulBaseDataName = null;
        String displayFieldEntryName = null;
        // 单据体
        if (StringUtils.isNotEmpty(entityStr)) {
            DynamicProperty enTryProperty = mainEntityType.getProperty(entryStr);
            if (enTryProperty != null) {
                displayEntryName = enTryProperty.getDisplayName().toString();
            }
        }
        // 子单据体
        if (StringUtils.isNotEmpty(subEntryStr)) {
            // Sub-entries are not direct properties of the main type, so they are looked up among
            // all entities.
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            EntityType subEntryEntityType = allEntities.get(subEntryStr);
            if (subEntryEntityType != null) {
                displaySubEntryName = subEntryEntityType.getDisplayName().toString();
            }
        }
        // 多选基础资料
        if (StringUtils.isNotEmpty(mulBaseDataStr)) {
            DynamicProperty mulBaseDataProperty = mainEntityType.getProperty(mulBaseDataStr);
            if (mulBaseDataProperty != null) {
                displayMulBaseDataName = mulBaseDataProperty.getDisplayName().toString();
            }
        }
        // 字段
        if (StringUtils.isNotEmpty(fieldStr)) {
            // getAllFields is used here rather than getProperty, so fields inside entries and
            // sub-entries are found as well.
            Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
            IDataEntityProperty fieldProperty = allFields.get(fieldStr);
            if (fieldProperty != null) {
                displayFieldEntryName = fieldProperty.getDisplayName().toString();
            } else if ("seq".equals(fieldStr)) {
                displayFieldEntryName =
                    ResManager.loadKDString("分录序号", "MetadataUtil_0", "data-idi-core", new Object[0]);
            }
        }
        // Levels that resolved to null or empty drop out of the filter. For example, entry
        // "Detail" and field "Qty" with no sub-entry or basedata give "Detail.Qty".
        List<String> displayNameList = Arrays.asList(displayEntryName, displaySubEntryName, displayMulBaseDataName,
            displayFieldEntryName);
        return displayNameList.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining("."));
    }

    /**
     * Scans the dot-separated segments from left to right. A segment naming an entity sets the
     * entry or sub-entry key; a segment naming a field derives fieldKey from the rest of the path.
     * It returns null for null input; otherwise the map always holds the four keys, and any of
     * their values may be null.
     */
    public static Map<String, String> getEntryMapByScriptStr(MainEntityType mainEntityType, String scriptStr) {
        if (null == scriptStr || mainEntityType == null) {
            return null;
        }
        Map<String, String> entryMap = new HashMap<>(5);
        String entryKey = null;
        String subEntryKey = null;
        String fieldKey = null;
        String mulBaseDataKey = null;
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();

        String[] split = scriptStr.split("\\.");
        String baseDataIdFixFlag = "fbasedataid";
        // The entity check runs before the field check for each segment. That way an entry segment
        // is recorded before a later field segment computes its suffix relative to that entry.
        for (String str : split) {
            EntityType entityType = allEntities.get(str);
            if (entityType != null) {
                if (entityType instanceof SubEntryType) {
                    // 子分录
                    subEntryKey = str;
                } else if (entityType instanceof EntryType) {
                    // 分录
                    entryKey = str;
                }
            }
            // 分录序号
            if ("seq".equals(str)) {
                // A later field segment can still overwrite this value, because the loop goes on.
                fieldKey = str;
            }

            IDataEntityProperty prop = allFields.get(str);
            if (prop != null) {
                // 多选基础资料字段
                if (prop instanceof MulBasedataProp) {
                    // For "bill.entry.tags.fbasedataid.name" this gives fieldKey "name"; a path
                    // ending in fbasedataid gives "id". The loop does not break here, so later
                    // segments are still examined.
                    mulBaseDataKey = str;
                    fieldKey = scriptStr.endsWith(baseDataIdFixFlag) ? "id"
                        : scriptStr.substring(scriptStr.indexOf(baseDataIdFixFlag) + baseDataIdFixFlag.length() + 1);
                } else {
                    // For "bill.entry.sub.qty" the fieldKey becomes "qty". The loop stops because
                    // a sub-entry is the deepest level handled.
                    if (subEntryKey != null) {
                        // 子分录
                        fieldKey = scriptStr.substring(scriptStr.indexOf(subEntryKey) + subEntryKey.length() + 1);
                        break;
                    } else if (entryKey != null) {
                        // 分录
                        fieldKey = scriptStr.substring(scriptStr.indexOf(entryKey) + entryKey.length() + 1);
                    } else if (str != null && prop.getParent() instanceof BillEntityType) {
                        // 主单根节点下字段
                        fieldKey = scriptStr.substring(scriptStr.indexOf(str));
                        break;
                    }
                }
            }
        }
        entryMap.put("entryKey", entryKey);
        entryMap.put("subEntryKey", subEntryKey);
        entryMap.put("fieldKey", fieldKey);
        entryMap.put("mulBaseDataKey", mulBaseDataKey);
        return entryMap;
    }

    /**
     * 获取单据体、主单、子单据体或主单上的字段值集合
     *
     * @param billDy 单据对象
     * @param entryMap 单据体、子单据体、字段标识
     * @param startConditionEntry 范围限定条件所在单据体标识
     * @param matchStartConditionEntryIndexList 范围限定条件命中的单据体行号集合
     * @param rowRelationDto 分录行对应关系dto
     * @return 字段取范围的所有值集合，实体为单据体集合或子单据体，分录行无则添加null，
     * 若在子单据体，但子单据体存在于多个单据体，子单据体集合按顺序添加进来，或者主单根节点下字段
     */
    public static List<Object> getFieldValueList(DynamicObject billDy, Map<String, String> entryMap,
        String startConditionEntry, Collection<Integer> matchStartConditionEntryIndexList,
        EntryRowRelationDTO rowRelationDto) {
        // Returns an empty list, not null, when either input is null.
        List<Object> valueList = new ArrayList<>(8);
        if (billDy == null || entryMap == null) {
            return valueList;
        }
        // 分录、子分录、字段集合
        String entryKey = entryMap.get("entryKey");
        String subEntryKey = entryMap.get("subEntryKey");
        String fieldKey = entryMap.get("fieldKey");
        String mulBaseDataKey = entryMap.get("mulBaseDataKey");

        // 主单根节点下字段
        if (entryKey == null) {
            // A null entryKey means the field sits on the bill header, so one value (or one per
            // basedata item) is read from billDy itself.
            addFieldValueByType(mulBaseDataKey, fieldKey, billDy, valueList);
            return valueList;
        }

        DynamicObjectCollection entryCol = billDy.getDynamicObjectCollection(entryKey);
        // Filtering only applies when the entry being read is the entry the start condition was
        // evaluated on. For example, an index list [0, 2] over a 4-row entry keeps rows 0 and 2.
        boolean needFilterData = matchStartConditionEntryIndexList != null && entryKey.equals(startConditionEntry);
        // With no relation DTO, every passing entry row is read. Sub-entry values are flattened in
        // entry-row order, then sub-row order.
        if (rowRelationDto == null) {
            // 有无子单据体
            for (int i = 0; i < entryCol.size(); i++) {
                // 若有范围限定条件，且符合起点被选单据体行集合，则只取满足条件的起点单据体值的范围
                if (!needFilterData || matchStartConditionEntryIndexList.contains(i)) {
                    DynamicObject entryObj = (DynamicObject)entryCol.get(i);
                    if (subEntryKey == null) {
                        // 添加分录表字段（非子分录取范围时）
                        addFieldValueByType(mulBaseDataKey, fieldKey, entryObj, valueList);
                    } else {
                        // 子分录取范围时
                        DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection(subEntryKey);
                        for (DynamicObject subEntryObj : subEntryCol) {
                            addFieldValueByType(mulBaseDataKey, fieldKey, subEntryObj, valueList);
                        }
                    }
                }
            }
            return valueList;
        }
        // 按分录行对应关系取值
        LinkedHashMap<Integer, Set<Integer>> entryIdMap = rowRelationDto.getEntryIdMap();
        String entryFlag = rowRelationDto.getEntryFlag();
        String targetEntryFlag = rowRelationDto.getTargetEntryFlag();

        if (subEntryKey == null) {
            // 非子分录取范围
            for (int i = 0; i < entryCol.size(); i++) {
                // A row passes when the start-condition filter accepts it and it is either not on
                // the entryFlag side or is a key of entryIdMap.
                if ((!needFilterData || matchStartConditionEntryIndexList.contains(i)) && (!entryKey.equals(entryFlag)
                    || entryIdMap.containsKey(i))) {
                    if (entryKey.equals(targetEntryFlag)) {
                        // 单据体为目标单据体时，需要是对应关系中的行索引
                        boolean matchRowIndex = false;
                        // On the target side a row must appear in some value set. With {0: {1,
                        // 3}}, only rows 1 and 3 are read.
                        for (Set<Integer> indexSet : entryIdMap.values()) {
                            if (indexSet.contains(i)) {
                                matchRowIndex = true;
                                break;
                            }
                        }
                        if (!matchRowIndex) {
                            continue;
                        }
                    }
                    // 添加分录表字段（非子分录取范围时）
                    addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject)entryCol.get(i), valueList);
                }
            }
            return valueList;
        }
        // In the multi-level case each key selects its own sub-entry collection, and the value set
        // lists the sub-row indexes to read from it.
        if (rowRelationDto.isTrueSubEntry()) {
            // 涉及多级子分录
            Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = rowRelationDto
                .getTrueSubEntryCollectionMap();
            for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                Integer key = entry.getKey();
                Set<Integer> valueSet = entry.getValue();
                DynamicObjectCollection subEntryCol = trueSubEntryCollectionMap.get(key);
                valueSet.forEach(subEntryIndex -> addFieldValueByType(mulBaseDataKey, fieldKey,
                    (DynamicObject)subEntryCol.get(subEntryIndex), valueList));
            }
        } else {
            // Otherwise sub-entry rows come from flat collections keyed by entity name. The
            // start-condition filter is not applied in these sub-entry branches.
            Map<String, DynamicObjectCollection> entryCollectionMap = rowRelationDto.getEntryCollectionMap();
            DynamicObjectCollection subEntryCol = entryCollectionMap.get(subEntryKey);
            if (subEntryKey.equals(entryFlag) && CollectionUtils.isNotEmpty(subEntryCol)) {
                // Keys are read in the LinkedHashMap's insertion order, so the output follows the
                // relation order rather than the row order.
                entryIdMap.keySet().forEach(subEntryIndex -> addFieldValueByType(mulBaseDataKey, fieldKey,
                    (DynamicObject)subEntryCol.get(subEntryIndex), valueList));
            } else if (subEntryKey.equals(targetEntryFlag) && CollectionUtils.isNotEmpty(subEntryCol)) {
                // 子单据体为目标单据体时，需要是对应关系中的行索引
                for (Set<Integer> subEntryIndexSet : entryIdMap.values()) {
                    // An index that appears in several value sets is read once per set, so its
                    // value can repeat in the list.
                    subEntryIndexSet.forEach(subEntryIndex -> addFieldValueByType(mulBaseDataKey, fieldKey,
                        (DynamicObject)subEntryCol.get(subEntryIndex), valueList));
                }
            } else {
                // When the sub-entry is on neither side of the relation, all sub-rows under each
                // related parent entry row are taken.
                DynamicObjectCollection entryDynCol = entryCollectionMap.get(entryKey);
                // 按照对应关系取子分录范围
                for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                    DynamicObject entryDynObj = (DynamicObject)entryDynCol.get(entry.getKey());
                    if (entryDynObj == null) {
                        continue;
                    }
                    DynamicObjectCollection subEntryDynCol = entryDynObj.getDynamicObjectCollection(subEntryKey);
                    if (CollectionUtils.isEmpty(subEntryDynCol)) {
                        continue;
                    }
                    subEntryDynCol.forEach(obj -> addFieldValueByType(mulBaseDataKey, fieldKey, obj, valueList));
                }
            }

        }
        return valueList;
    }

    /**
     * 添加字段值（多选基础资料时逐项取值）
     *
     * @param mulBaseDataKey 多选基础资料字段
     * @param fieldKey 取值字段
     * @param dynObj 目标动态对象
     * @param valueList 字段值集合
     */
    public static void addFieldValueByType(String mulBaseDataKey, String fieldKey, DynamicObject dynObj,
        List<Object> valueList) {
        // Both branches add one list item per value, nulls included, so callers can line values up
        // with rows.
        if (mulBaseDataKey != null) {
            MulBasedataDynamicObjectCollection col =
                (MulBasedataDynamicObjectCollection)dynObj.get(mulBaseDataKey);
            for (DynamicObject mulBaseDataObj : col) {
                // 多选基础资料项的值固定是fbasedataid（基础资料类型）
                Object obj = ((DynamicObject)mulBaseDataObj.get("fbasedataid")).get(fieldKey);
                // Referenced objects become their primary key values, so the list holds plain
                // comparable values rather than objects.
                valueList.add(obj instanceof DynamicObject ? ((DynamicObject)obj).getPkValue() : obj);
            }
        } else {
            Object obj = dynObj.get(fieldKey);
            valueList.add(obj instanceof DynamicObject ? ((DynamicObject)obj).getPkValue() : obj);
        }
    }

    /**
     *
     * 获取子单据体字段取范围的值集合，按分录行分组
     *
     * @param billDy 目标单据
     * @param entryMap 单据体、子单据体、字段标识
     * @param startConditionEntry 范围限定条件所在单据体标识
     * @param matchStartConditionEntryIndexList 范围限定条件命中的单据体行号集合
     * @param rowRelationDto 分录行对应关系dto
     * @return 按分录行索引分组的子单据体字段值集合
     */
    public static Map<Integer, List<Object>> getFieldValueMap(DynamicObject billDy, Map<String, String> entryMap,
        String startConditionEntry, Collection<Integer> matchStartConditionEntryIndexList,
        EntryRowRelationDTO rowRelationDto) {

        // Groups sub-entry values by parent entry row index. It returns an empty map on null input
        // or when the path has no sub-entry.
        Map<Integer, List<Object>> valueMap = new HashMap<>(10);
        if (billDy == null || entryMap == null) {
            return valueMap;
        }
        // 分录、子分录集合
        String entryKey = entryMap.get("entryKey");
        String subEntryKey = entryMap.get("subEntryKey");
        String fieldKey = entryMap.get("fieldKey");
        String mulBaseDataKey = entryMap.get("mulBaseDataKey");
        // 无子单据体时不返回值
        if (StringUtils.isEmpty(subEntryKey)) {
            return valueMap;
        }
        DynamicObjectCollection entryCol = billDy.getDynamicObjectCollection(entryKey);
        boolean needFilterData = matchStartConditionEntryIndexList != null && entryKey.equals(startConditionEntry);
        if (rowRelationDto == null) {
            // 分录集合循环
            for (int i = 0; i < entryCol.size(); i++) {
                // 若有范围限定条件，且符合起点被选单据体行集合，则只取满足条件的起点单据体值的范围
                if (!needFilterData || matchStartConditionEntryIndexList.contains(i)) {
                    DynamicObject entryObj = (DynamicObject)entryCol.get(i);
                    DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection(subEntryKey);
                    List<Object> valueList = new ArrayList<>(subEntryCol.size());
                    for (DynamicObject subEntryObj : subEntryCol) {
                        addFieldValueByType(mulBaseDataKey, fieldKey, subEntryObj, valueList);
                    }
                    // Every passing entry row gets a key here, even when its sub-entry is empty,
                    // in which case the list is empty.
                    valueMap.put(i, valueList);
                }
            }
            return valueMap;
        }
        LinkedHashMap<Integer, Set<Integer>> entryIdMap = rowRelationDto.getEntryIdMap();
        String entryFlag = rowRelationDto.getEntryFlag();
        String targetEntryFlag = rowRelationDto.getTargetEntryFlag();
        // 涉及多级子分录
        if (rowRelationDto.isTrueSubEntry() && targetEntryFlag.equals(subEntryKey)) {
            Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap = rowRelationDto
                .getTrueSubEntryCollectionMap();
            for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                Integer key = entry.getKey();
                Set<Integer> valueSet = entry.getValue();
                DynamicObjectCollection subEntryCol = trueSubEntryCollectionMap.get(key);
                List<Object> valueList = new ArrayList<>(10);
                valueSet.forEach(subEntryIndex -> addFieldValueByType(mulBaseDataKey, fieldKey,
                    (DynamicObject)subEntryCol.get(subEntryIndex), valueList));
                valueMap.put(key, valueList);
            }
        } else {
            Map<String, DynamicObjectCollection> entryCollectionMap = rowRelationDto.getEntryCollectionMap();
            // 获取子分录集合
            DynamicObjectCollection subEntryCol = entryCollectionMap.get(subEntryKey);
            // 获取子分录在取范围时父分录索引
            Map<String, Map<Integer, Integer>> parentEntryIndexMap = rowRelationDto.getParentEntryIndexMap();
            // This inner map turns a flat sub-row index into its parent entry row index and is
            // used to group values. For example, sub-rows 0 and 1 under parent 0 and sub-row 2
            // under parent 1 give {0: [v0, v1], 1: [v2]}.
            Map<Integer, Integer> subParentIndexMap = parentEntryIndexMap.get(entryKey);

            if (subEntryKey.equals(entryFlag) && CollectionUtils.isNotEmpty(subEntryCol)) {
                entryIdMap.keySet().forEach(subEntryIndex -> {
                    Integer parentEntryIndex = subParentIndexMap.get(subEntryIndex);
                    // If a sub-row has no parent mapping, its value is grouped under a null key,
                    // which HashMap allows.
                    List<Object> valueList = valueMap.computeIfAbsent(parentEntryIndex, k -> new ArrayList<>(10));
                    addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject)subEntryCol.get(subEntryIndex),
                        valueList);
                });
            } else if (subEntryKey.equals(targetEntryFlag) && CollectionUtils.isNotEmpty(subEntryCol)) {
                // 子单据体为目标单据体时，取对应关系中的行索引
                for (Set<Integer> subEntryIndexSet : entryIdMap.values()) {
                    subEntryIndexSet.forEach(subEntryIndex -> {
                        Integer parentEntryIndex = subParentIndexMap.get(subEntryIndex);
                        List<Object> valueList = valueMap.computeIfAbsent(parentEntryIndex, k -> new ArrayList<>(10));
                        addFieldValueByType(mulBaseDataKey, fieldKey, (DynamicObject)subEntryCol.get(subEntryIndex),
                            valueList);
                    });
                }
            } else {
                // 按分录行取其子分录值
                DynamicObjectCollection entryDynCol = entryCollectionMap.get(entryKey);
                // Unlike the path without a DTO, rows that are null or have no sub-rows get no map
                // entry here.
                if (entryKey.equals(entryFlag)) {
                    for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                        Integer entryIndex = entry.getKey();
                        DynamicObject entryDynObj = (DynamicObject)entryDynCol.get(entryIndex);
                        if (entryDynObj == null) {
                            continue;
                        }
                        DynamicObjectCollection subEntryDynCol = entryDynObj.getDynamicObjectCollection(subEntryKey);
                        if (CollectionUtils.isEmpty(subEntryDynCol)) {
                            continue;
                        }
                        List<Object> valueList = valueMap.computeIfAbsent(entryIndex, k -> new ArrayList<>(10));
                        subEntryDynCol.forEach(obj -> addFieldValueByType(mulBaseDataKey, fieldKey, obj, valueList));
                    }
                } else if (entryKey.equals(targetEntryFlag)) {
                    // 目标分录行索引为对应关系中的值，先汇总再逐行取值
                    Set<Integer> entryIndexSet = new HashSet<>(10);
                    for (Map.Entry<Integer, Set<Integer>> entry : entryIdMap.entrySet()) {
                        entryIndexSet.addAll(entry.getValue());
                    }
                    // When entryKey matches neither flag, no branch runs and the returned map
                    // stays empty.
                    if (!entryIndexSet.isEmpty()) {
                        for (Integer entryIndex : entryIndexSet) {
                            DynamicObject entryDynObj = (DynamicObject)entryDynCol.get(entryIndex);
                            if (entryDynObj == null) {
                                continue;
                            }
                            DynamicObjectCollection subEntryDynCol = entryDynObj.getDynamicObjectCollection(subEntryKey);
                            if (CollectionUtils.isEmpty(subEntryDynCol)) {
                                continue;
                            }
                            List<Object> valueList = valueMap.computeIfAbsent(entryIndex, k -> new ArrayList<>(10));
                            subEntryDynCol.forEach(obj -> addFieldValueByType(mulBaseDataKey, fieldKey, obj, valueList));
                        }
                    }
                }
            }
        }
        return valueMap;
    }

}

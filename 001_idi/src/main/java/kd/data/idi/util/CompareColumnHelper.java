/*
 * Builds and adjusts filter-column definitions so that a filter can compare one field with
 * another. Base-data fields get an extra ID column, made only once per base-data path. Text
 * properties of base data get the field-equality compare types added. Every column is tagged with
 * its entity number, and every entry or sub-entry contributes a seq column.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.TextProp;
import kd.data.idi.engine.ExecutorHelper;

/**
 * 过滤条件列的字段比较（字段等于、字段不等于）支持
 */
public class CompareColumnHelper {

    private CompareColumnHelper() {
    }

    /**
     * @return 字段比较类（字段等于、字段不等于）的比较符
     */
    public static List<CompareType> getFieldEqualCompareType() {
        // Delegates to ExecutorHelper.getMulBaseDataCompareType for the compare type list.
        return ExecutorHelper.getMulBaseDataCompareType();
    }

    /**
     * 为基础资料字段生成一个按ID做字段比较的过滤字段，同一基础资料只生成一次
     * @param idSet 已生成的基础资料字段路径
     * @return 过滤字段，已生成过时为空
     */
    public static FilterField genIdField(FilterField filterField, Set<String> idSet, MainEntityType entityType,
            List<CompareType> compareTypes) {
        String fullName = filterField.getFullFieldName();
        int dot = fullName.lastIndexOf('.');
        // Drops the last path segment to get the base-data path, so customer.name becomes
        // customer; a name without a dot is used whole.
        String basedataPath = dot > 0 ? fullName.substring(0, dot) : fullName;
        // idSet is shared across calls, so a later field of the same base data, such as
        // customer.number, returns null.
        if (!idSet.add(basedataPath)) {
            return null;
        }
        // The ID column is built on the field's latest parent property.
        IDataEntityProperty basedataProp = (IDataEntityProperty) filterField.getLatestParent();
        FilterField idField = new FilterField(entityType, basedataProp, null, null, null);
        String caption = filterField.getCaption() == null ? basedataPath : filterField.getCaption().toString();
        int captionDot = caption.lastIndexOf('.');
        // The caption loses its last segment and gains .ID, so Customer.Name becomes Customer.ID.
        idField.setCaption(new LocaleString((captionDot > 0 ? caption.substring(0, captionDot) : caption) + ".ID"));
        idField.setFieldName(basedataPath + ".id");
        idField.setFullFieldName(basedataPath + ".id");
        idField.setCompareGroupID("9");
        // Copied into a new list so that later edits to this field's compare types do not reach
        // the caller's list.
        idField.setCompareTypes(new ArrayList<>(compareTypes));
        idField.setFieldType(-5);
        return idField;
    }

    /**
     * @return 基础资料字段按ID做字段比较的过滤列，已生成过时为空
     */
    public static Map<String, Object> genIdColumnMap(FilterField filterField, Set<String> idSet, MainEntityType entityType,
            List<CompareType> compareTypes) {
        FilterField idField = genIdField(filterField, idSet, entityType, compareTypes);
        return idField == null ? null : idField.createFilterColumn();
    }

    /**
     * 基础资料的文本属性（编码、名称）列补充字段比较类比较符
     */
    @SuppressWarnings("unchecked")
    public static void baseDataTextFieldCompare(FilterField filterField, Map<String, Object> column) {
        if (!(filterField.getFieldProp() instanceof TextProp)) {
            return;
        }
        // Appends to a new list, so the list first held in the column is left unmodified; compare
        // types already present are not added twice.
        List<Object> columnCompareTypes = new ArrayList<>((List<Object>) column.get("compareTypes"));
        for (CompareType compareType : getFieldEqualCompareType()) {
            if (!columnCompareTypes.contains(compareType)) {
                columnCompareTypes.add(compareType);
            }
        }
        column.put("compareTypes", columnCompareTypes);
    }

    /**
     * 过滤列标记所属单据，字段比较时据此找到字段
     */
    public static void processPropertyName(String entityNumber, List<Map<String, Object>> cols) {
        for (Map<String, Object> col : cols) {
            col.put("entityNumber", entityNumber);
        }
    }

    /**
     * @return 各分录（含子分录）行号的过滤列
     */
    public static List<Map<String, Object>> createEntrySeq(MainEntityType entityType) {
        List<Map<String, Object>> cols = new ArrayList<>(4);
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (!(entity instanceof EntryType)) {
                continue;
            }
            // A sub-entry is addressed through its parent entry, giving a path such as
            // entry.subentry.seq.
            String entryPath = entity instanceof SubEntryType
                    ? entity.getParent().getName() + "." + entity.getName() : entity.getName();
            FilterField seqField = FilterField.create(entityType, entryPath + ".seq");
            // An entry for which FilterField.create returns null adds no column.
            if (seqField != null) {
                cols.add(seqField.createFilterColumn());
            }
        }
        return cols;
    }
}

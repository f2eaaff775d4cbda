/*
 * Turns a bill entity's filter fields, as listed by EntityTypeUtil, into filter column maps
 * through FilterField.createFilterColumn. getFilterColumns keeps only single-value fields and lets
 * the caller choose the main-entity-only flag. getAllFilterColumns keeps every field with that
 * flag false. getAllFilterColumnsAndMulBase asks for the listing with multi-select base data
 * fields included and product compatibility mode off.
 */
package kd.data.idi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public class FilterGridHelper {

    public static List<Map<String, Object>> getFilterColumns(MainEntityType dataEntityType,
                                                             boolean isOnlyMainEntityField) {
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        List<FilterField> filterFields = new EntityTypeUtil().getFilterFields(dataEntityType, isOnlyMainEntityField);
        for (FilterField filterField : filterFields) {
            String entityKey = filterField.getEntityKey();
            String fieldName = filterField.getFieldName();
            String fullFieldName = filterField.getFullFieldName();
            // 过滤出单值字段
            if (!String.format("%s.%s", entityKey, fieldName).equals(fullFieldName) && !fieldName.equals(fullFieldName)) {
                continue;
            }
            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }

    public static List<Map<String, Object>> getAllFilterColumns(MainEntityType dataEntityType) {
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        // Passes false for the main-entity-only flag, and no field is filtered out afterwards.
        List<FilterField> filterFields = new EntityTypeUtil().getFilterFields(dataEntityType, false);
        for (FilterField filterField : filterFields) {
            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }

    /**
     * 获取全部过滤字段，包含多选基础资料字段
     * @param dataEntityType 实体
     * @return 过滤字段集合
     */
    public static List<Map<String, Object>> getAllFilterColumnsAndMulBase(MainEntityType dataEntityType) {
        List<Map<String, Object>> filterColumns = new ArrayList<>(10);
        new EntityTypeUtil();
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(dataEntityType);
        // Unlike the other two methods, this one builds a parameter object so it can ask for
        // multi-select base data fields and switch off compatible product mode.
        getFilterFieldsParameter.setbCompatibleProductMode(false);
        getFilterFieldsParameter.setOnlyMainEntityField(false);
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(getFilterFieldsParameter);
        for (FilterField filterField : filterFields) {
            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }
}

// Stand-in of the Kingdee Cosmic platform: lists an entity's filter fields and resolves field paths (for filter grids).
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterFieldLister;

public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type, boolean onlyMainEntityField) {
        return FilterFieldLister.getFilterFields(type, onlyMainEntityField, false);
    }

    /** Filter-grid columns of the entity's fields. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyMainEntityField) {
        return FilterFieldLister.getFilterColumns(type, onlyMainEntityField);
    }

    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        return FilterFieldLister.getFilterFields(parameter.getEntityType(), parameter.isOnlyMainEntityField(),
                parameter.isNeedMulBasedataField());
    }

    public static FieldName getORMFieldName(String fieldName, MainEntityType type) {
        return FilterFieldLister.getORMFieldName(fieldName, type);
    }

    public static List<CompareType> setCompareTypes(List<?> compareTypes, boolean includeRefTypes, boolean includeFieldCompare) {
        return FilterFieldLister.setCompareTypes(compareTypes, includeRefTypes, includeFieldCompare);
    }
}

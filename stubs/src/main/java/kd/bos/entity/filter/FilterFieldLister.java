// Stand-in of the Kingdee Cosmic platform: the filter fields of an entity (behind EntityTypeUtil).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

public class FilterFieldLister {
    /**
     * The fields of the entity (and of its entries and sub-entries unless onlyMainEntityField): plain fields by key,
     * base-data fields by their own fields ("org.number", "org.name"), multi-select base data only when asked for.
     */
    public static List<FilterField> getFilterFields(MainEntityType type, boolean onlyMainEntityField,
                                                    boolean needMulBasedataField) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            if (onlyMainEntityField && entity != type) {
                continue;
            }
            String prefix = entity == type ? "" : entryPath(entity, type);
            for (IDataEntityProperty p : entity.getFields().values()) {
                IDataEntityType ref = null;
                if (p instanceof DynamicComplexProperty) {
                    ref = ((DynamicComplexProperty) p).getComplexType();
                } else if (p instanceof MulBasedataProp) {
                    if (!needMulBasedataField) {
                        continue;
                    }
                    ref = ((MulBasedataProp) p).getComplexType();
                }
                if (ref instanceof EntityType) {
                    for (IDataEntityProperty sub : ((EntityType) ref).getFields().values()) {
                        if (!(sub instanceof DynamicComplexProperty) && !(sub instanceof MulBasedataProp)) {
                            add(fields, type, prefix + p.getName() + "." + sub.getName());
                        }
                    }
                } else {
                    add(fields, type, prefix + p.getName());
                }
            }
        }
        return fields;
    }

    /** The filter grid columns (FilterField.createFilterColumn) of the fields of getFilterFields(type, onlyMainEntityField, false). */
    public static List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyMainEntityField) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField field : getFilterFields(type, onlyMainEntityField, false)) {
            columns.add(field.createFilterColumn());
        }
        return columns;
    }

    /** The path with its caption, or null when it does not resolve. */
    public static FieldName getORMFieldName(String fieldName, MainEntityType type) {
        FilterField field = FilterField.create(type, fieldName);
        return field == null ? null : new FieldName(field.getFullFieldName(), field.getCaption());
    }

    /** The compare operators among the given objects. */
    public static List<CompareType> setCompareTypes(List<?> compareTypes, boolean includeRefTypes, boolean includeFieldCompare) {
        List<CompareType> result = new ArrayList<>();
        for (Object o : compareTypes) {
            if (o instanceof CompareType && (includeFieldCompare || !((CompareType) o).isFieldCompare())) {
                result.add((CompareType) o);
            }
        }
        return result;
    }

    private static void add(List<FilterField> fields, MainEntityType type, String path) {
        FilterField field = FilterField.create(type, path);
        if (field != null) {
            fields.add(field);
        }
    }

    private static String entryPath(EntityType entity, MainEntityType main) {
        String path = "";
        for (IDataEntityType t = entity; t != null && t != main; t = t.getParent()) {
            path = t.getName() + "." + path;
        }
        return path;
    }
}

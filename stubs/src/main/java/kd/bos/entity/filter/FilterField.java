// Stand-in of the Kingdee Cosmic platform: a field of an entity as a filter sees it: its path, entity, property,
// SQL type and the compare operators it offers.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TimeProp;

public class FilterField {
    private String fieldName;
    private String fullFieldName;
    private final String entityKey;
    private final String entityId;
    private final IDataEntityProperty fieldProp;
    private final IDataEntityProperty latestParent;
    private LocaleString caption;
    private List<CompareType> compareTypes;
    private String compareGroupID;
    private Integer fieldType;

    /**
     * The filter field of a property of the entity; the name, full name and caption default to the property's key
     * (with its entries before it in the full name) and display name.
     */
    public FilterField(IDataEntityType entityType, IDataEntityProperty fieldProp, String fieldName, String fullFieldName,
                       LocaleString caption) {
        this(fieldName != null ? fieldName : fieldProp.getName(),
                fullFieldName != null ? fullFieldName
                        : (fieldProp.getParent() instanceof EntityType && entityType instanceof MainEntityType
                        ? entryPath((EntityType) fieldProp.getParent(), (MainEntityType) entityType) : "") + fieldProp.getName(),
                fieldProp.getParent() == null ? entityType.getName() : fieldProp.getParent().getName(), entityType.getName(),
                fieldProp, fieldProp, caption != null ? caption : new LocaleString(caption(fieldProp)));
    }

    private FilterField(String fieldName, String fullFieldName, String entityKey, String entityId,
                        IDataEntityProperty fieldProp, IDataEntityProperty latestParent, LocaleString caption) {
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
        this.entityKey = entityKey;
        this.entityId = entityId;
        this.fieldProp = fieldProp;
        this.latestParent = latestParent;
        this.caption = caption;
        this.compareTypes = FilterMetadata.get().getCompareTypes(kind(fieldProp));
    }

    /**
     * The filter field of a path of the entity: "field", "entry.field", "entry.subentry.field", a field of an entry
     * without its entry, "basedata.field", "mulbasedata[.fbasedataid].field". Null when the path does not resolve.
     */
    public static FilterField create(MainEntityType type, String name) {
        if (type == null || name == null || name.trim().isEmpty()) {
            return null;
        }
        String[] seg = name.trim().split("\\.");
        EntityType cur = type;
        int i = 0;
        IDataEntityProperty p = prop(cur, seg[0]);
        if (p == null) {
            p = type.findProperty(seg[0]);
            if (p == null || !(p.getParent() instanceof EntityType)) {
                return null;
            }
            cur = (EntityType) p.getParent();
        }
        while (p instanceof EntryProp && i + 1 < seg.length) {
            cur = (EntityType) ((EntryProp) p).getItemType();
            p = prop(cur, seg[++i]);
        }
        if (p == null || p instanceof EntryProp) {
            return null;
        }
        String entryPath = entryPath(cur, type);
        StringBuilder path = new StringBuilder(seg[i]);
        StringBuilder caption = new StringBuilder(caption(p));
        IDataEntityProperty latest = isBasedata(p) ? p : null;
        while (++i < seg.length) {
            if (latest == null || !(p instanceof DynamicComplexProperty || p instanceof MulBasedataProp)) {
                return null;
            }
            path.append('.').append(seg[i]);
            if ("fbasedataid".equals(seg[i])) {
                continue;
            }
            IDataEntityType ref = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getComplexType()
                    : ((DynamicComplexProperty) p).getComplexType();
            p = ref instanceof EntityType ? prop((EntityType) ref, seg[i]) : null;
            if (p == null) {
                return null;
            }
            caption.append('.').append(caption(p));
        }
        return new FilterField(path.toString(), entryPath + path, cur.getName(), type.getName(), p,
                latest == null ? p : latest, new LocaleString(caption.toString()));
    }

    private static IDataEntityProperty prop(EntityType type, String key) {
        IDataEntityProperty p = type.getProperties().get(key);
        return p == null && "id".equals(key) ? type.getPrimaryKey() : p;
    }

    private static String entryPath(EntityType entity, MainEntityType main) {
        String path = "";
        for (IDataEntityType t = entity; t != null && t != main; t = t.getParent()) {
            path = t.getName() + "." + path;
        }
        return path;
    }

    private static boolean isBasedata(IDataEntityProperty p) {
        return p instanceof DynamicComplexProperty || p instanceof MulBasedataProp;
    }

    private static String caption(IDataEntityProperty p) {
        LocaleString name = p.getDisplayName();
        return name == null || name.getLocaleValue() == null ? p.getName() : name.getLocaleValue();
    }

    /** The kind of field (see FilterMetadata) that decides its compare operators. */
    static String kind(IDataEntityProperty p) {
        if (p instanceof BooleanProp) {
            return "2";
        }
        if (p instanceof ComboProp) {
            return "3";
        }
        if (p instanceof DateTimeProp) {
            return "5";
        }
        if (p instanceof OrgProp) {
            return "7";
        }
        if (p instanceof ItemClassProp) {
            return "9";
        }
        if (p instanceof DynamicComplexProperty && "bos_user".equals(((DynamicComplexProperty) p).getBaseEntityId())) {
            return "8";
        }
        if (isBasedata(p)) {
            return "6";
        }
        int type = sqlType(p);
        return type == Types.VARCHAR ? "1" : type == Types.CHAR ? "2" : type == Types.TIMESTAMP ? "5" : "4";
    }

    private static int sqlType(IDataEntityProperty p) {
        if (p instanceof DateProp) {
            return Types.DATE;
        }
        if (p instanceof DateTimeProp) {
            return Types.TIMESTAMP;
        }
        if (p instanceof BooleanProp) {
            return Types.CHAR;
        }
        if (p instanceof DecimalProp) {
            return Types.DECIMAL;
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return Types.INTEGER;
        }
        if (p instanceof LongProp || isBasedata(p)) {
            return Types.BIGINT;
        }
        Class<?> c = p.getPropertyType();
        if (c == Long.class || c == long.class) {
            return Types.BIGINT;
        }
        if (c == Integer.class || c == int.class) {
            return Types.INTEGER;
        }
        if (c != null && BigDecimal.class.isAssignableFrom(c)) {
            return Types.DECIMAL;
        }
        if (c != null && Date.class.isAssignableFrom(c)) {
            return Types.TIMESTAMP;
        }
        return c == Boolean.class || c == boolean.class ? Types.CHAR : Types.VARCHAR;
    }

    /** The path below its entity (without the entries). */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The path from the main entity (with the entries). */
    public String getFullFieldName() {
        return fullFieldName;
    }

    /** The key of the entity (main entity, entry or sub-entry) the field belongs to. */
    public String getEntityKey() {
        return entityKey;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The property at the end of the path. */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The field of the filtered entity the path starts from (for "org.number": the organisation field). */
    public IDataEntityProperty getSrcFieldProp() {
        return latestParent;
    }

    public String getSrcFieldKey() {
        return latestParent.getName();
    }

    /** For a field whose value is a base-data id: the base-data entity picked from; else null. */
    public String getBaseDataFilterControlType() {
        if (fieldProp instanceof DynamicComplexProperty) {
            return ((DynamicComplexProperty) fieldProp).getBaseEntityId();
        }
        return fieldProp instanceof MulBasedataProp ? ((MulBasedataProp) fieldProp).getBaseEntityId() : null;
    }

    /** The base-data field the path goes through, else the field itself. */
    public IDataEntityProperty getLatestParent() {
        return latestParent;
    }

    /** The java.sql.Types of the field's value. */
    public int getFieldType() {
        return fieldType != null ? fieldType : sqlType(fieldProp);
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setCompareGroupID(String compareGroupID) {
        this.compareGroupID = compareGroupID;
    }

    public void setCompareTypes(List<CompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }

    /** The operators offered, a list callers may change. */
    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public CompareType getCompareType(String id) {
        for (CompareType c : compareTypes) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    public String getDefaultCompareTypeId() {
        return compareTypes.isEmpty() ? null : compareTypes.get(0).getId();
    }

    /** The column of a filter grid: fieldName, fieldCaption, entryEntity, entityId, type, fieldType, compareTypes. */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption.getLocaleValue());
        column.put("entryEntity", entityKey);
        column.put("entityId", entityId);
        int sqlType = getFieldType();
        String kind = kind(fieldProp);
        column.put("type", sqlType == Types.DATE ? "date" : sqlType == Types.TIMESTAMP ? "datetime"
                : "1".equals(kind) ? "text" : "2".equals(kind) ? "checkbox" : "3".equals(kind) ? "combo"
                : "4".equals(kind) ? "number" : "basedata");
        column.put("fieldType", sqlType);
        column.put("compareTypes", FilterUtil.getCompareTypeDtos(compareTypes));
        return column;
    }
}

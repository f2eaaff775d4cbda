// Stand-in of the Kingdee Cosmic platform: a property of a dynamic entity type; reads and writes entity values.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private DynamicObjectType parent;
    private int ordinal;
    private boolean dbIgnore;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public boolean hasDefaultValue() {
        return getDefaultValue() != null;
    }

    /** Value this property has when nothing was set. */
    public Object getDefaultValue() {
        return null;
    }

    /** Value a new entity gets when nothing was set (collections are made for their owner). */
    protected Object defaultFor(DynamicObject owner) {
        return getDefaultValue();
    }

    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (!obj.hasRawValue(name)) {
            Object def = defaultFor(obj);
            if (def != null) {
                obj.putRawValue(name, def);
            }
            return def;
        }
        return obj.getRawValue(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRawValue(name, value);
    }

    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in of the Kingdee Cosmic platform: a data entity whose values follow its dynamic entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey().getName());
    }

    public void setPkValue(Object pk) {
        if (type.getPrimaryKey() != null) {
            set(type.getPrimaryKey().getName(), pk);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new ORMDesignException("100001", String.format("实体类型%s中不存在名为%s的属性", type.getName(), name));
        }
        return p;
    }

    /** A property's value; "ref.prop" (no property of that name) reads prop of the referenced object, null without one. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null && type.getProperty(name.substring(0, dot)) != null) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        return property(name).getValue(this);
    }

    public Object get(int index) {
        return type.getProperties().get(index).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? (String) Values.convert(v, String.class) : v.toString();
    }

    public long getLong(String name) {
        Object v = Values.convert(get(name), Long.class);
        return v instanceof Long ? (Long) v : 0L;
    }

    public int getInt(String name) {
        Object v = Values.convert(get(name), Integer.class);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public boolean getBoolean(String name) {
        Object v = Values.convert(get(name), Boolean.class);
        return v instanceof Boolean && (Boolean) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = Values.convert(get(name), BigDecimal.class);
        return v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.ZERO;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue l = new OrmLocaleValue();
        if (v != null) {
            l.setLocaleValue(v.toString());
        }
        return l;
    }

    /** Raw slot access used by the properties. */
    public boolean hasRawValue(String name) {
        return values.containsKey(name);
    }

    public Object getRawValue(String name) {
        return values.get(name);
    }

    public void putRawValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

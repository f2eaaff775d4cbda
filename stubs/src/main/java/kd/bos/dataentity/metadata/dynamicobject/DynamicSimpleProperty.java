// Stand-in of the Kingdee Cosmic platform: a property holding a plain value (text, number, date, boolean, id).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.standin.Values;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;
    private boolean primaryKey;
    private Object defaultValue;

    public DynamicSimpleProperty() {
        setPropertyType(String.class);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        setPropertyType(propertyType);
        this.defaultValue = defaultValue;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue != null ? defaultValue : zero(getPropertyType());
    }

    /** Numbers and booleans are never empty: null stands for zero or false. */
    private static Object zero(Class<?> t) {
        if (t == Long.class || t == long.class) {
            return 0L;
        }
        if (t == Integer.class || t == int.class) {
            return 0;
        }
        if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (t == Boolean.class || t == boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        super.setValue(dataEntity, value == null ? zero(getPropertyType()) : Values.convert(value, getPropertyType()));
    }
}

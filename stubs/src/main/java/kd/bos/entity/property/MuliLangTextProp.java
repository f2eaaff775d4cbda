// Stand-in of the Kingdee Cosmic platform: a multi-language text field; its value is an OrmLocaleValue.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
        setDefaultValue(null);
    }

    @Override
    protected Object defaultFor(DynamicObject owner) {
        return new OrmLocaleValue();
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else if (value != null) {
            Object old = obj.getRawValue(getName());
            if (old instanceof OrmLocaleValue) {
                v.putAll((OrmLocaleValue) old);
            }
            v.setLocaleValue(value.toString());
        }
        obj.putRawValue(getName(), v);
    }
}

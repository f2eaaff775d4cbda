// Stand-in of the Kingdee Cosmic platform: a property referring to another data entity (base data), with its id property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.DataStore;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;
    private DynamicSimpleProperty refIdProp;
    private String baseEntityId;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public IDataEntityType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        if (complexType == null && baseEntityId != null) {
            complexType = DataStore.refType(baseEntityId, refIdProp != null && refIdProp.getPropertyType() == String.class);
        }
        return complexType;
    }

    /** Number of the entity that the values refer to. */
    public String getBaseEntityId() {
        return baseEntityId != null ? baseEntityId : complexType == null ? null : complexType.getName();
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getRawValue(getName());
        if (v == null && refIdProp != null) {
            Object id = obj.getRawValue(refIdProp.getName());
            if (id != null && !"0".equals(id.toString()) && !id.toString().isEmpty()) {
                v = DataStore.get().loadRef(getBaseEntityId(), getDynamicComplexPropertyType(), id);
                if (v != null) {
                    obj.putRawValue(getName(), v);
                }
            }
        }
        return v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value instanceof DynamicObject || value == null) {
            obj.putRawValue(getName(), value);
            if (refIdProp != null) {
                obj.putRawValue(refIdProp.getName(), value == null ? null : ((DynamicObject) value).getPkValue());
            }
        } else {
            obj.putRawValue(getName(), null);
            if (refIdProp != null) {
                refIdProp.setValue(obj, value);
            }
        }
    }
}

// Stand-in of the Kingdee Cosmic platform: an entity (main entity, entry or sub-entry) of a form's metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Fields of this entity level (not entries, not the primary key), by key. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && p != getPrimaryKey() && !isRefId(p)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** Is this the "<field>_id" companion of a base-data field? */
    static boolean isRefId(IDataEntityProperty p) {
        String n = p.getName();
        if (!n.endsWith("_id") || p.getParent() == null) {
            return false;
        }
        IDataEntityProperty owner = p.getParent().getProperties().get(n.substring(0, n.length() - 3));
        return owner instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }
}

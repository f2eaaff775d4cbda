// Stand-in of the Kingdee Cosmic platform: a property holding rows of an item type (entry, multi-select base data).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private static final long serialVersionUID = 1L;
    /** The item type (public as on the platform, where code reads it directly). */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public IDataEntityType getItemType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }

    /** Creates the empty collection of an entity. */
    protected DynamicObjectCollection createCollection(DynamicObject owner) {
        return new DynamicObjectCollection(_collectionItemPropertyType, owner);
    }

    @Override
    protected Object defaultFor(DynamicObject owner) {
        return createCollection(owner);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObjectCollection col = (DynamicObjectCollection) getValue(dataEntity);
        if (value == col) {
            return;
        }
        col.clear();
        if (value instanceof Iterable) {
            for (Object o : (Iterable<?>) value) {
                col.add((DynamicObject) o);
            }
        }
    }
}

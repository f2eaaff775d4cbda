// Stand-in of the Kingdee Cosmic platform: type of the values of a base-data field, the referenced entity's properties.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class RefEntityType extends BasedataEntityType {
    private static final long serialVersionUID = 1L;

    /** A reference type sharing the properties of the referenced entity. */
    public RefEntityType(MainEntityType target) {
        super(target.getName());
        setAlias(target.getAlias());
        setDisplayName(target.getDisplayName());
        for (IDataEntityProperty p : target.getProperties()) {
            getProperties().add(p);
        }
        if (target.getPrimaryKey() != null) {
            setPrimaryKey((DynamicSimpleProperty) target.getPrimaryKey());
        }
    }
}

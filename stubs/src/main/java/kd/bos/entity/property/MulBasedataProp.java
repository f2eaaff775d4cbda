// Stand-in of the Kingdee Cosmic platform: a multi-select base-data field; rows hold "fbasedataid" (and "fbasedataid_id").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Type of the referenced base data. */
    public IDataEntityType getComplexType() {
        DynamicComplexProperty ref = getRefBaseProp();
        return ref == null ? null : ref.getComplexType();
    }

    /** The base-data property of the rows ("fbasedataid"). */
    public DynamicComplexProperty getRefBaseProp() {
        DynamicObjectType t = getDynamicCollectionItemPropertyType();
        return t == null ? null : (DynamicComplexProperty) t.getProperty("fbasedataid");
    }

    @Override
    protected DynamicObjectCollection createCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), owner);
    }
}

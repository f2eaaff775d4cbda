// Stand-in of the Kingdee Cosmic platform: a base-data field; its value is the referenced DynamicObject, "<key>_id" its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {
    private static final long serialVersionUID = 1L;
}

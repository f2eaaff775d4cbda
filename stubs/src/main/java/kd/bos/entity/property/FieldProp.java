// Stand-in of the Kingdee Cosmic platform: a plain field of a form entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;

    public FieldProp(Class<?> type) {
        setPropertyType(type);
    }
}

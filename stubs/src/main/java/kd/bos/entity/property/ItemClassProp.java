// Stand-in of the Kingdee Cosmic platform: a field whose base-data entity is chosen by a type field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}

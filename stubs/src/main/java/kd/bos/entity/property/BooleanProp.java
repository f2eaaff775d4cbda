// Stand-in of the Kingdee Cosmic platform: a boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        super(Boolean.class);
    }
}

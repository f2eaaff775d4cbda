// Stand-in of the Kingdee Cosmic platform: a integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        super(Integer.class);
    }
}

// Stand-in of the Kingdee Cosmic platform: a long-integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(Long.class);
    }
}

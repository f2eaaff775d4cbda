// Stand-in of the Kingdee Cosmic platform: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}

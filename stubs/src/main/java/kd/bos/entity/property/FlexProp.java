// Stand-in of the Kingdee Cosmic platform: a flex (auxiliary dimensions) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}

// Stand-in of the Kingdee Cosmic platform: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private String controlPropName;

    public DecimalProp() {
        super(java.math.BigDecimal.class);
    }

    /** Key of the field (e.g. the currency) that controls this number's precision. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}

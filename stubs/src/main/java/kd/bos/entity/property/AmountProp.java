// Stand-in of the Kingdee Cosmic platform: an amount field (a decimal with a currency).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
}

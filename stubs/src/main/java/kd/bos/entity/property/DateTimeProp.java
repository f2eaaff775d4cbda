// Stand-in of the Kingdee Cosmic platform: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        super(java.util.Date.class);
    }
}

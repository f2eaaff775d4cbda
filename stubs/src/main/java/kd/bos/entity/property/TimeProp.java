// Stand-in of the Kingdee Cosmic platform: a time-of-day (seconds) field.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TimeProp() {
        super(Integer.class);
    }
}

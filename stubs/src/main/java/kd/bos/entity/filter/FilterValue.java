// Stand-in of the Kingdee Cosmic platform: one value of a filter row.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value's text ("" for no value). */
    @Override
    public String toString() {
        return value == null ? "" : String.valueOf(value);
    }
}

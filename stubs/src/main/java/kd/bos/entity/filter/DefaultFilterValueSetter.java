// Stand-in of the Kingdee Cosmic platform: the values of a filter row as stored in it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilterValueSetter implements IFilterValueSetter {
    @Override
    public List<Object> getFieldValue(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                values.add(v == null ? null : v.getValue());
            }
        }
        return values;
    }
}

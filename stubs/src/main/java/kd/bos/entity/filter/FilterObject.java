// Stand-in of the Kingdee Cosmic platform: what a FilterBuilder built: the filter text and the fields that
// field-to-field rows may compare with.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterObject {
    private String filter;
    private final List<FilterField> compareFields = new ArrayList<>();

    /** The filter as text, e.g. "(billno = 'A1') AND (amount > 10)". */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** Adds fields (of another entity) that the values of field-to-field rows may name. */
    public void addCompareFileds(List<FilterField> fields) {
        compareFields.addAll(fields);
    }
}

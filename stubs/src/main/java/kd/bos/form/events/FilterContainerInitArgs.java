// Stand-in of the Kingdee Cosmic platform: the event that sets up a list's filter panel columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final Map<String, CommonFilterColumn> columns = new LinkedHashMap<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    /** The common filter column of a field (created on first use, kept for the list's filter panel). */
    public CommonFilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, CommonFilterColumn::new);
    }
}

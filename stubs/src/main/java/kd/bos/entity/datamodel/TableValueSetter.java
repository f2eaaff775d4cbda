// Stand-in of the Kingdee Cosmic platform: rows of values for several fields, to create entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field; the values given are its values of the rows added so far, in order. */
    public void addField(String field, Object... values) {
        int col = fields.size();
        fields.add(field);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = Arrays.copyOf(rows.get(i), col + 1);
            row[col] = values != null && i < values.length ? values[i] : null;
            rows.set(i, row);
        }
    }

    /** Adds a row of values, one for each field in the order the fields were added. */
    public void addRow(Object... values) {
        rows.add(values == null ? new Object[0] : values);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        Object[] values = rows.get(row);
        return col >= 0 && col < values.length ? values[col] : null;
    }
}

// Stand-in of the Kingdee Cosmic platform: a DataSet over rows held in memory.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows are kept in a list in memory, where a platform DataSet is fed by its query engine; close()
 * here frees nothing and only moves the cursor past the last row.
 */
public class ListDataSet implements DataSet {
    private final List<String> names;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    public ListDataSet(Query.Result result) {
        this(result.names, result.rows);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(names);
    }

    public DataSet distinct() {
        java.util.List<Object[]> unique = new java.util.ArrayList<>();
        Set<java.util.List<Object>> seen = new HashSet<>();
        for (Object[] r : rows) {
            if (seen.add(java.util.Arrays.asList(r))) {
                unique.add(r);
            }
        }
        return new ListDataSet(names, unique);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rows.get(next++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public void close() {
        next = rows.size();
    }

    private final class ArrayRow implements Row {
        private final Object[] values;

        ArrayRow(Object[] values) {
            this.values = values;
        }

        private int index(String field) {
            int i = getRowMeta().getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + field + " in " + names);
            }
            return i;
        }

        public Object get(String field) {
            return values[index(field)];
        }

        public Object get(int index) {
            return values[index];
        }

        public String getString(String field) {
            return getString(index(field));
        }

        public String getString(int index) {
            Object v = values[index];
            return v == null ? null : (String) Values.convert(v, String.class);
        }

        public Long getLong(String field) {
            return getLong(index(field));
        }

        public Long getLong(int index) {
            return (Long) Values.convert(values[index], Long.class);
        }

        public Integer getInteger(String field) {
            return getInteger(index(field));
        }

        public Integer getInteger(int index) {
            return (Integer) Values.convert(values[index], Integer.class);
        }

        public BigDecimal getBigDecimal(String field) {
            return getBigDecimal(index(field));
        }

        public BigDecimal getBigDecimal(int index) {
            return (BigDecimal) Values.convert(values[index], BigDecimal.class);
        }

        public Date getDate(String field) {
            return Values.toDate(values[index(field)]);
        }
    }
}

// Stand-in of the Kingdee Cosmic platform: value conversions shared by the data-entity layer and the store.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    /** Converts a value (from code or from a JSON file) to the given property type; unknown cases pass unchanged. */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject && type != String.class) {
            value = ((DynamicObject) value).getPkValue();
            if (type.isInstance(value)) {
                return value;
            }
        }
        String s = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
        try {
            if (type == String.class) {
                return value instanceof Date ? new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value) : s;
            }
            if (type == Long.class || type == long.class) {
                return value instanceof Number ? ((Number) value).longValue() : s.isEmpty() ? 0L : new BigDecimal(s.trim()).longValue();
            }
            if (type == Integer.class || type == int.class) {
                return value instanceof Number ? ((Number) value).intValue() : s.isEmpty() ? 0 : new BigDecimal(s.trim()).intValue();
            }
            if (type == BigDecimal.class) {
                return value instanceof BigInteger ? new BigDecimal((BigInteger) value)
                        : value instanceof Number ? new BigDecimal(value.toString()) : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
            }
            if (type == Boolean.class || type == boolean.class) {
                return value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(s) || Boolean.parseBoolean(s.trim());
            }
            if (type == Date.class) {
                return toDate(value);
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** Compares two values of a row the way SQL would: numbers by value, dates by time, the rest as text; nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof ILocaleString) {
            a = ((ILocaleString) a).getLocaleValue();
        }
        if (b instanceof ILocaleString) {
            b = ((ILocaleString) b).getLocaleValue();
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) convert(a, Boolean.class), (Boolean) convert(b, Boolean.class));
        }
        if (a instanceof Number || b instanceof Number) {
            Object x = convert(a, BigDecimal.class);
            Object y = convert(b, BigDecimal.class);
            if (x instanceof BigDecimal && y instanceof BigDecimal) {
                return ((BigDecimal) x).compareTo((BigDecimal) y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }
}

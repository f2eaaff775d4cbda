/*
 * Evaluates a comparison operator between two field values. Both sides are first normalised: a
 * DynamicObject becomes its primary key and an empty string becomes null. If either side is then
 * null, equality operators are decided directly and every ordering is false. Otherwise compare
 * orders numbers, dates or text, and the operator maps the sign of the result to a boolean.
 */
package kd.data.idi.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.data.IDICompareType;

/**
 * 字段取值比较：数值按大小、日期按时间、基础资料按主键、其余按文本比较
 */
public class ObjectValueCompareUtil {

    private ObjectValueCompareUtil() {
    }

    public static boolean valueCompare(Object left, Object right, IDICompareType compareType) {
        Object l = normalize(left);
        Object r = normalize(right);
        // With a null side, equals holds only when both are null and not-equals only when exactly
        // one is; every ordering operator is false.
        if (l == null || r == null) {
            boolean bothNull = l == null && r == null;
            switch (compareType) {
                case BOOLEAN_EQUALS:
                    return bothNull;
                case NOT_EQUALS:
                    return !bothNull;
                default:
                    return false;
            }
        }
        int result = compare(l, r);
        switch (compareType) {
            case BOOLEAN_EQUALS:
                return result == 0;
            case NOT_EQUALS:
                return result != 0;
            case GREATER_THAN:
                return result > 0;
            case GREATER_EQUALS:
                return result >= 0;
            case LESS_THAN:
                return result < 0;
            case LESS_EQUALS:
                return result <= 0;
            default:
                return false;
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        return value;
    }

    private static int compare(Object l, Object r) {
        if (l instanceof Number && r instanceof Number) {
            // Going through toString into BigDecimal lets an Integer and a BigDecimal compare by
            // value, so 2 and 2.00 are equal.
            return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
        }
        if (l instanceof Date && r instanceof Date) {
            return Long.compare(((Date) l).getTime(), ((Date) r).getTime());
        }
        // Mixed or other types compare as strings character by character, so "10" sorts before
        // "9".
        return l.toString().compareTo(r.toString());
    }
}

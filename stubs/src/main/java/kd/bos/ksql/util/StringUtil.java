// Stand-in of the Kingdee Cosmic platform: string helpers of the SQL layer.
package kd.bos.ksql.util;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}

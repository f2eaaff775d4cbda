// Stand-in of the Kingdee Cosmic platform: the standard date and date-time formats in a time zone.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class KDDateFormatUtils {
    /** "yyyy-MM-dd" in the system time zone. */
    public static DateFormat getDateFormat() {
        return getDateFormat(KDDateUtils.getSysTimeZone());
    }

    /** "yyyy-MM-dd HH:mm:ss" in the system time zone. */
    public static DateFormat getDateTimeFormat() {
        return getDateTimeFormat(KDDateUtils.getSysTimeZone());
    }

    public static DateFormat getDateFormat(TimeZone timeZone) {
        return format("yyyy-MM-dd", timeZone);
    }

    public static DateFormat getDateTimeFormat(TimeZone timeZone) {
        return format("yyyy-MM-dd HH:mm:ss", timeZone);
    }

    private static DateFormat format(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format;
    }
}

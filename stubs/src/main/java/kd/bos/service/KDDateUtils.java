// Stand-in of the Kingdee Cosmic platform: date arithmetic in the system time zone (weeks start on Monday).
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    /** The start of today. */
    public static Date today() {
        return dayStart(Calendar.getInstance(getSysTimeZone())).getTime();
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addWeeks(Date date, int weeks) {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** The start of the week offset weeks from this one (0 this week, -1 last week, 1 next week). */
    public static Date getTheWeekStart(int offset) {
        Calendar c = dayStart(Calendar.getInstance(getSysTimeZone()));
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        c.add(Calendar.WEEK_OF_YEAR, offset);
        return c.getTime();
    }

    /** The end of that week: the start of the week after it (exclusive). */
    public static Date getTheWeekEnd(int offset) {
        return getTheWeekStart(offset + 1);
    }

    /** The start of the month offset months from this one. */
    public static Date getTheMonthStart(int offset) {
        Calendar c = dayStart(Calendar.getInstance(getSysTimeZone()));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        return c.getTime();
    }

    /** The end of that month: the start of the month after it (exclusive). */
    public static Date getTheMonthEnd(int offset) {
        return getTheMonthStart(offset + 1);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance(getSysTimeZone());
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Calendar dayStart(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}

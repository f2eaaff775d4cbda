/*
 * Computes month and year boundaries with Calendar in the JVM's default time zone. Each end is
 * derived from the matching start by moving forward one period and then stepping back one
 * millisecond.
 */
package kd.data.idi.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：月、年的起止时间
 */
public class IDIDateUtils {

    private IDIDateUtils() {
    }

    /**
     * @return 所在月第一天 00:00:00.000
     */
    public static Date getTheMonthStartTime(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * @return 所在月最后一天 23:59:59.999
     */
    public static Date getTheMonthEndTime(Date date) {
        Calendar calendar = startOfDay(getTheMonthStartTime(date));
        // Adding one month to the first day handles month lengths on its own, so a 28-day month
        // ends on day 28 at 23:59:59.999.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * @return 所在年第一天 00:00:00.000
     */
    public static Date getTheYearStartTime(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * @return 所在年最后一天 23:59:59.999
     */
    public static Date getTheYearEndTime(Date date) {
        Calendar calendar = startOfDay(getTheYearStartTime(date));
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * Clears the time of day on a fresh Calendar so every start falls exactly at midnight.
     */
    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}

/*
 * Date helpers built on Calendar: shift a date by whole days, then snap it to the start or the end
 * of that day.
 */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 前推天数后当天的最后时刻，例如 2026-03-31 与 30 得到 2026-03-01 23:59:59.999
     */
    public static Date getLastDay(Date date, int days) {
        return getDataFormat(getNextDay(date, -days), false);
    }

    /**
     * 加减天数（负数向前），时刻不变
     */
    public static Date getNextDay(Date date, int days) {
        // Default time zone; add carries across months and years, so -1 from the 1st lands on the
        // last day of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 取当天的开始时刻（isStart）或最后时刻
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // With isStart false, 10:15:30.250 becomes 23:59:59.999 of the same day; with true,
        // 00:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        calendar.set(Calendar.MINUTE, isStart ? 0 : 59);
        calendar.set(Calendar.SECOND, isStart ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return calendar.getTime();
    }
}

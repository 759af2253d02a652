/*
 * Converts between Date and the server's date-time strings, and clamps dates to the start or end
 * of their day, all in the default time zone. A new SimpleDateFormat is made on every call, so no
 * formatter state is shared between threads.
 */
package cn.soldalix.groups.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：服务器的时间格式为 yyyy-MM-dd HH:mm:ss
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** @return 时间（服务器的时间，或只有日期），无法解析时为 null */
    public static Date parse(String serverTime) {
        // The full format is tried first. A date-only string fails it and is parsed by the second
        // format, giving midnight of that day. A string matching neither gives null.
        for (String format : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(serverTime);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** 当天的开始 */
    public static Date toStartDate(Date date) {
        return dayAt(date, 0, 0, 0, 0);
    }

    /** 当天的结束 */
    public static Date toEndDate(Date date) {
        // The last millisecond of the day, so a range from toStartDate to toEndDate covers the
        // whole day inclusively.
        return dayAt(date, 23, 59, 59, 999);
    }

    private static Date dayAt(Date date, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }

    /** 显示的日期，如 2026-12-16 */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** 服务器格式的时间 */
    public static String formatForServer(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}

package cn.soldalix.groups.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：服务器的时间格式为 yyyy-MM-dd HH:mm:ss
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** @return 时间，无法解析时为 null */
    public static Date parse(String serverTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(serverTime);
        } catch (ParseException e) {
            return null;
        }
    }
}

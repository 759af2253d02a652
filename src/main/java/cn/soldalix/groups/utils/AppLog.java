/*
 * Thin static wrappers over android.util.Log that pass tag and message straight through at debug,
 * info, warn and error level, the last with a throwable.
 */
package cn.soldalix.groups.utils;

import android.util.Log;

/**
 * 日志
 */
public final class AppLog {

    private AppLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}

/*
 * Stand-in for the cn.ipipa Android framework's LogUtils, which can't be had: a small working
 * replacement with only the members this app calls.
 */
package cn.ipipa.android.framework.util;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}

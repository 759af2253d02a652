/*
 * Stand-in for the cn.ipipa Android framework's Logger, which can't be had: a small working
 * replacement with only the members this app calls.
 */
package cn.ipipa.android.framework.util;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}

package cn.soldalix.groups.logic.db;

import android.net.Uri;

/**
 * MGProvider 的 Uri
 */
public final class MainUris {

    public static final Uri BASE_URI = Uri.parse("content://cn.jalrovo.gz.zdhp");

    /** 会话 */
    public static final class ImSession {
        public static final Uri BASE_URI = Uri.withAppendedPath(MainUris.BASE_URI, "is");
    }

    /** 未读消息 */
    public static final class GroupMessageContract {
        public static final Uri BASE_URI = Uri.withAppendedPath(MainUris.BASE_URI, "ur");
    }
}

/*
 * Builds the content Uris that callers pass to a ContentResolver to reach the provider's tables.
 * Each constant is BASE_URI with one relative path added by uri(), and the constants are grouped
 * into nested holder classes by kind of data. The provider matches these same path strings, so
 * changing a path here changes which table a query reaches.
 */
package cn.soldalix.groups.logic.db;

import android.net.Uri;

/**
 * MGProvider 的 Uri
 */
public final class MainUris {

    /**
     * This is the authority root for every Uri below. Model classes such as ExtraRecord also
     * append their own paths to it directly.
     */
    public static final Uri BASE_URI = Uri.parse("content://cn.jalrovo.gz.zdhp");

    /**
     * withAppendedPath treats the text as an already-encoded path, so a slash stays a separator:
     * "im/gno" yields two segments after the authority.
     */
    private static Uri uri(String path) {
        return Uri.withAppendedPath(BASE_URI, path);
    }

    /** 附件：即时消息的附件和群组消息的附件 */
    public static final class ChatContract {
        public static final Uri CONTENT_URI = uri("iatta");
        public static final Uri ATTACHMENT_URI = uri("atta");
    }

    /** 即时消息：单聊、群聊（后接群号）、联系人信箱，及其连同附件的查询 */
    public static final class ImMessageContract {
        public static final Uri CONTENT_URI = uri("im");
        /**
         * The chat, contact and attachment variants all sit below the im path, so they are
         * descendants of CONTENT_URI.
         */
        public static final Uri CHAT_CONTENT_URI = uri("im/gno");
        public static final Uri CONTACT_CONTENT_URI = uri("im/mb");
        public static final Uri CONTENT_WITH_ATTACHMENT_URI = uri("im/a");
        public static final Uri CHAT_WITH_ATTACHMENT_URI = uri("im/gno_a");
        public static final Uri CONTACT_WITH_ATTACHMENT_URI = uri("im/mb_a");
    }

    /** 未读消息 */
    public static final class GroupMessageContract {
        public static final Uri CONTENT_URI = uri("ur");
        public static final Uri CHAT_CONTENT_URI = uri("ur/ius");
    }

    /** 会话 */
    public static final class SessionContract {
        public static final Uri CONTENT_URI = uri("is");
        /**
         * This is a distinct path from CONTENT_URI, so the provider can route it to different
         * handling.
         */
        public static final Uri LOCAL_UPDATE_URI = uri("is/update_or_insert");
    }

    /** 待发送的回复 */
    public static final class Replies {
        public static final Uri CONTENT_URI = uri("r");
    }

    /** 群组 */
    public static final class Group {
        public static final Uri CONTENT_URI = uri("g");
    }

    /** 收到的通知 */
    public static final class NoticeContract {
        public static final Uri CONTENT_URI = uri("ntf");
    }

    /** 消息的接收人及其阅读状态 */
    public static final class ReceiptContract {
        public static final Uri CONTENT_URI = uri("mm");
    }

    /** 下载的文件 */
    public static final class Files {
        public static final Uri CONTENT_URI = uri("dmi");
    }

    /** 发送失败、待重发的群组消息 */
    public static final class MessageFiles {
        public static final Uri CONTENT_URI = uri("mc");
    }
}

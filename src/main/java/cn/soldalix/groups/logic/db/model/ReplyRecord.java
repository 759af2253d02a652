/*
 * Looks up one locally stored reply by its rId and user, copying eleven text columns into a plain
 * record. The caller chooses the Uri. Values are kept as stored strings, except getMsgId, which
 * converts the message id to a long on each call.
 */
package cn.soldalix.groups.logic.db.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 回复表的一行：本地保存、待发送的回复
 */
public class ReplyRecord {

    private String msgId;
    private String content;
    private String sendTime;
    private String senderName;
    private String senderAvatar;
    private String parentId;
    private String replyType;
    private String refId;
    private String notifyFlag;
    private String attachJson;
    private String notifyUserIds;

    /** 回复 id（rId）的行，没有时为 null */
    public static ReplyRecord find(Context context, Uri uri, String id, String userId) {
        // The projection order fixes indexes 0 to 10 read below. A new column must be appended
        // here and read at the next index.
        Cursor c = context.getContentResolver().query(uri, new String[]{"mId", "content", "sTime", "fun", "fua",
                "pId", "rType", "refId", "nf", "aj", "nu"}, "rId=? AND userId=?", new String[]{id, userId}, null);
        try {
            // Only the first matching row is used, and any further duplicates are ignored.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ReplyRecord r = new ReplyRecord();
            r.msgId = c.getString(0);
            r.content = c.getString(1);
            r.sendTime = c.getString(2);
            r.senderName = c.getString(3);
            r.senderAvatar = c.getString(4);
            r.parentId = c.getString(5);
            r.replyType = c.getString(6);
            r.refId = c.getString(7);
            r.notifyFlag = c.getString(8);
            r.attachJson = c.getString(9);
            r.notifyUserIds = c.getString(10);
            return r;
        } finally {
            // The cursor is closed on both the null-return path and the normal path.
            if (c != null) {
                c.close();
            }
        }
    }

    /** 被回复的消息 id */
    public long getMsgId() {
        // Parsing happens on every call. For example, "12345" gives 12345L, while a null or
        // non-numeric mId throws NumberFormatException.
        return Long.parseLong(msgId);
    }

    public String getContent() {
        return content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public String getParentId() {
        return parentId;
    }

    public String getReplyType() {
        return replyType;
    }

    public String getRefId() {
        return refId;
    }

    public String getNotifyFlag() {
        return notifyFlag;
    }

    public String getAttachJson() {
        return attachJson;
    }

    /**
     * Returns the raw nu text as stored; no JSON parsing happens here.
     */
    public String getNotifyUserIdsJson() {
        return notifyUserIds;
    }
}

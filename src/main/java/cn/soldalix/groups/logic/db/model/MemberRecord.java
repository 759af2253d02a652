/*
 * Loads the recipients of one message for one user from a caller-supplied Uri, in ascending _id
 * order. Each row becomes a record holding read status and read time. The result is never null: a
 * null cursor or no rows gives an empty list.
 */
package cn.soldalix.groups.logic.db.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * 消息成员表（MsgMember）的一行：消息的接收人及其阅读状态
 */
public class MemberRecord {

    private String memberId;
    private String name;
    private String avatar;
    private String role;
    private String readStatus;
    private Long readTime;

    /**
     * The Uri is a parameter, so the same reader works against any path exposing these six columns
     * in this order, such as ReceiptContract.CONTENT_URI.
     */
    public static ArrayList<MemberRecord> findAll(Uri uri, Context context, String userId, String messageId) {
        ArrayList<MemberRecord> list = new ArrayList<MemberRecord>();
        Cursor c = context.getContentResolver().query(uri, new String[]{"uId", "name", "avatar", "role", "rs", "rt"},
                "msgId=? AND userId=?", new String[]{messageId, userId}, "_id ASC");
        try {
            // Testing for null inside the loop condition ends the loop at once for a null cursor,
            // leaving the list empty.
            while (c != null && c.moveToNext()) {
                MemberRecord r = new MemberRecord();
                r.memberId = c.getString(0);
                r.name = c.getString(1);
                r.avatar = c.getString(2);
                r.role = c.getString(3);
                r.readStatus = c.getString(4);
                // readTime stays null when the column is NULL, instead of becoming 0L.
                r.readTime = c.isNull(5) ? null : c.getLong(5);
                list.add(r);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public String getUserIdStr() {
        return memberId;
    }

    public String getUserNameStr() {
        return name;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public String getRoleStr() {
        return role;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public Long getReadTime() {
        return readTime;
    }
}

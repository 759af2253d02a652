/*
 * Reads one row of a group message table through a content resolver into a snapshot that has
 * getters only, and updates a row's local status. find matches a message and user, and query picks
 * a user's row of a given type with the largest _id. Both go through first, which copies every
 * column of the first matching row. getSendErrorCode builds on find, and updateStatus writes to
 * the same msgId/userId selection that find reads.
 */
package cn.soldalix.groups.logic.provider.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.MessageManager;

/**
 * 群组消息表的一行：本地保存、待发送的群组消息
 */
public class ClassDetail {

    private String msgId;
    private String groupNumber;
    private String msgType;
    private String subType;
    private String msgIds;
    private String senderId;
    private String sessionId;
    private Long receiverId;
    private String groupId;
    private String refId;
    private String content;
    private String notifyUserIds;
    private String tags;
    private String extra;
    private Integer priority;
    private String subContent;
    private int localStatus;
    private String categoryId;
    private String commentFlag;
    private String signTypeName;
    private String title;

    public ClassDetail(String msgId, String groupNumber) {
        this.msgId = msgId;
        this.groupNumber = groupNumber;
    }

    /** 消息 messageId 的行，没有时为 null */
    public static ClassDetail find(Context context, Uri uri, String messageId, String userId) {
        // No sort order is given, so when several rows match, the provider decides which one comes
        // first.
        return first(context, uri, "msgId=? AND userId=?", new String[]{messageId, userId}, null);
    }

    /** 用户在群组中最后保存的 messageType 类型的消息，没有时为 null */
    public static ClassDetail query(Context context, String groupKey, String messageType, String userId) {
        // Sorting by _id descending makes the first row the matching row with the largest _id.
        return first(context, MessageManager.getMessageUri(groupKey), "type=? AND userId=?",
                new String[]{messageType, userId}, "_id DESC");
    }

    private static ClassDetail first(Context context, Uri uri, String selection, String[] args, String order) {
        // A null projection returns all columns. The table must have every column read below,
        // since getColumnIndex gives -1 for a missing one.
        Cursor c = context.getContentResolver().query(uri, null, selection, args, order);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ClassDetail d = new ClassDetail(c.getString(c.getColumnIndex("msgId")), c.getString(c.getColumnIndex("gNo")));
            d.msgType = c.getString(c.getColumnIndex("type"));
            d.subType = c.getString(c.getColumnIndex("subType"));
            d.msgIds = c.getString(c.getColumnIndex("msgIds"));
            d.senderId = c.getString(c.getColumnIndex("fuId"));
            d.sessionId = c.getString(c.getColumnIndex("sId"));
            int i = c.getColumnIndex("receiverId");
            // receiverId and priority become null when the cell is NULL, so their getters can
            // supply their own defaults.
            d.receiverId = c.isNull(i) ? null : c.getLong(i);
            d.groupId = c.getString(c.getColumnIndex("groupId"));
            d.refId = c.getString(c.getColumnIndex("refId"));
            d.content = c.getString(c.getColumnIndex("content"));
            d.notifyUserIds = c.getString(c.getColumnIndex("nu"));
            d.tags = c.getString(c.getColumnIndex("tags"));
            d.extra = c.getString(c.getColumnIndex("extra"));
            i = c.getColumnIndex("priority");
            d.priority = c.isNull(i) ? null : c.getInt(i);
            d.subContent = c.getString(c.getColumnIndex("subContent"));
            d.localStatus = c.getInt(c.getColumnIndex("ls"));
            d.categoryId = c.getString(c.getColumnIndex("categoryId"));
            d.commentFlag = c.getString(c.getColumnIndex("cf"));
            d.signTypeName = c.getString(c.getColumnIndex("stn"));
            d.title = c.getString(c.getColumnIndex("title"));
            return d;
        } finally {
            // This runs on the early null return as well as after copying.
            if (c != null) {
                c.close();
            }
        }
    }

    /** 消息的发送状态（ls），没有该消息时为 0 */
    public static int getSendErrorCode(Context context, Uri uri, String messageId, String userId) {
        ClassDetail d = find(context, uri, messageId, userId);
        // Returns the row's ls value; a missing row gives 0, so a 0 result does not show whether
        // the row exists.
        return d == null ? 0 : d.localStatus;
    }

    /** 标记为发送失败 */
    public static void updateStatus(Context context, Uri uri, String messageId, String userId) {
        ContentValues values = new ContentValues(1);
        // Writes -14 to ls in rows matching the same msgId/userId selection that find uses, so a
        // later getSendErrorCode returns -14. Nothing changes if no row matches.
        values.put("ls", -14);
        context.getContentResolver().update(uri, values, "msgId=? AND userId=?", new String[]{messageId, userId});
    }

    public String getId() {
        // Same value as getMsgId.
        return msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getChannel() {
        // Same value as getGroupNumber.
        return groupNumber;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getSubType() {
        return subType;
    }

    public String getMsgIds() {
        return msgIds;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getReceiverId() {
        // A NULL receiverId reads as 0.
        return receiverId == null ? 0 : receiverId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getRefId() {
        return refId;
    }

    public String getContent() {
        return content;
    }

    public String getNotifyUserIdsJson() {
        return notifyUserIds;
    }

    public String getTagsJson() {
        return tags;
    }

    public String getExtra() {
        return extra;
    }

    public int getPriority() {
        // A NULL priority reads as 1.
        return priority == null ? 1 : priority;
    }

    public String getCommentFlag() {
        return commentFlag;
    }

    public String getSignTypeId() {
        // Returns the categoryId column.
        return categoryId;
    }

    public String getSignTypeName() {
        return signTypeName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubContent() {
        return subContent;
    }
}

/*
 * Adds unread-record operations to a caller's batch while instant messages are synced. Nothing is
 * applied here, so the rows change only when the caller applies the whole batch along with the
 * message rows.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.data.Message;

import java.util.ArrayList;

/**
 * 同步即时消息时的附加操作：未读记录（Unread 中 type 为 3003 的行）
 */
public final class ImOperationBuilder {

    private ImOperationBuilder() {
    }

    /** 删除消息的未读记录 */
    public static void addDeleteOperations(Message message, ArrayList<ContentProviderOperation> operations,
                                           String userId) {
        // Matches on the message's numeric id as a string, the type 3003 marker and the user, so
        // unread rows of other types for the same message stay.
        operations.add(ContentProviderOperation.newDelete(MainUris.GroupMessageContract.CONTENT_URI)
                .withSelection("msgId=? AND type=? AND userId=?",
                        new String[]{String.valueOf(message.getId()), "3003", userId}).build());
    }

    /**
     * 为他人发来的新消息添加未读记录：e1 会话记录 id，e2 会话（群号或对方 id），et 消息类型
     *
     * @param values 该消息写入消息表的值
     */
    public static void addInsertOperations(Message message, DbUtils.AttachmentSyncRecord record,
                                           ArrayList<ContentProviderOperation> operations, String userId,
                                           ContentValues values) {
        // Reads msgId, sId and cId from the values already prepared for the message row, so it
        // must be called after those values are filled. st starts at 0.
        operations.add(ContentProviderOperation.newInsert(MainUris.GroupMessageContract.CONTENT_URI)
                .withValue("msgId", values.getAsString("msgId"))
                .withValue("userId", userId)
                .withValue("type", "3003")
                .withValue("st", 0)
                .withValue("e1", values.getAsString("sId"))
                .withValue("e2", values.getAsString("cId"))
                .withValue("et", message.getChatType())
                .withValue("gno", message.getGroupNo())
                .build());
    }
}

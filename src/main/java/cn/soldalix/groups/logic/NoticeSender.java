/*
 * Saves each received notice as a row in the notice table of its group, reached through the URI
 * that MessageManager gives for the notice's group number. For each notice, any row with the same
 * message id and user is deleted first and a fresh row is then inserted. Because of this, a notice
 * received twice leaves one row, carrying the newer values. One shared instance holds the
 * application context.
 */
package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.JsonUtils;

import java.util.ArrayList;

/**
 * 收到的通知，保存在所在群组的通知表
 */
public final class NoticeSender {

    private static NoticeSender sInstance;

    private final Context context;

    private NoticeSender(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NoticeSender getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NoticeSender(context);
        }
        return sInstance;
    }

    public void handleNotices(ArrayList<Message> notices, String userId) {
        for (Message n : notices) {
            String msgId = String.valueOf(n.getId());
            Uri uri = MessageManager.getMessageTipUri(n.getGroupNo());
            // Deleting by msgId and userId before inserting makes the pair work as a key, so a
            // repeated notice overwrites its row instead of adding another.
            context.getContentResolver().delete(uri, "msgId=? AND userId=?", new String[]{msgId, userId});
            ContentValues values = new ContentValues();
            values.put("msgId", msgId);
            values.put("userId", userId);
            values.put("gNo", n.getGroupNo());
            values.put("categoryId", n.getCategoryId());
            values.put("title", n.getTitle());
            values.put("content", n.getContent());
            // The notice info object is stored as JSON text, written by the shared Gson.
            values.put("info", JsonUtils.getGson().toJson(n.getNoticeInfo()));
            // cTime is the local time of storing, not a time taken from the notice.
            values.put("cTime", System.currentTimeMillis());
            // st starts at 0 each time a notice is stored, including when it replaces an earlier
            // row.
            values.put("st", 0);
            context.getContentResolver().insert(uri, values);
        }
    }
}

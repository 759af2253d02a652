/*
 * Singleton that stores pushed system messages for a user, with one insert per message into the
 * smsg path of the main provider.
 */
package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.data.PushMessage;

import java.util.ArrayList;

/**
 * 推送的系统消息，保存在 SysMsg 表
 */
public final class ChatSyncSender {

    private static ChatSyncSender sInstance;

    private final Context context;

    private ChatSyncSender(Context context) {
        // Application context, so holding the singleton does not keep a caller's Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ChatSyncSender getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChatSyncSender(context);
        }
        return sInstance;
    }

    public void handlePushMessages(ArrayList<PushMessage> messages, String userId) {
        Uri uri = Uri.withAppendedPath(MainUris.BASE_URI, "smsg");
        // Null entries are skipped. A null id is stored as null, otherwise as its string form.
        // cTime is the local time of saving, and no duplicate check is made.
        for (PushMessage m : messages) {
            if (m == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("msgId", m.getId() == null ? null : String.valueOf(m.getId()));
            values.put("userId", userId);
            values.put("title", m.getTitle());
            values.put("content", m.getContent());
            values.put("url", m.getUrl());
            values.put("cTime", System.currentTimeMillis());
            context.getContentResolver().insert(uri, values);
        }
    }
}

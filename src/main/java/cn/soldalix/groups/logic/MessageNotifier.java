/*
 * Posts one status-bar notification that sums up a batch of new messages. The title carries the
 * batch size, and the text carries the last message's content, or its title when the content is
 * null. One lazily created instance holds the application context. On API 26 and above, the
 * channel is registered again before every post.
 */
package cn.soldalix.groups.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.transport.data.Message;

import java.util.ArrayList;

/**
 * 新消息的通知栏提醒
 */
public final class MessageNotifier {

    /**
     * Channel id that the builder uses on API 26 and above; the channel's visible name is the
     * app_name string.
     */
    private static final String CHANNEL = "messages";

    /**
     * Created on the first getInstance call and shared from then on; the synchronized getter keeps
     * two threads from creating two instances.
     */
    private static MessageNotifier sInstance;

    private final Context context;

    private MessageNotifier(Context context) {
        // Keeps the application context, so the shared instance never holds on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized MessageNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageNotifier(context);
        }
        return sInstance;
    }

    /** 提醒新消息：条数，及最后一条的内容 */
    public void notifyMessages(ArrayList<Message> messages) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Builders take a channel id only from API 26; older devices use the plain constructor and
        // no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The list must not be empty: for an empty list, size() - 1 is -1 and get throws.
        Message last = messages.get(messages.size() - 1);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.notify_new_messages, messages.size()))
                .setContentText(last.getContent() != null ? last.getContent() : last.getTitle())
                .setAutoCancel(true);
        // The fixed id 1 makes each call replace the earlier notification instead of adding a
        // second one.
        nm.notify(1, builder.build());
    }
}

/*
 * Background service that owns the MQTT connection for the user known at creation. It hands that
 * connection and a send listener to the shared send process, connects on a worker thread and
 * passes incoming batches to the dispatcher. It schedules a reconnect when the first connect fails
 * or the link drops. On each connect it queues resends and syncs read state.
 */
package cn.soldalix.groups.logic.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.ReconnectScheduler;
import cn.soldalix.groups.logic.ResendManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import java.util.ArrayList;

/**
 * 后台服务：登录用户的 MQTT 连接，收到的消息交给 MessageDispatcher，断开后定时重连
 */
public class CoreService extends Service implements MqttManager.Callback {

    /** 附件上传的结果 */
    public interface SendListener {
        void onSent(String userId, long localKey, long serverId, long ts);
    }

    private String userId;
    private MqttManager mqttManager;
    private ReconnectScheduler scheduler;
    private MessageDispatcher dispatcher;

    /** 即时消息的附件上传后，记下它在服务器上的 id */
    private final SendListener sendListener = new SendListener() {
        @Override
        public void onSent(String userId, long localKey, long serverId, long ts) {
            ContentValues values = new ContentValues(1);
            // Stores the server id as text in aId of the chat row whose _id equals localKey; if
            // that key is absent, no row changes.
            values.put("aId", String.valueOf(serverId));
            getContentResolver().update(MainUris.ChatContract.CONTENT_URI, values, "_id=?",
                    new String[]{String.valueOf(localKey)});
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        userId = UserInfo.getInstance().getUserId();
        // Stopping here happens before anything is built, which leaves mqttManager null for
        // onDestroy to check.
        if (userId == null) {
            stopSelf();
            return;
        }
        dispatcher = new MessageDispatcher(this);
        mqttManager = new MqttManager(userId, this);
        scheduler = new ReconnectScheduler(this, mqttManager);
        SendMessageProcess process = SendMessageProcess.getInstance(this);
        process.setMqttManager(mqttManager);
        process.setSendListener(sendListener);
        // Connecting runs off the main thread; if the first attempt leaves the link down, the
        // scheduler takes over the retries.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mqttManager.reconnect();
                if (!mqttManager.isConnected()) {
                    scheduler.scheduleReconnect();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // This is null only when onCreate returned early, in which case the scheduler was never
        // created either.
        if (mqttManager != null) {
            scheduler.cancelReconnect();
            mqttManager.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    /** 连接后重发失败的消息，并同步已读状态 */
    @Override
    public void onConnected() {
        ResendManager.getInstance(this).scheduleResend();
        SendMessageProcess.getInstance(this).syncReaded(userId);
    }

    @Override
    public void onMessages(ArrayList<MqttManager.ReceivedMessage> messages) {
        dispatcher.dispatchMessages(messages, userId);
    }

    @Override
    public void onConnectionLost() {
        scheduler.scheduleReconnect();
    }
}

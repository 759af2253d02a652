/*
 * Keeps one MQTT client for one user id. reconnect builds the client when none exists, connects
 * and subscribes to that user's topic; Paho then calls connectionLost and messageArrived, which
 * forward to the Callback. state is written both by callers and by Paho's callback thread.
 * reconnect and disconnect are synchronized against each other, and disconnect drops the client so
 * the next reconnect builds a fresh one. publish sends at QoS 1 with the blocking client and
 * reports to its listener once the call returns.
 */
package cn.soldalix.groups.logic.transport.mqtt;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import cn.soldalix.groups.utils.AppLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * MQTT 连接：订阅登录用户的主题 user/&lt;userId&gt;，发布消息。服务器地址取自系统属性 zdhp.mqtt，默认本机。
 */
public class MqttManager implements MqttCallback {

    private static final String TAG = "MqttManager";

    /** 未连接 */
    public static final int STATE_DISCONNECTED = 0;
    /** 正在连接 */
    public static final int STATE_CONNECTING = 1;
    /** 已连接 */
    public static final int STATE_CONNECTED = 2;

    /** 发布的消息送达后的回调 */
    public interface MessageListener {
        void onMqttMessage(Message message);
    }

    /** 连接、收到消息与连接断开的回调 */
    public interface Callback {
        void onConnected();

        void onMessages(ArrayList<ReceivedMessage> messages);

        void onConnectionLost();
    }

    /** 已送达的消息 */
    public static final class Message {
        private final String topic;
        private final Object payload;

        private Message(String topic, Object payload) {
            this.topic = topic;
            this.payload = payload;
        }

        public String getTopic() {
            return topic;
        }

        public Object getPayload() {
            return payload;
        }
    }

    /** 收到的消息 */
    public static final class ReceivedMessage {
        private final String body;

        ReceivedMessage(String body) {
            this.body = body;
        }

        /** @return 消息的 JSON，不是 JSON 时为 null */
        public JsonElement getJson() {
            try {
                return JsonParser.parseString(body);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private final String userId;
    private final Callback callback;
    private MqttClient client;
    /**
     * Volatile because connectionLost writes it on Paho's callback thread while getState may be
     * read on any other thread.
     */
    private volatile int state = STATE_DISCONNECTED;

    public MqttManager(String userId, Callback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    public static String getBrokerUrl() {
        return System.getProperty("zdhp.mqtt", "tcp://127.0.0.1:1883");
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public int getState() {
        return state;
    }

    /** 连接并订阅，在调用的线程上阻塞至完成 */
    public synchronized void reconnect() {
        if (isConnected()) {
            return;
        }
        state = STATE_CONNECTING;
        try {
            if (client == null) {
                // The client id joins the user id with System.nanoTime(), so each newly built
                // client gets a different id; in-flight messages are kept in memory only.
                client = new MqttClient(getBrokerUrl(), "zdhp-" + userId + "-" + System.nanoTime(), new MemoryPersistence());
                client.setCallback(this);
            }
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions between connections, and
            // every successful connect subscribes again below.
            options.setCleanSession(true);
            // Paho counts this timeout in seconds, so connect gives up after 10 s and throws into
            // the catch below.
            options.setConnectionTimeout(10);
            options.setUserName(userId);
            client.connect(options);
            client.subscribe("user/" + userId, 1);
            // CONNECTED is set only after both connect and subscribe succeed, and onConnected runs
            // while this method still holds the lock.
            state = STATE_CONNECTED;
            callback.onConnected();
        } catch (MqttException e) {
            AppLog.error(TAG, "connect error", e);
            state = STATE_DISCONNECTED;
        }
    }

    /** 断开连接 */
    public synchronized void disconnect() {
        state = STATE_DISCONNECTED;
        try {
            if (client != null) {
                // Waits up to 1000 ms for in-flight work and up to 1000 ms for the disconnect
                // itself; close then releases the client.
                client.disconnectForcibly(1000, 1000);
                client.close();
            }
        } catch (MqttException e) {
            AppLog.error(TAG, "disconnect error", e);
        }
        // Cleared even after an error, so the next reconnect always builds a new client.
        client = null;
    }

    /**
     * 发布消息，送达后以 payload 回调 listener
     */
    public void publish(String topic, byte[] body, String msgId, Object payload, MessageListener listener) {
        MqttMessage message = new MqttMessage(body);
        message.setQos(1);
        try {
            client.publish(topic, message);
            if (listener != null) {
                // Hands back the caller's payload object rather than the bytes sent; on failure
                // the error is only logged and the listener is not called.
                listener.onMqttMessage(new Message(topic, payload));
            }
        } catch (MqttException e) {
            AppLog.error(TAG, "publish " + msgId + " error", e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        state = STATE_DISCONNECTED;
        callback.onConnectionLost();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        ArrayList<ReceivedMessage> list = new ArrayList<ReceivedMessage>();
        // The payload bytes are decoded as UTF-8; JSON parsing is left to getJson, which parses
        // the body again on every call.
        list.add(new ReceivedMessage(new String(message.getPayload(), StandardCharsets.UTF_8)));
        callback.onMessages(list);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

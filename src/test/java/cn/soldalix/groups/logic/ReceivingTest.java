/*
 * Tests what reaches user 8's device while CoreService runs against the stub server. Before each
 * test the user logs in, the service is created, and the test waits until its MQTT connection is
 * up. After each test the same service is destroyed. The tests cover a group message sent by user
 * 7, a receipt and an IM chat with a voice file published directly on user/8, read rows being
 * published and then deleted, and reconnecting by alarm after the broker restarts. notification
 * reads notification id 1 for checking what was shown.
 */
package cn.soldalix.groups.logic;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.soldalix.groups.Await;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.ApiResponse;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.QueryResult;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest extends ServerTest {

    /**
     * The controller is kept so that disconnect destroys the same service instance that was
     * created.
     */
    private ServiceController<CoreService> service;

    @Before
    public void loginAndConnect() throws Exception {
        // Logging in comes before the service is created, because the MQTT connection the service
        // opens is awaited right after.
        UserInfo.getInstance().login("8", "13800000008");
        service = Robolectric.buildService(CoreService.class).create();
        awaitConnected();
    }

    /** Waits until the service's MQTT connection has subscribed the user's topic. */
    private void awaitConnected() throws Exception {
        // The private field is read by its name, mqttManager, so renaming the field breaks this
        // lookup.
        java.lang.reflect.Field f = CoreService.class.getDeclaredField("mqttManager");
        f.setAccessible(true);
        MqttManager manager = (MqttManager) f.get(service.get());
        Await.until(() -> manager.getState() == MqttManager.STATE_CONNECTED);
    }

    @After
    public void disconnect() {
        service.destroy();
    }

    private String notification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while notification 1 has not been posted, so a polling condition stays
        // false instead of throwing.
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    @Test
    public void groupMessageFromAnotherMemberArrivesAndIsNotified() throws Exception {
        Message message = Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\",\"userId\":7,\"content\":\"下午开班会\"}");
        // User 7 sends through the server, and the message is expected to arrive as a row read
        // back under userId 8 with st 0 and type 1, and as a notification.
        MessageManager.getInstance(context).sendMessage(message, "7", null);
        Await.until(() -> single(MessageManager.getMessageUri("10045"), "content", "userId=?", "8") != null);
        assertEquals("下午开班会", single(MessageManager.getMessageUri("10045"), "content", "userId=?", "8"));
        assertEquals("0", single(MainUris.GroupMessageContract.CONTENT_URI, "st", "userId=? AND type=?", "8", "1"));
        Await.until(() -> "下午开班会".equals(notification()));
    }

    @Test
    public void receiptAndImStateTakeTheirOwnPaths() throws Exception {
        // A receipt published raw on user/8 only has to produce a notification showing its
        // content.
        server.publish("user/8", JsonParser.parseString("{\"type\":\"1000\",\"subType\":\"1\",\"msgIds\":\"m1\",\"content\":\"李老师 已读\"}").getAsJsonObject());
        Await.until(() -> "李老师 已读".equals(notification()));

        // External storage is marked mounted before the voice upload.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File voice = new File(MGApp.getTempDir(), "v.amr");
        Files.write(voice.toPath(), new byte[]{9, 9});
        Await uploaded = new Await();
        AudioUploader.getInstance(context).send(voice.getPath(), "v.amr", null, null, uploaded);
        // The remote uri comes from the upload response, so the chat published next points at a
        // file the server really holds.
        String remote = ((ApiResponse) uploaded.event().getData()).getResult().getRemoteUri();

        server.publish("user/8", JsonParser.parseString("{\"content\":[{\"type\":\"1009\",\"id\":601,\"chatType\":\"1009\","
                + "\"fromUserId\":7,\"targetId\":8,\"content\":\"晚上好\",\"createTime\":\"2026-12-01 20:00:00\","
                + "\"attachments\":[{\"id\":3,\"fileType\":\"audio\",\"uri\":\"" + remote + "\",\"size\":2}]}]}").getAsJsonObject());
        // The published chat must be stored with ls -10 and notified. Its audio attachment must
        // then be downloaded: the file row appears under the file URL of the remote uri, and its
        // local file holds the 2 bytes that were uploaded.
        Await.until(() -> "-10".equals(single(MainUris.ImMessageContract.CONTENT_URI, "ls", "msgId=?", "601")));
        Await.until(() -> "晚上好".equals(notification()));
        Await.until(() -> single(MainUris.Files.CONTENT_URI, "lUri", "url=?", TransportCodec.toFileUrl(remote)) != null);
        byte[] downloaded = Files.readAllBytes(new File(single(MainUris.Files.CONTENT_URI, "lUri", "url=?",
                TransportCodec.toFileUrl(remote))).toPath());
        assertEquals(2, downloaded.length);
    }

    @Test
    public void readRowsArePublishedAndThenDeleted() throws Exception {
        // Chat 701 from user 7 in record 70 is saved as user 8's, then marked read.
        IMManager.getInstance(context).saveMessages(Arrays.asList(Message.fromJson(
                "{\"id\":701,\"chatType\":\"1009\",\"fromUserId\":7,\"recordId\":70,\"content\":\"收到请回复\"}")), "8");
        assertTrue(IMManager.updateMessageListToReaded(context, "1009", "7", "70", "8"));

        SendMessageProcess.getInstance(context).syncReaded("8");
        // Publishing read rows is complete once the row for 701 is gone from the group message
        // table.
        Await.until(() -> single(MainUris.GroupMessageContract.CONTENT_URI, "msgId", "msgId=?", "701") == null);

        Await read = new Await();
        new QueryService(context).fetchReadStatus("701", "g1", "8", read);
        // The reader is converted to JSON with the app's Gson, so its id can be read without
        // depending on its class.
        JsonObject reader = JsonParser.parseString(cn.soldalix.groups.utils.JsonUtils.getGson()
                .toJson(((QueryResult) read.event().getData()).getReadMembers().get(0))).getAsJsonObject();
        assertEquals("8", reader.get("id").getAsString());
    }

    @Test
    public void scheduledReconnectReconnectsAfterTheBrokerIsBack() throws Exception {
        // Once the broker stops, the service schedules an alarm to reconnect. The test waits for
        // that alarm, starts the broker, fires the alarm and waits for the connection, and the
        // server must then show user/8 subscribed again.
        server.stopBroker();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Await.until(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        server.startBroker();
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        awaitConnected();
        assertTrue(server.isSubscribed("user/8"));
    }
}

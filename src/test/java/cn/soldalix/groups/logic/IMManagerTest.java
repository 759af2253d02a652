/*
 * Tests IMManager against the stub server, with user 7 chatting with peer 8. It covers saving
 * local chats, sending them through SendMessageProcess over HTTP and MQTT, and recalling them from
 * both the device and the server. It also covers storing chats synced from the server, marking
 * them read, paging them and deleting them. syncChat supplies a session record and one incoming
 * chat for several of these tests. Extending ServerTest keeps the server running for the class and
 * resets the singletons after each test.
 */
package cn.soldalix.groups.logic;

import android.database.Cursor;

import com.google.gson.JsonArray;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.soldalix.groups.Await;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.data.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IMManagerTest extends ServerTest {

    /**
     * Each test gets its own test instance, and the singletons are reset afterwards, so each
     * test's manager comes from that test's application.
     */
    private final IMManager manager = IMManager.getInstance(context);

    /** A session record with peer 8, and an incoming chat from 8 with one photo. */
    private void syncChat() {
        // Message 500 carries recordType and becomes the session with target 8 (checked later
        // through rsId 500). Message 501 points to it through recordId 500 and carries attachment
        // 9 with uri "9".
        List<Message> synced = Arrays.asList(
                Message.fromJson("{\"id\":500,\"recordType\":\"1009\",\"targetId\":8,\"targetName\":\"王同学\","
                        + "\"createTime\":\"2026-12-01 08:00:00\",\"modifyTime\":\"2026-12-01 08:05:00\"}"),
                Message.fromJson("{\"id\":501,\"chatType\":\"1009\",\"fromUserId\":8,\"recordId\":500,\"type\":\"photo\",\"content\":\"在吗\","
                        + "\"createTime\":\"2026-12-01 08:05:00\",\"attachments\":[{\"id\":9,\"name\":\"a.jpg\",\"uri\":\"9\"}]}"));
        assertTrue(manager.saveMessages(synced, "7"));
    }

    @Test
    public void chatsSentWithABodyOrFromTheirRowReachTheReceiverOnceThenOneIsRecalled() throws Exception {
        UserInfo.getInstance().login("7", "13800000007");
        List<String> received = new CopyOnWriteArrayList<>();
        // A separate MQTT client subscribed to user/8 records every payload it receives as UTF-8
        // text. The list is copy-on-write because the MQTT callback thread adds to it while the
        // test thread reads it.
        MqttClient receiver = new MqttClient(server.getMqttUrl(), "receiver8", new MemoryPersistence());
        receiver.connect();
        receiver.subscribe("user/8", (topic, payload) -> received.add(new String(payload.getPayload(), StandardCharsets.UTF_8)));

        // withBody is later sent with its JSON. fromRow has no receiverId and is sent with a null
        // body, so its request has to be built from the stored row.
        Message withBody = Message.fromJson("{\"chatType\":\"1009\",\"targetId\":8,\"receiverId\":8,\"userId\":7,\"content\":\"你好\"}");
        DbUtils.MessageEntity first = manager.saveLocalMessage(withBody, "8", "1", "7");
        Message fromRow = Message.fromJson("{\"chatType\":\"1009\",\"targetId\":8,\"userId\":7,\"content\":\"在吗\"}");
        DbUtils.MessageEntity second = manager.saveLocalMessage(fromRow, "8", "1", "7");
        // A freshly saved local chat has ls "-12".
        assertEquals("-12", single(MainUris.ImMessageContract.CONTENT_URI, "ls", "_id=?", String.valueOf(first.getRowId())));

        SendMessageProcess process = SendMessageProcess.getInstance(context);
        process.sendIMMessageAsync(first.getRowId(), first.getMsgId(), "1009", "8", "7", withBody.toJson());
        process.sendIMMessageAsync(second.getRowId(), second.getMsgId(), "1009", "8", "7", null);
        // Waits until both rows have ls -15 and both payloads have reached the receiver. The next
        // asserts show that exactly two rows exist and the server holds exactly two chats, so
        // neither send was duplicated.
        Await.until(() -> "2".equals(single(MainUris.ImMessageContract.CONTENT_URI, "COUNT(*)", "ls=-15")) && received.size() == 2);
        assertEquals("2", single(MainUris.ImMessageContract.CONTENT_URI, "COUNT(*)", null));
        JsonArray chats = server.get("chats").getAsJsonArray();
        assertEquals(2, chats.size());
        assertTrue(received.toString(), String.join("", received).contains("你好") && String.join("", received).contains("在吗"));
        receiver.disconnect();

        // The first chat as the server stored it; its server id is the msgId the local row is
        // looked up by after the recall.
        Message stored = Message.fromJson(chats.get(0).getAsJsonObject());
        String serverId = String.valueOf(stored.getId());
        Await recalled = new Await();
        manager.recallChat(stored, 0, "7", recalled);
        recalled.event();
        // The recall removes the local row and shrinks the server's chat list from 2 to 1.
        assertNull(single(MainUris.ImMessageContract.CONTENT_URI, "_id", "msgId=?", serverId));
        assertEquals(1, server.get("chats").getAsJsonArray().size());
    }

    @Test
    public void aRecalledMailboxLetterLeavesTheContactTable() throws Exception {
        // A chat of type 1038 is stored in the contact table, keyed by the id the server assigned,
        // rather than in the table the other chats use.
        Message letter = Message.fromJson("{\"chatType\":\"1038\",\"receiverId\":8,\"userId\":7,\"content\":\"校长您好\"}");
        Await sent = new Await();
        manager.sendChat(letter, 0, "7", sent);
        sent.event();
        JsonArray chats = server.get("chats").getAsJsonArray();
        // The letter just sent is the last entry in the server's chat list.
        Message stored = Message.fromJson(chats.get(chats.size() - 1).getAsJsonObject());
        String serverId = String.valueOf(stored.getId());
        assertEquals("校长您好", single(MainUris.ImMessageContract.CONTACT_CONTENT_URI, "content", "msgId=?", serverId));

        Await recalled = new Await();
        manager.recallChat(stored, 0, "7", recalled);
        recalled.event();
        assertNull(single(MainUris.ImMessageContract.CONTACT_CONTENT_URI, "_id", "msgId=?", serverId));
    }

    @Test
    public void theServerCopyOfASentChatKeepsOnlyItsOwnLocalFiles() {
        Message local = Message.fromJson("{\"chatType\":\"1009\",\"targetId\":8,\"userId\":7,\"content\":\"两张图\","
                + "\"attachments\":[{\"name\":\"a.jpg\",\"uri\":\"/sdcard/a.jpg\"}]}");
        DbUtils.MessageEntity row = manager.saveLocalMessage(local, "8", "1", "7");
        // Setting rUri to "r-a" gives the local attachment the remote uri that the server copy
        // will list.
        android.content.ContentValues uploaded = new android.content.ContentValues();
        uploaded.put("rUri", "r-a");
        context.getContentResolver().update(MainUris.ChatContract.CONTENT_URI, uploaded, "msgId=?", new String[]{row.getMsgId()});

        // The server copy refers back to the local chat through refId and lists two attachments.
        // Only attachment 31, whose uri "r-a" matches the local row, keeps the local path;
        // attachment 32 ("r-b") is stored with no lUri.
        assertTrue(manager.saveMessages(Arrays.asList(Message.fromJson("{\"id\":900,\"refId\":\"" + local.getRefId()
                + "\",\"chatType\":\"1009\",\"fromUserId\":7,\"targetId\":8,\"content\":\"两张图\","
                + "\"attachments\":[{\"id\":31,\"uri\":\"r-a\"},{\"id\":32,\"uri\":\"r-b\"}]}")), "7"));
        assertEquals("/sdcard/a.jpg", single(MainUris.ChatContract.CONTENT_URI, "lUri", "aId=?", "31"));
        assertNull(single(MainUris.ChatContract.CONTENT_URI, "lUri", "aId=?", "32"));
    }

    @Test
    public void syncedChatIsStoredMarkedReadAndPaged() {
        syncChat();
        assertEquals("8", single(MainUris.SessionContract.CONTENT_URI, "wuId", "rsId=?", "500"));
        // After syncing, chat 501 has ls -10, and a type 3003 row in the group message table has
        // st 0.
        assertEquals("-10", single(MainUris.ImMessageContract.CONTENT_URI, "ls", "msgId=?", "501"));
        assertEquals("0", single(MainUris.GroupMessageContract.CONTENT_URI, "st", "msgId=? AND type=?", "501", "3003"));

        // Passing a null record id for peer 8 still marks chat 501: st changes from 0 to 1 and ls
        // from -10 to -11.
        assertTrue(IMManager.updateMessageListToReaded(context, "1009", "8", null, "7"));
        assertEquals("1", single(MainUris.GroupMessageContract.CONTENT_URI, "st", "msgId=?", "501"));
        assertEquals("-11", single(MainUris.ImMessageContract.CONTENT_URI, "ls", "msgId=?", "501"));

        // The page asks for up to 20 rows from offset 0 and gets the one synced chat. Column 6
        // holds its content and column 11 the uri "9" of its attachment.
        Cursor page = IMManager.MessageQuery.queryMessages(context, null, "500", "8", "1009", 20, 0, null, "7").getCursor();
        assertEquals(1, page.getCount());
        assertTrue(page.moveToNext());
        assertEquals("在吗", page.getString(6));
        assertEquals("9", page.getString(11));
        page.close();
    }

    @Test
    public void deletingAMessageOrASessionRemovesItsRows() {
        syncChat();
        // Deleting by msgId clears the message, attachment and group message rows for 501 at once.
        assertTrue(IMManager.deleteImMsgByMsgId(context, MainUris.ImMessageContract.CONTENT_URI, "501", "7"));
        assertNull(single(MainUris.ImMessageContract.CONTENT_URI, "_id", "msgId=?", "501"));
        assertNull(single(MainUris.ChatContract.CONTENT_URI, "_id", "msgId=?", "501"));
        assertNull(single(MainUris.GroupMessageContract.CONTENT_URI, "_id", "msgId=?", "501"));

        // syncChat runs again to restore the rows, so the session delete has something to remove.
        syncChat();
        // Deleting the session for peer 8 also removes the chats with cId 8 and attachment 9.
        IMManager.deleteIMSession(context, "8", "7");
        assertNull(single(MainUris.SessionContract.CONTENT_URI, "_id", "wuId=?", "8"));
        assertNull(single(MainUris.ImMessageContract.CONTENT_URI, "_id", "cId=?", "8"));
        assertNull(single(MainUris.ChatContract.CONTENT_URI, "_id", "aId=?", "9"));
    }
}

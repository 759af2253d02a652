/*
 * Tests the sending path for user 7 against the stub server. It covers a group message whose photo
 * and voice are uploaded before the message is sent, and a plain message sent directly with a
 * listener. It also covers sends that fail while the server URL points to a closed port and are
 * resent after ResendManager runs with the URL restored, and a reply whose photo is uploaded
 * first. The checks compare the local ls and status columns with what the server recorded.
 */
package cn.soldalix.groups.logic;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import cn.soldalix.groups.Await;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SendingTest extends ServerTest {

    private final Uri groupMessages = MessageManager.getMessageUri("10045");

    @Before
    public void login() {
        // Every test sends as user 7, so the login has to happen before each one.
        UserInfo.getInstance().login("7", "13800000007");
    }

    /**
     * The attachment's size is the file's length at this moment, so the file must be written
     * before this is called.
     */
    private static Attachment attachment(String type, File file) {
        Attachment a = new Attachment();
        a.setFileType(type);
        a.setLocalPath(file.getPath());
        a.setFileName(file.getName());
        a.setSize(file.length());
        return a;
    }

    /**
     * The server appends each message it receives, so the last entry is the one the test just
     * sent.
     */
    private JsonObject lastMessage() {
        JsonArray messages = server.get("messages").getAsJsonArray();
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    @Test
    public void groupMessageUploadsItsPhotoAndVoiceThenIsSent() throws Exception {
        File photo = new File(MGApp.getImageDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        File voice = new File(MGApp.getAudioDir(), "voice.amr");
        Files.write(voice.toPath(), new byte[]{4, 5});
        Message message = Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\",\"content\":\"今天的作业\"}");
        message.setAttachments(new ArrayList<Attachment>(Arrays.asList(attachment("photo", photo), attachment("audio", voice))));

        // The saved ClassDetail supplies the row id, group number and msgId used to send the
        // message and to look its row up.
        ClassDetail detail = MessageManager.getInstance(context).saveLocalMessage(message, "7");
        SendMessageProcess.getInstance(context).sendAsync(detail.getId(), detail.getGroupNumber(), "7");
        // The message row reaches ls -15 only after both attachments are uploaded and the message
        // is sent.
        Await.until(() -> "-15".equals(single(groupMessages, "ls", "msgId=?", detail.getMsgId())));

        JsonObject sent = lastMessage();
        assertEquals("今天的作业", sent.get("content").getAsString());
        JsonArray files = sent.getAsJsonArray("attachments");
        // The two attachments keep their order, photo then voice, and the server holds exactly the
        // bytes that were written: {1, 2, 3} and {4, 5}.
        assertEquals(2, files.size());
        assertArrayEquals(new byte[]{1, 2, 3}, server.file(files.get(0).getAsJsonObject().get("uri").getAsString()));
        assertArrayEquals(new byte[]{4, 5}, server.file(files.get(1).getAsJsonObject().get("uri").getAsString()));
        // MIN(ls) = 100 means every attachment row of this message has ls of at least 100.
        assertEquals("100", single(MainUris.ChatContract.ATTACHMENT_URI, "MIN(ls)", "msgId=?", detail.getMsgId()));
    }

    @Test
    public void messageWithoutAttachmentsIsSentDirectly() throws Exception {
        Message message = Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\",\"content\":\"明天放假\"}");
        ClassDetail detail = MessageManager.getInstance(context).saveLocalMessage(message, "7");
        Await sent = new Await();
        // A message without attachments is sent with a listener, and its row already has ls -15
        // when the event arrives.
        MessageManager.getInstance(context).sendMessage(message, "7", sent);
        sent.event();
        assertEquals("-15", single(groupMessages, "ls", "msgId=?", detail.getMsgId()));
        assertEquals("明天放假", lastMessage().get("content").getAsString());
    }

    @Test
    public void failedSendsAreMarkedAndResentOnceTheServerIsBack() throws Exception {
        // A reply row r1 with ls -12 is stored for sending, next to a group message saved the
        // usual way.
        context.getContentResolver().insert(MainUris.Replies.CONTENT_URI, values("rId", "r1", "mId", "100",
                "content", "收到", "fuId", "7", "userId", "7", "sTime", "1000", "ls", "-12"));
        Message message = Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\",\"content\":\"补发\"}");
        ClassDetail detail = MessageManager.getInstance(context).saveLocalMessage(message, "7");

        // Port 1 on localhost refuses connections, so both the reply and the message fail.
        // ServerTest's tearDown resets this property even if the test stops early.
        System.setProperty("zdhp.server", "http://127.0.0.1:1");
        SendMessageProcess.getInstance(context).sendReplyAsync("r1", "10045", "7");
        Await failed = new Await();
        MessageManager.getInstance(context).sendMessage(message, "7", failed);
        failed.event();
        // Each failed send sets its row's ls to -14, for the reply and for the message alike.
        Await.until(() -> "-14".equals(single(MainUris.Replies.CONTENT_URI, "ls", "rId=?", "r1")));
        assertEquals("-14", single(groupMessages, "ls", "msgId=?", detail.getMsgId()));

        System.setProperty("zdhp.server", server.getUrl());
        ResendManager.getInstance(context).scheduleResend();
        // After the URL is restored, scheduleResend must bring the message to ls -15 and the reply
        // to status 1. It must also leave no MessageFiles row for the message, and the server's
        // last reply must hold the reply's content.
        Await.until(() -> "-15".equals(single(groupMessages, "ls", "msgId=?", detail.getMsgId()))
                && "1".equals(single(MainUris.Replies.CONTENT_URI, "status", "rId=?", "r1")));
        assertNull(single(MainUris.MessageFiles.CONTENT_URI, "msgId", "msgId=?", detail.getMsgId()));
        JsonArray replies = server.get("replies").getAsJsonArray();
        assertEquals("收到", replies.get(replies.size() - 1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void replyWithAPhotoIsSentOnceThePhotoIsUploaded() throws Exception {
        File photo = new File(MGApp.getImageDir(), "reply.jpg");
        Files.write(photo.toPath(), new byte[]{6, 7});
        context.getContentResolver().insert(MainUris.Replies.CONTENT_URI, values("rId", "r2", "mId", "100",
                "content", "见附件", "fuId", "7", "userId", "7", "sTime", "1000", "ls", "-12"));
        // The photo's attachment row uses the reply id r2 as its msgId, which links it to the
        // reply.
        context.getContentResolver().insert(MainUris.ChatContract.ATTACHMENT_URI, values("msgId", "r2", "userId", "7",
                "lUri", photo.getPath(), "name", "reply.jpg", "fType", "photo", "ls", "-1"));

        SendMessageProcess.getInstance(context).sendReplyAsync("r2", "10045", "7");
        // Status 1 on r2 shows the reply was sent, and the server copy carries the uploaded photo
        // bytes {6, 7}.
        Await.until(() -> "1".equals(single(MainUris.Replies.CONTENT_URI, "status", "rId=?", "r2")));
        JsonArray replies = server.get("replies").getAsJsonArray();
        JsonObject reply = replies.get(replies.size() - 1).getAsJsonObject();
        assertEquals("见附件", reply.get("content").getAsString());
        assertArrayEquals(new byte[]{6, 7}, server.file(reply.getAsJsonArray("attachments").get(0).getAsJsonObject().get("uri").getAsString()));
    }

    /**
     * Keys and values alternate, so the count must be even, and every value is stored as a string,
     * for example "1000" for sTime.
     */
    private static android.content.ContentValues values(String... pairs) {
        android.content.ContentValues v = new android.content.ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put(pairs[i], pairs[i + 1]);
        }
        return v;
    }
}

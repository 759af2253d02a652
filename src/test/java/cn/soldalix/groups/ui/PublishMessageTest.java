/*
 * Drives the PublishMessage composer under Robolectric against the test server from ServerTest,
 * logged in as user 7 with group 10045 stored locally. Each test opens the screen through its
 * intent factories and acts on its views. It then checks the server's received messages, the
 * stored message row, toasts, dialogs or started activities. The server's message list is read as
 * a whole, so tests note its size first and look only at entries after it.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.Await;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.ui.view.FaceEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishMessageTest extends ServerTest {

    @Before
    public void loginWithAGroup() {
        // Both the login and the group row use user id 7, which ties the stored group to the
        // logged-in user.
        UserInfo.getInstance().login("7", "13800000007");
        ContentValues group = new ContentValues();
        group.put("userId", "7");
        group.put("number", "10045");
        group.put("name", "三年级二班");
        group.put("type", "1");
        context.getContentResolver().insert(MainUris.Group.CONTENT_URI, group);
    }

    /**
     * A null type uses the plain intent; any other value opens the composer preset to that message
     * type. Both intents target group 10045, the one inserted in setup.
     */
    private Activity open(String type) {
        Intent intent = type == null ? PublishMessage.newIntent(context, "10045", "10045", "三年级二班", "1")
                : PublishMessage.newIntentWithType(context, "10045", "10045", "三年级二班", "1", type);
        return Robolectric.buildActivity(PublishMessage.class, intent).setup().get();
    }

    /**
     * Sends one touch at x 10, with down time and event time both set to now.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    /**
     * Before any message is sent the server has no messages key, so an empty array keeps size()
     * usable as a baseline.
     */
    private JsonArray sentMessages() {
        return server.get("messages") == null ? new JsonArray() : server.get("messages").getAsJsonArray();
    }

    @Test
    public void textFaceTopicAndClipAreSavedAndSent() throws Exception {
        int before = sentMessages().size();
        Activity activity = open(null);
        assertEquals("发布信息", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals("三年级二班", ((TextView) activity.findViewById(R.id.title_sub_text)).getText().toString());
        FaceEditText text = activity.findViewById(R.id.text);
        text.append("今天的作业");

        // Opening the face panel and clicking item 0 appends that face's bracketed text at the end
        // of the text.
        activity.findViewById(R.id.face).performClick();
        AdapterView<?> faces = activity.findViewById(R.id.face_panel);
        faces.performItemClick(null, 0, 0);
        assertEquals("今天的作业[微笑]", text.getText().toString());

        activity.findViewById(R.id.tag).performClick();
        // The tag button starts SelectTopic for result. Feeding back the text 数学 makes the
        // composer append it wrapped in # marks, followed by a trailing space.
        Intent topic = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectTopic.class.getName(), topic.getComponent().getClassName());
        shadowOf(activity).receiveResult(topic, Activity.RESULT_OK, new Intent().putExtra("text", "数学"));
        assertEquals("今天的作业[微笑]#数学# ", text.getText().toString());

        activity.findViewById(R.id.record).performClick();
        View record = activity.findViewById(R.id.press_to_record);
        // Pressing starts a recording, which must leave exactly one clip file in the audio folder.
        // The file is overwritten with three known bytes so the upload size can be checked after
        // release.
        touch(record, MotionEvent.ACTION_DOWN, 10);
        File[] clips = MGApp.getAudioDir().listFiles();
        assertEquals(1, clips.length);
        Files.write(clips[0].toPath(), new byte[]{9, 8, 7});
        touch(record, MotionEvent.ACTION_UP, 10);

        // Sending closes the screen at once while the send finishes in the background, hence the
        // wait for one new server message.
        activity.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(activity.isFinishing());
        Await.until(() -> sentMessages().size() == before + 1);
        JsonObject sent = sentMessages().get(before).getAsJsonObject();
        // The trailing space added after the topic is not in the sent content.
        assertEquals("今天的作业[微笑]#数学#", sent.get("content").getAsString());
        assertEquals("数学", sent.getAsJsonArray("tags").get(0).getAsString());
        JsonObject clip = sent.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("audio", clip.get("fileType").getAsString());
        // The uploaded audio file holds the three bytes written before release.
        assertEquals(3, server.file(clip.get("uri").getAsString()).length);
        // The stored row for the group is polled rather than read once, until its ls column reads
        // -15.
        Await.until(() -> "-15".equals(single(MessageManager.getMessageUri("10045"), "ls", null)));
    }

    @Test
    public void emptyContentIsRefusedAndBackWithContentAsksFirst() {
        Activity activity = open(null);
        int before = sentMessages().size();
        // With empty text, send only shows a toast: the screen stays open, no local row exists and
        // the server count is unchanged.
        activity.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(single(MessageManager.getMessageUri("10045"), "_id", null));
        assertEquals(before, sentMessages().size());

        ((TextView) activity.findViewById(R.id.text)).append("草稿");
        // Once text is typed, back asks with a dialog instead of closing. The dialog's positive
        // button, button1, confirms, and then the screen finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsPanelListsTheGroupsCategoriesAndSwitchesType() throws Exception {
        // Loads categories for user 7 and waits until the group's query returns them, so the panel
        // has data when it opens.
        new CategoryRepository(context).reload("7");
        Await.until(() -> CategoryRepository.queryCategories(context, "10045", "1", "7") != null);
        Activity activity = open(null);
        activity.findViewById(R.id.apps).performClick();
        AdapterView<?> apps = activity.findViewById(R.id.pager);
        assertEquals("普通信息", ((DbUtils.CategoryInfo) apps.getItemAtPosition(0)).getName());
        // Finds 通知 by name rather than by position, because only the first entry's place is pinned
        // by the assertion above.
        int notice = -1;
        for (int i = 0; i < apps.getCount(); i++) {
            if ("通知".equals(((DbUtils.CategoryInfo) apps.getItemAtPosition(i)).getName())) {
                notice = i;
            }
        }
        // Picking that category starts publishing again with message type 1016 and closes this
        // screen.
        apps.performItemClick(null, notice, notice);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("1016", next.getStringExtra("message_type"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachPlainTypePublishesWithItsTypeAndCourseTypesAreRefused() throws Exception {
        // Each type is opened and sent with content that names it. The check pairs content with
        // msgType inside one server record, so it holds whatever order the sends arrive in.
        String[] types = {"1002", "1004", "1006", "1007", "1019", "1020", "1034", "1040", "1041"};
        int before = sentMessages().size();
        for (String type : types) {
            Activity activity = open(type);
            ((TextView) activity.findViewById(R.id.text)).append("类型 " + type);
            activity.findViewById(R.id.title_right_img_btn).performClick();
        }
        Await.until(() -> sentMessages().size() == before + types.length);
        for (int i = 0; i < types.length; i++) {
            JsonObject sent = sentMessages().get(before + i).getAsJsonObject();
            assertEquals("类型 " + sent.get("msgType").getAsString(), sent.get("content").getAsString());
        }

        // Type 1031 is refused as soon as the screen opens: a toast points the user to the course
        // and the screen finishes without any input.
        Activity course = open("1031");
        assertEquals("请到课程中发布此类信息", ShadowToast.getTextOfLatestToast());
        assertTrue(course.isFinishing());
    }
}

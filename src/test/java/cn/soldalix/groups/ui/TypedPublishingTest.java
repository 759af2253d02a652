/*
 * Publishes each special message type through the composer and its pickers, then checks what the
 * server receives. Tests open PublishMessage preset to a type and try to send early to see the
 * validation toast. They then fill in the required fields, answer the picker screens through
 * Screens, send, and read the one new server message. The before count, taken at setup, marks
 * where new messages start. send also confirms a local row with the same type exists for the sent
 * msgId.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.Await;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.view.picker.DatePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TypedPublishingTest extends ServerTest {

    /**
     * Server message count at the start of a test; messages at or after this index belong to the
     * test.
     */
    private int before;

    @Before
    public void login() {
        UserInfo.getInstance().login("7", "13800000007");
        before = sent().size();
    }

    @After
    public void noFix() {
        System.clearProperty("baidu.latitude");
        System.clearProperty("baidu.longitude");
        System.clearProperty("baidu.address");
    }

    private JsonArray sent() {
        return server.get("messages") == null ? new JsonArray() : server.get("messages").getAsJsonArray();
    }

    private Activity open(String type, Intent extras) {
        Intent intent = PublishMessage.newIntentWithType(context, "10045", "10045", "三年级二班", "1", type);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(PublishMessage.class, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Sends, then waits for the server to hold the message, which is also stored locally. */
    private JsonObject send(Activity screen) throws InterruptedException {
        // The local row is looked up by the server message's msgId and must carry the same type.
        JsonObject message = sendOnly(screen);
        assertEquals(message.get("msgType").getAsString(),
                single(MessageManager.getMessageUri("10045"), "type", "msgId=?", message.get("msgId").getAsString()));
        return message;
    }

    /**
     * Clicks send and expects exactly one new server message, so a second message in the same test
     * needs before reset first.
     */
    private JsonObject sendOnly(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.title_right_img_btn).performClick();
        Await.until(() -> sent().size() == before + 1);
        return sent().get(before).getAsJsonObject();
    }

    /** A photo on the device, attached to the composer. */
    private void attachPhoto(Activity screen) throws java.io.IOException {
        // Four known bytes make the photo's upload checkable as length 4.
        java.io.File photo = new java.io.File(context.getCacheDir(), "photo.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        Screens.attachImage(screen, photo.getPath());
    }

    /** The uploaded file of the message's only attachment. */
    private byte[] uploaded(JsonObject message) {
        return server.file(message.getAsJsonArray("attachments").get(0).getAsJsonObject().get("uri").getAsString());
    }

    /**
     * Clicking send with a missing or invalid field must show the given toast and leave the screen
     * open.
     */
    private static void refused(Activity screen, String toast) {
        screen.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void compactCarriesItsNameAmountAndDates() throws Exception {
        Activity compact = open("1037", null);
        // With no contract name, sending is refused first.
        refused(compact, "请输入合同名称");
        type(compact, R.id.compact_name, "租赁合同");
        compact.findViewById(R.id.end_time_item).performClick();
        DatePicker picker = compact.findViewById(R.id.date_picker);
        // An end date of yesterday is rejected at the date picker, with a toast saying it may not
        // come before the signing date.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.setDate(yesterday.getTime());
        picker.findViewById(R.id.ok).performClick();
        assertEquals("结束日期不能早于签订日期", ShadowToast.getTextOfLatestToast());

        type(compact, R.id.text, "一年期");
        // 12.5 is refused as a contract amount, while 5000 passes.
        type(compact, R.id.compact_money, "12.5");
        refused(compact, "请输入正确的合同金额");
        type(compact, R.id.compact_money, "5000");
        // The extra field is a JSON string and is parsed here. The start date begins at 00:00:00
        // and the end date runs to 23:59:59.
        JsonObject extra = JsonParser.parseString(send(compact).get("extra").getAsString()).getAsJsonObject();
        assertEquals("租赁合同", extra.get("name").getAsString());
        assertEquals(5000, extra.get("money").getAsInt());
        assertTrue(extra.get("startDate").getAsString().endsWith("00:00:00"));
        assertTrue(extra.get("endDate").getAsString().endsWith("23:59:59"));
    }

    @Test
    public void courseMessageNeedsItsChapter() throws Exception {
        Activity course = open("1012", null);
        type(course, R.id.text, "预习");
        refused(course, "请选择章节");
        course.findViewById(R.id.chapter_item).performClick();
        // Picking the chapter in SelectCourseUnit sets the message title to the chapter name and
        // categoryId to 6.
        Screens.answer(course, SelectCourseUnit.class, units -> Screens.pick(units.findViewById(R.id.list), "第一章 分数"));
        JsonObject message = send(course);
        assertEquals("第一章 分数", message.get("title").getAsString());
        assertEquals(6, message.get("categoryId").getAsInt());
    }

    @Test
    public void noticeGoesToThePickedReceivers() throws Exception {
        Activity notice = open("1016", null);
        type(notice, R.id.text, "明天开家长会");
        refused(notice, "请输入通知标题");
        type(notice, R.id.title, "家长会");
        notice.findViewById(R.id.item).performClick();
        // The whole group is picked at first: leaving out one member leaves three receivers.
        Screens.answer(notice, SelectNoticeGroup.class, members -> {
            Screens.pick(members.findViewById(R.id.list), "王妈妈");
            members.findViewById(R.id.title_right_img_btn).performClick();
        });
        // The summary label shows the number of receivers left after the pick.
        assertEquals("3 人", ((TextView) notice.findViewById(R.id.value)).getText().toString());
        JsonObject message = send(notice);
        assertEquals("家长会", message.get("title").getAsString());
        JsonArray receipts = message.getAsJsonArray("receipts");
        assertEquals(3, receipts.size());
        // Member 10, the one left out, has no receipt. Receipts are typed cc and selectAll is sent
        // as 0.
        assertFalse(receipts.toString().contains("\"userId\":10"));
        assertEquals("cc", receipts.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("0", message.get("selectAll").getAsString());
    }

    @Test
    public void schoolNoticeCarriesItsColumn() throws Exception {
        Activity school = open("1011", null);
        type(school, R.id.text, "运动会");
        refused(school, "请输入公告标题");
        type(school, R.id.title, "秋季运动会");
        school.findViewById(R.id.item).performClick();
        // The picked column 班级新闻 gives categoryId 9.
        Screens.answer(school, SelectColumn.class, columns -> Screens.pick(columns.findViewById(R.id.list), "班级新闻"));
        assertEquals(9, send(school).get("categoryId").getAsInt());
    }

    @Test
    public void signInWithAPhotoCarriesItsTypeAndPlace() throws Exception {
        // These system properties must be set before the screen opens; the screen then shows their
        // address once it has loaded.
        System.setProperty("baidu.latitude", "23.1");
        System.setProperty("baidu.longitude", "113.3");
        System.setProperty("baidu.address", "广州市天河区");
        Activity sign = open("1033", null);
        Await.until(() -> "广州市天河区".equals(((TextView) sign.findViewById(R.id.address_value)).getText().toString()));
        // A sign type is required before sending.
        refused(sign, "请选择签到类型");
        sign.findViewById(R.id.sign_type_item).performClick();
        Screens.answer(sign, SelectSignType.class, types -> Screens.pick(types.findViewById(R.id.list), "课堂签到"));
        // With a photo, the message is sent again from its stored row and place.
        attachPhoto(sign);
        JsonObject message = send(sign);
        // The photo's four bytes are uploaded, and the sign type name, category 7 and latitude
        // 23.1 travel with the message.
        assertEquals(4, uploaded(message).length);
        assertEquals("课堂签到", message.get("signTypeName").getAsString());
        assertEquals(7, message.get("categoryId").getAsInt());
        assertEquals(23.1, message.getAsJsonObject("location").get("latitude").getAsDouble(), 0);
    }

    @Test
    public void weekLogWithAPhotoAndTrackSummaryPublish() throws Exception {
        Intent log = new Intent();
        PublishMessage.putTitle(log, "日志");
        // The title, a date string and msgId 77 go in as extras on top of the preset intent.
        PublishMessage.putData(log, "2026-12-14");
        PublishMessage.putMsgId(log, "77");
        Activity weekLog = open("1035", log);
        refused(weekLog, "请输入日志");
        type(weekLog, R.id.text, "完成了单元测验");
        attachPhoto(weekLog);
        // The second photo is gone once the first is up, so the upload fails; sent again, both go up.
        java.io.File second = new java.io.File(context.getCacheDir(), "second.jpg");
        java.nio.file.Files.write(second.toPath(), new byte[]{5, 6});
        Screens.attachImage(weekLog, second.getPath());
        // The second file is deleted right after clicking send, and the network toast marks the
        // failed attempt. The file is written again before sendOnly clicks send a second time.
        weekLog.findViewById(R.id.title_right_img_btn).performClick();
        second.delete();
        Await.until(() -> "网络不给力，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        java.nio.file.Files.write(second.toPath(), new byte[]{5, 6});
        JsonObject message = sendOnly(weekLog);
        // Both attachments arrive in picked order, with sizes 4 and 2 bytes.
        assertEquals(4, uploaded(message).length);
        assertEquals(2, server.file(message.getAsJsonArray("attachments").get(1).getAsJsonObject().get("uri").getAsString()).length);
        // The sent title is not the 日志 put in the intent, while content and the date string pass
        // through unchanged.
        assertEquals("周一日志", message.get("title").getAsString());
        assertEquals("完成了单元测验", message.get("content").getAsString());
        assertEquals("2026-12-14", message.get("data").getAsString());
        Await.until(weekLog::isFinishing);

        // Resets the baseline, since the week log already added one message.
        before = sent().size();
        Activity summary = open("1036", null);
        type(summary, R.id.text, "本周跟踪");
        assertEquals("1036", send(summary).get("msgType").getAsString());
    }

    @Test
    public void approvalTypePickedOpensTheApprovalWhichIsSent() throws Exception {
        // The approval picker is given the composer extras for type 1001, which it passes on to
        // the approval screen.
        Intent intent = new Intent(context, SelectApprovalType.class).putExtras(
                PublishMessage.newIntentWithType(context, "10045", "10045", "三年级二班", "1", "1001"));
        Activity types = Robolectric.buildActivity(SelectApprovalType.class, intent).setup().get();
        // Picking 请假 starts PublishApproval and finishes the picker. The approval's title and its
        // category 8 follow from that pick.
        Screens.pick(types.findViewById(R.id.list), "请假");
        Intent next = shadowOf(types).getNextStartedActivity();
        assertTrue(types.isFinishing());
        Activity approval = Robolectric.buildActivity(PublishApproval.class, next).setup().get();
        assertEquals("请假", ((TextView) approval.findViewById(R.id.title_text)).getText().toString());
        type(approval, R.id.text, "周五请假一天");
        JsonObject message = send(approval);
        assertEquals("请假", message.get("title").getAsString());
        assertEquals(8, message.get("categoryId").getAsInt());
    }

    @Test
    public void coursesArePickedOneOrMany() {
        // With a null list, SelectCourse picks one course and returns at once, giving id 11 for
        // 数学.
        Activity one = Robolectric.buildActivity(SelectCourse.class, SelectCourse.newIntent(context, null, "10045", "课程")).setup().get();
        Screens.pick(one.findViewById(R.id.list), "数学");
        assertEquals("11", shadowOf(one).getResultIntent().getStringExtra("category_id"));

        // With 10 preselected, picking 数学 adds 11. The result keeps the ids in selection order and
        // joins the names with 、.
        Activity many = Robolectric.buildActivity(SelectCourse.class, SelectCourse.newIntentWithList(context,
                new ArrayList<>(Collections.singletonList("10")), "10045", "课程")).setup().get();
        AdapterView<?> list = many.findViewById(R.id.list);
        Screens.pick(list, "数学");
        many.findViewById(R.id.title_right_img_btn).performClick();
        Intent result = shadowOf(many).getResultIntent();
        assertEquals(java.util.Arrays.asList("10", "11"), result.getStringArrayListExtra("selected_ids_out"));
        assertEquals("语文、数学", result.getStringExtra("text"));
    }
}

/*
 * Tests picking group members on GroupMembers and sending them back to PublishMessage as mentions,
 * as well as the select-all path. It also covers encouragement, where students are picked on
 * PublishMessage and the evaluation is published through PublishEvaluation. Every test logs in
 * user 7 first and confirms screens with the title bar's right button. Results from a picker are
 * handed to the calling screen by hand with receiveResult, and what was sent is read from the test
 * server's "messages" array through lastSent.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.Await;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.TextPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembersTest extends ServerTest {

    @Before
    public void login() {
        UserInfo.getInstance().login("7", "13800000007");
    }

    /**
     * Returns the newest entry of the server's "messages" array, so it needs at least one message
     * to be there; callers wait for that first.
     */
    private JsonObject lastSent() {
        JsonArray messages = server.get("messages").getAsJsonArray();
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    @Test
    public void membersPickedWithTheAtButtonBecomeMentions() throws Exception {
        Activity publish = Robolectric.buildActivity(PublishMessage.class,
                PublishMessage.newIntent(context, "10045", "10045", "三年级二班", "1")).setup().get();
        TextView text = publish.findViewById(R.id.text);
        // A typed @ whose picker is left, or picks no one, stays when the @ button adds a member later.
        for (Intent none : new Intent[]{null, new Intent().putExtra("text", "[]")}) {
            text.setText("");
            // Typing @ starts the member picker for a result, which the receiveResult call below
            // takes from the queue.
            text.append("@");
            shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent,
                    none == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, none);
            publish.findViewById(R.id.at).performClick();
            shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("text", "[{\"id\":\"8\",\"name\":\"王同学\"}]"));
            // The typed @ is kept, and the picked member is added after it as "@王同学 ", giving
            // "@@王同学 ".
            assertEquals("@@王同学 ", text.getText().toString());
        }
        text.setText("");

        publish.findViewById(R.id.at).performClick();
        ShadowActivity.IntentForResult started = shadowOf(publish).getNextStartedActivityForResult();
        Activity members = Robolectric.buildActivity(GroupMembers.class, started.intent).setup().get();
        ListView list = members.findViewById(R.id.list);
        Screens.pick(list, "王同学");
        Screens.pick(list, "李同学");
        members.findViewById(R.id.title_right_img_btn).performClick();
        Intent result = shadowOf(members).getResultIntent();
        // The default of true makes this fail unless the extra is present and false.
        assertFalse(result.getBooleanExtra("select_all", true));
        shadowOf(publish).receiveResult(started.intent, Activity.RESULT_OK, result);

        // Each picked name is inserted as "@name" followed by a space.
        assertEquals("@王同学 @李同学 ", text.getText().toString());
        publish.findViewById(R.id.title_right_img_btn).performClick();
        Await.until(() -> server.get("messages") != null);
        // The sent message carries the picked ids as notifyUserIds and the content without the
        // trailing space.
        assertEquals("[\"8\",\"9\"]", lastSent().get("notifyUserIds").toString());
        assertEquals("@王同学 @李同学", lastSent().get("content").getAsString());
    }

    @Test
    public void selectAllReturnsEveryMember() throws Exception {
        Intent intent = GroupMembers.createIntent(context, "10045", "10045", "三年级二班", true, null, null);
        GroupMembers.setSelectMode(intent);
        Activity members = Robolectric.buildActivity(GroupMembers.class, intent).setup().get();
        ListView list = members.findViewById(R.id.list);
        // The list loads after setup, so the test waits for its five rows.
        Await.until(() -> list.getCount() == 5);
        // Pressing the group view selects every member before confirming.
        members.findViewById(R.id.group).performClick();
        members.findViewById(R.id.title_right_img_btn).performClick();
        Intent result = shadowOf(members).getResultIntent();
        assertTrue(result.getBooleanExtra("select_all", false));
        // The "text" extra is a JSON array, and it holds four members.
        assertEquals(4, com.google.gson.JsonParser.parseString(result.getStringExtra("text")).getAsJsonArray().size());
    }

    @Test
    public void encouragementPicksStudentsAndPublishesTheEvaluation() throws Exception {
        Activity encourage = Robolectric.buildActivity(PublishMessage.class,
                PublishMessage.newIntentWithType(context, "10045", "10045", "三年级二班", "1", "1005")).setup().get();
        ListView list = encourage.findViewById(R.id.list);
        // The rows and the group item both appear after loading, so the wait checks for both.
        Await.until(() -> list.getCount() == 3 && encourage.findViewById(R.id.item).getVisibility() == View.VISIBLE);
        assertEquals("二班一组", ((TextView) encourage.findViewById(R.id.name)).getText().toString());
        encourage.findViewById(R.id.item).performClick();
        assertEquals(SelectClassGroup.class.getName(),
                shadowOf(encourage).getNextStartedActivityForResult().intent.getComponent().getClassName());

        encourage.findViewById(R.id.title_right_img_btn).performClick();
        // Confirming with no student picked shows a toast and keeps the screen open.
        assertEquals("请选择要表扬的学生", ShadowToast.getTextOfLatestToast());
        assertFalse(encourage.isFinishing());

        Screens.pick(list, "王同学");
        Screens.pick(list, "李同学");
        encourage.findViewById(R.id.title_right_img_btn).performClick();
        Intent evaluation = shadowOf(encourage).getNextStartedActivity();
        // With two students picked, confirming starts PublishEvaluation.
        assertEquals(PublishEvaluation.class.getName(), evaluation.getComponent().getClassName());

        Activity publish = Robolectric.buildActivity(PublishEvaluation.class, evaluation).setup().get();
        // The subtitle joins the picked names with "、".
        assertEquals("王同学、李同学", ((TextView) publish.findViewById(R.id.title_sub_text)).getText().toString());
        ((TextView) publish.findViewById(R.id.text)).append("上课认真");
        publish.findViewById(R.id.title_right_img_btn).performClick();
        // The wait also checks msgType, so it ends only once the newest message is the evaluation
        // itself.
        Await.until(() -> server.get("messages") != null && lastSent().has("msgType")
                && "1005".equals(lastSent().get("msgType").getAsString()));
        assertEquals("上课认真", lastSent().get("content").getAsString());
        // There is one receipt per picked student, and the local message table stores the message
        // with type 1005.
        assertEquals(2, lastSent().getAsJsonArray("receipts").size());
        assertEquals("1005", single(MessageManager.getMessageUri("10045"), "type", "content=?", "上课认真"));
    }
}

/*
 * Drives the app's screens in Robolectric against the test server. It covers registration,
 * creating a group by name and joining it by number, and a set of list and detail screens fed from
 * data the app's managers stored locally. open builds each screen, rows reads a list's contents
 * and ok presses the title bar's right button to confirm. Where a screen loads over the network,
 * the test waits with Await.until before checking. Whether a user is logged in through UserInfo
 * decides whether GroupEntry sends the user on to Register.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.Await;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.NoticeSender;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryAndScreensTest extends ServerTest {

    /**
     * setup() creates, starts and resumes the activity, so its views are laid out and can be
     * checked as soon as this returns.
     */
    private static Activity open(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts at the header count, so header views are left out and only adapter items are
     * compared, each by its string form.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return rows;
    }

    private static void ok(Activity screen) {
        screen.findViewById(R.id.title_right_img_btn).performClick();
    }

    @Test
    public void aNewUserRegistersThenReturnsToGroupEntry() throws Exception {
        Activity entry = open(GroupEntry.class, new Intent(context, GroupEntry.class));
        assertEquals("创建或加入群组", ((TextView) entry.findViewById(R.id.title_text)).getText().toString());
        // With no user logged in, opening GroupEntry at once starts Register.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());

        Activity register = open(Register.class, next);
        EditText mobile = register.findViewById(R.id.text);
        mobile.setText("1380000");
        ok(register);
        // A seven-digit number is rejected with a toast, and no user id is set.
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertNull(UserInfo.getInstance().getUserId());

        mobile.setText("13912345678");
        ok(register);
        // Register finishes only after the server has answered, so the test waits for isFinishing
        // instead of checking at once.
        Await.until(register::isFinishing);
        String userId = UserInfo.getInstance().getUserId();
        // The server's user record, keyed by the new id, must hold the number typed in.
        assertEquals("13912345678", server.get("users").getAsJsonObject().getAsJsonObject(userId).get("mobile").getAsString());
        assertEquals("13912345678", UserInfo.getInstance().getCurrentUser());
        // Once a user exists, a freshly opened GroupEntry starts no other activity.
        assertNull(shadowOf(open(GroupEntry.class, new Intent(context, GroupEntry.class))).getNextStartedActivity());
    }

    @Test
    public void aGroupCreatedByNameIsFoundByItsNumberAndJoined() throws Exception {
        UserInfo.getInstance().login("7", "13800000007");
        Activity create = open(GroupEntry.class, new Intent(context, GroupEntry.class));
        create.findViewById(R.id.btn).performClick();
        // Pressing create with an empty name shows a toast and creates nothing.
        assertEquals("请输入群组的名字", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.create).findViewById(R.id.text)).setText("四年级一班");
        create.findViewById(R.id.btn).performClick();
        Await.until(create::isFinishing);
        // The new group's number comes back in the result under "group_id", and the local Group
        // table maps that number to the name typed.
        String number = shadowOf(create).getResultIntent().getStringExtra("group_id");
        assertEquals("四年级一班", single(cn.soldalix.groups.logic.db.MainUris.Group.CONTENT_URI, "name", "number=?", number));

        UserInfo.getInstance().login("8", "13800000008");
        Activity join = open(GroupEntry.class, new Intent(context, GroupEntry.class));
        ((EditText) join.findViewById(R.id.join).findViewById(R.id.text)).setText("10045");
        join.findViewById(R.id.img_btn).performClick();
        // Searching by number starts GroupInfo for a result once the server answers. peek waits
        // without taking the intent off the queue, so the get on the next line still finds it.
        Await.until(() -> shadowOf(join).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult found = shadowOf(join).getNextStartedActivityForResult();
        Activity info = open(GroupInfo.class, found.intent);
        // GroupInfo shows a value from the server's data for group 10045.
        assertEquals("请按时交作业", ((TextView) info.findViewById(R.id.value)).getText().toString());
        info.findViewById(R.id.btn).performClick();
        Await.until(info::isFinishing);
        // Robolectric does not route results between activities built apart, so GroupInfo's result
        // is handed to GroupEntry by hand; GroupEntry then finishes with the joined number.
        shadowOf(join).receiveResult(found.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(join.isFinishing());
        assertEquals("10045", shadowOf(join).getResultIntent().getStringExtra("group_id"));
    }

    @Test
    public void theRemainingScreensListWhatTheAppStored() throws Exception {
        UserInfo.getInstance().login("7", "13800000007");
        ArrayList<Message> notices = new ArrayList<>(Arrays.asList(
                Message.fromJson("{\"id\":90,\"groupNo\":\"10045\",\"title\":\"放假\",\"content\":\"周五放假\"}")));
        // handleNotices stores the notices for user "7", and NotifyList shows each one as
        // "title：content".
        NoticeSender.getInstance(context).handleNotices(notices, "7");
        Activity notify = open(NotifyList.class, NotifyList.newIntent(context, "10045", "10045", "三年级二班", "1"));
        assertEquals(List.of("放假：周五放假"), rows(notify.findViewById(R.id.list)));
        Intent onlyNew = NotifyList.putShowOnlyNew(NotifyList.newIntent(context, "10045", "10045", "三年级二班", "1"));
        // Under putShowOnlyNew, the notice the first list already showed does not appear.
        assertEquals(List.of(), rows(open(NotifyList.class, onlyNew).findViewById(R.id.list)));
        NoticeSender.getInstance(context).handleNotices(new ArrayList<>(Arrays.asList(
                Message.fromJson("{\"id\":91,\"groupNo\":\"10045\",\"title\":\"补课\",\"content\":\"周六补课\"}"))), "7");
        // A notice handled later does appear under the same new-only intent.
        assertEquals(List.of("补课：周六补课"), rows(open(NotifyList.class, onlyNew).findViewById(R.id.list)));

        // In each pair, the first message is a session record of type 1009 or 1038. The second is
        // a chat message whose recordId points to that record; both are saved for user 7.
        IMManager.getInstance(context).saveMessages(Arrays.asList(
                Message.fromJson("{\"id\":500,\"recordType\":\"1009\",\"targetId\":8,\"targetName\":\"王同学\",\"groupNo\":\"10045\","
                        + "\"createTime\":\"2026-12-01 08:00:00\",\"modifyTime\":\"2026-12-01 08:05:00\"}"),
                Message.fromJson("{\"id\":501,\"chatType\":\"1009\",\"fromUserId\":8,\"recordId\":500,\"content\":\"在吗\","
                        + "\"createTime\":\"2026-12-01 08:05:00\"}")), "7");
        IMManager.getInstance(context).saveMessages(Arrays.asList(
                Message.fromJson("{\"id\":600,\"recordType\":\"1038\",\"targetId\":9,\"targetName\":\"李同学\",\"groupNo\":\"10045\","
                        + "\"createTime\":\"2026-12-01 09:00:00\",\"modifyTime\":\"2026-12-01 09:05:00\"}"),
                Message.fromJson("{\"id\":601,\"chatType\":\"1038\",\"fromUserId\":9,\"recordId\":600,\"content\":\"校长您好\","
                        + "\"createTime\":\"2026-12-01 09:05:00\"}")), "7");
        // Each lists its own kind of session only.
        assertEquals(List.of("王同学：在吗"), rows(open(PSessionList.class, PSessionList.newIntent(context, "10045")).findViewById(R.id.list)));
        assertEquals(List.of("李同学：校长您好"), rows(open(SchoolMailBox.class, new Intent(context, SchoolMailBox.class)).findViewById(R.id.list)));
        // Made again, as on rotation, a list screen holds its one list.
        assertEquals(1, ((FragmentActivity) Robolectric.buildActivity(NotifyList.class, onlyNew).setup().recreate().get())
                .getSupportFragmentManager().getFragments().size());
        // recreate destroys and rebuilds the activity, and exactly one fragment afterwards shows
        // the list fragment was not added a second time.
        assertEquals(1, ((FragmentActivity) Robolectric.buildActivity(PSessionList.class, PSessionList.newIntent(context, "10045"))
                .setup().recreate().get()).getSupportFragmentManager().getFragments().size());

        Activity person = open(PersonInfo.class, PersonInfo.newIntent(context, "8", "10045", "王同学", false));
        ListView personRows = person.findViewById(R.id.list);
        // PersonInfo fills its rows after a network load, so the test waits for all four rows.
        Await.until(() -> personRows.getCount() == 4);
        assertEquals(List.of("名字：王同学", "身份：学生", "个人空间", "备注"), rows(personRows));

        MessageManager.getInstance(context).saveLocalMessage(Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\",\"content\":\"下周春游\"}"), "7");
        Activity space = open(PersonSpace.class, PersonSpace.newIntent(context, "7", "10045", "10045", "三年级二班", "张老师", null, "1"));
        // A message saved locally for user 7 shows in that user's space after a "资料" row.
        assertEquals(List.of("资料", "下周春游"), rows(space.findViewById(R.id.list)));
        ((AdapterView<?>) space.findViewById(R.id.list)).performItemClick(null, 0, 0);
        // Tapping the first row starts an activity flagged with from_person_space.
        assertTrue(shadowOf(space).getNextStartedActivity().getBooleanExtra("from_person_space", false));

        Activity memo = open(PersonMemoInfo.class, PersonMemoInfo.newIntent(context, "8"));
        ((EditText) memo.findViewById(R.id.text)).setText("数学课代表");
        ok(memo);
        // Reopening the memo for the same person id shows the saved text, so it was stored and not
        // just kept by the screen.
        assertEquals("数学课代表", ((EditText) open(PersonMemoInfo.class, PersonMemoInfo.newIntent(context, "8"))
                .findViewById(R.id.text)).getText().toString());

        ListView classes = open(SchoolInfo.class, SchoolInfo.newIntent(context, "10045", "三年级二班")).findViewById(R.id.list);
        // SchoolInfo loads its class list from the server, hence the wait for one row.
        Await.until(() -> classes.getCount() == 1);
        assertEquals(List.of("二班一组"), rows(classes));

        Activity subscribers = open(SearchSubscriber.class, SearchSubscriber.newIntent(context));
        ((cn.soldalix.groups.ui.view.SearchBar) subscribers.findViewById(R.id.search_bar)).getEditText().setText("家长");
        ListView found = subscribers.findViewById(R.id.list);
        // The search answer comes over the network, so the wait is on the row count; the screen
        // stays open afterwards.
        Await.until(() -> rows(found).size() == 1);
        assertEquals(List.of("家长学堂"), rows(found));
        assertFalse(subscribers.isFinishing());
    }
}

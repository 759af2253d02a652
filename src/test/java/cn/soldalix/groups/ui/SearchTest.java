/*
 * Exercises message search and the read-receipt list against the test server, as user 7 in group
 * 10045. Setup seeds four messages through MessageManager only while the server has no messages
 * yet, so every test reads the same seeded set. Tests open SearchMessage with options, trigger a
 * search, wait for result rows, and then inspect the rows' spans or the activities they start. The
 * last test posts a read receipt over MQTT and reads it back in ReadMember.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.google.gson.JsonArray;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.Await;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.ChatMessage;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.ImageTagSpan;
import cn.soldalix.groups.ui.view.TopicHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServerTest {

    @Before
    public void threeMessagesInTheGroup() throws Exception {
        UserInfo.getInstance().login("7", "13800000007");
        // The null check makes seeding run once. Later tests see the same four messages, one with
        // a #期末# topic and one with an image tag.
        if (server.get("messages") == null) {
            for (String content : new String[]{"明天考数学", "数学作业 #期末# 复习", "语文课文", "看图 {/i_9}"}) {
                // Each message gets a fresh Await passed to sendMessage, and is built from a JSON
                // stub for group 10045 with msgType 1.
                Await sent = new Await();
                Message message = Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\"}");
                message.setContent(content);
                MessageManager.getInstance(context).sendMessage(message, "7", sent);
                sent.event();
            }
        }
    }

    /**
     * Builds search options for group 10045 and passes type and label through. In the tests below,
     * the title button searches for the given label.
     */
    private Activity search(int type, String label) {
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions("10045", "10045", "1", "三年级二班");
        options.setType(type);
        options.setLabel(label);
        return Robolectric.buildActivity(SearchMessage.class, SearchMessage.newIntent(context, options)).setup().get();
    }

    /**
     * Keeps only ChatMessage items, so any other kind of row in the list is skipped when comparing
     * contents.
     */
    private static List<String> listed(ListView list) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ChatMessage) {
                contents.add(((ChatMessage) list.getItemAtPosition(i)).getContent());
            }
        }
        return contents;
    }

    @Test
    public void keywordSearchListsTheMessagesWithTheWord() throws Exception {
        Activity activity = search(0, null);
        EditText edit = activity.findViewById(R.id.text);
        edit.setText("数学");
        // The IME search action on the field runs the query. 数学 matches two of the four seeded
        // messages, listed in the order they were seeded.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = activity.findViewById(R.id.message_list);
        Await.until(() -> listed(list).size() == 2);
        assertEquals(List.of("明天考数学", "数学作业 #期末# 复习"), listed(list));
    }

    @Test
    public void aTopicTappedInAFoundMessageOpensTheTopicSearch() throws Exception {
        Activity activity = search(0, "期末");
        activity.findViewById(R.id.title_right_btn).performClick();
        ListView list = activity.findViewById(R.id.message_list);
        Await.until(() -> listed(list).size() == 1);
        // Builds the last row fresh from the adapter to reach its content TextView and the spans
        // on it.
        TextView content = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        // Clicking the topic span starts a new SearchMessage, built here from the started intent.
        // Its title shows the topic in # marks, and it lists only the one matching message.
        text.getSpans(0, text.length(), TopicHelper.TopicSpan.class)[0].onClick(content);
        Activity topic = Robolectric.buildActivity(SearchMessage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("#期末#", ((TextView) topic.findViewById(R.id.title_text_1)).getText().toString());
        ListView found = topic.findViewById(R.id.message_list);
        Await.until(() -> listed(found).size() == 1);
        assertEquals("数学作业 #期末# 复习", listed(found).get(0));
    }

    @Test
    public void anImageTagInAFoundMessageShowsItsImageAndOpensTheViewer() throws Exception {
        Activity activity = search(0, "看图");
        activity.findViewById(R.id.title_right_btn).performClick();
        ListView list = activity.findViewById(R.id.message_list);
        Await.until(() -> listed(list).size() == 1);
        View row = list.getAdapter().getView(list.getCount() - 1, null, list);
        TextView content = row.findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        // The {/i_9} tag in the content is rendered as one ImageTagSpan. Its click starts
        // ViewImages through the application rather than the activity, with one entry in the
        // images extra.
        assertEquals(1, text.getSpans(0, text.length(), ImageTagSpan.class).length);
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewImages.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, ((ArrayList<?>) viewer.getSerializableExtra("images")).size());
    }

    @Test
    public void withoutAGroupTheScreenCloses() {
        // A null second option makes the screen finish during setup.
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions("10045", null, "1", "三年级二班");
        Activity activity = Robolectric.buildActivity(SearchMessage.class, SearchMessage.newIntent(context, options)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readMemberListsWhoseReceiptsTheServerRecorded() throws Exception {
        JsonArray messages = server.get("messages").getAsJsonArray();
        String msgId = messages.get(0).getAsJsonObject().get("id").getAsString();
        // Member 8 connects as its own MQTT client and publishes, with QoS 1, a read receipt for
        // the first seeded message on sys/readed. The wait below holds until the server records it
        // under that message id.
        MqttClient member = new MqttClient(server.getMqttUrl(), "member8", new MemoryPersistence());
        member.connect();
        member.publish("sys/readed", ("{\"userId\":8,\"msgIds\":\"" + msgId + "\"}").getBytes(StandardCharsets.UTF_8), 1, false);
        member.disconnect();
        Await.until(() -> server.get("readers").getAsJsonObject().has(msgId));

        Intent intent = ReadMember.newIntent(context, msgId, "10045", "阅读情况");
        ReadMember.putSubTitle(intent, "明天考数学");
        Activity activity = Robolectric.buildActivity(ReadMember.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Six rows are expected: a read header, one reader, an unread header, and three further
        // members, all as plain string items.
        Await.until(() -> list.getCount() == 6);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        assertEquals(List.of("已读 1 人", "王同学", "未读 3 人", "张老师", "李同学", "王妈妈"), rows);
    }
}

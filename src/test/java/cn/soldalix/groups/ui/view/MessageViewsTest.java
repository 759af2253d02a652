/*
 * Renders PlanLogView and SectionIndexerView inside a bare activity and checks what they show. The
 * log test checks the spans built from one entry: a bold prefix, a face image and a topic. The
 * index test drives touches and the main looper clock to check that the letter overlay appears,
 * then hides on time.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cn.soldalix.groups.logic.model.ChatMessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageViewsTest {

    /**
     * JUnit makes a new test-class instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aLogIsShownWithItsBoldPrefixFacesAndTopics() {
        PlanLogView logs = new PlanLogView(activity, null);
        activity.setContentView(logs);
        ChatMessage.LogEntry entry = new ChatMessage.LogEntry();
        entry.setContent("完成了 [微笑] #数学#");
        logs.addLog("计划", entry);
        // Runs pending main-looper work before the first child TextView is read.
        shadowOf(Looper.getMainLooper()).idle();

        Spanned shown = (Spanned) ((TextView) logs.getChildAt(0)).getText();
        assertEquals("计划完成了 [微笑] #数学#", shown.toString());
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(3, shown.getSpanEnd(bold));
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
        assertEquals(1, shown.getSpans(0, shown.length(), TopicHelper.TopicSpan.class).length);
        // The text shown is also kept on the entry as its parsed content, with the same
        // characters.
        assertEquals(shown.toString(), entry.getParsedContent().toString());
    }

    @Test
    public void theIndexShowsTheTouchedLetterAndHidesItHalfASecondAfter() {
        SectionIndexerView index = new SectionIndexerView(activity, null);
        // Laid out at 100 by 270, so a touch at y 25 lands on the letter C.
        activity.setContentView(index, new FrameLayout.LayoutParams(100, 270));
        index.layout(0, 0, 100, 270);
        String[] picked = new String[1];
        index.setOnSectionListener(section -> picked[0] = section);
        long now = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 90, 25, 0));
        // Child 1 is the overlay that shows the touched letter.
        TextView overlay = (TextView) index.getChildAt(1);
        assertEquals("C", picked[0]);
        assertEquals("C", overlay.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 25, 0));
        // After release the overlay stays up for half a second: still visible at 400 ms, gone by
        // 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, overlay.getVisibility());
    }
}

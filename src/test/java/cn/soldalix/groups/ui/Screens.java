package cn.soldalix.groups.ui;

import android.app.Activity;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import cn.soldalix.groups.Await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the screens that a screen starts for result, as the user would. */
final class Screens {

    private Screens() {
    }

    /** Runs the activity the caller started for result, lets use act on it, and hands its result back. */
    static void answer(Activity caller, Class<? extends Activity> type, Consumer<Activity> use) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, started.intent).setup().get();
        use.accept(picker);
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits for the list to show an item whose text is name, and taps it. */
    static void pick(AdapterView<?> list, String name) {
        try {
            Await.until(() -> indexOf(list, name) >= 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        int i = indexOf(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static int indexOf(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String text = item instanceof cn.soldalix.groups.logic.transport.data.TextPart
                    ? ((cn.soldalix.groups.logic.transport.data.TextPart) item).getName() : String.valueOf(item);
            if (name.equals(text)) {
                return i;
            }
        }
        return -1;
    }
}

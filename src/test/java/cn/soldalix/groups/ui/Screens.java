package cn.soldalix.groups.ui;

import android.app.Activity;
import android.provider.MediaStore;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import cn.jalrovo.gz.zdhp.R;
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

    /** Picks the device's image at path with the composer's image button. */
    static void attachImage(Activity composer, String path) {
        Robolectric.setupContentProvider(PickersTest.MediaStoreImages.class, MediaStore.AUTHORITY);
        PickersTest.MediaStoreImages.PATHS.clear();
        PickersTest.MediaStoreImages.PATHS.add(path);
        composer.findViewById(R.id.pick_image).performClick();
        answer(composer, SelectImages.class, picker -> {
            ((AdapterView<?>) picker.findViewById(R.id.grid)).performItemClick(null, 1, 1);
            picker.findViewById(R.id.title_right_img_btn).performClick();
        });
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

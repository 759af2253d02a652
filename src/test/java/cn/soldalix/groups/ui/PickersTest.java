/*
 * Tests the pickers that PublishMessage opens: the image picker and camera feeding the image grid,
 * and the topic picker inserting at the cursor. It also covers the preview's limit on selection
 * and the web page screen's URL. MediaStoreImages is registered under the media store authority
 * and answers every query with the paths in PATHS, so SelectImages lists files the test wrote
 * itself. Every test logs in user 7 first, and picker results flow back into the PublishMessage
 * screen built by publish.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ServerTest;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickersTest extends ServerTest {

    /** The device's media store, holding the images of the test. */
    public static final class MediaStoreImages extends ContentProvider {

        /**
         * This list is static, so the test can fill it before the provider is queried; it is
         * shared across tests and therefore cleared before use.
         */
        static final ArrayList<String> PATHS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Builds one row per path, with the path as the row's only value; the selection, arguments
         * and order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String path : PATHS) {
                c.addRow(new Object[]{path});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void login() {
        UserInfo.getInstance().login("7", "13800000007");
    }

    /**
     * Writes a two-byte file in the cache directory and returns its path, since the pickers only
     * need the file to exist.
     */
    private String image(String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        Files.write(f.toPath(), new byte[]{1, 2});
        return f.getPath();
    }

    private Activity publish() {
        return Robolectric.buildActivity(PublishMessage.class,
                PublishMessage.newIntent(context, "10045", "10045", "三年级二班", "1")).setup().get();
    }

    @Test
    public void pickedAndCapturedImagesFillTheGridWhichViewsAndDeletesThem() throws Exception {
        // Registering under MediaStore.AUTHORITY sends media store queries to MediaStoreImages.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        MediaStoreImages.PATHS.clear();
        MediaStoreImages.PATHS.addAll(Arrays.asList(image("a.jpg"), image("b.jpg")));
        Activity activity = publish();
        AdapterView<?> grid = activity.findViewById(R.id.image_grid);

        activity.findViewById(R.id.pick_image).performClick();
        Screens.answer(activity, SelectImages.class, picker -> {
            AdapterView<?> images = picker.findViewById(R.id.grid);
            // Positions 1 and 2 are the two images; position 0 is the entry that starts the
            // camera, used further down.
            images.performItemClick(null, 1, 1);
            images.performItemClick(null, 2, 2);
            picker.findViewById(R.id.title_right_img_btn).performClick();
        });
        // The grid shows the two picked images plus two more cells.
        assertEquals(2 + 2, grid.getCount());

        grid.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // Tapping an image opens the viewer with both images in its "images" extra.
        assertEquals(2, ((ArrayList<?>) viewer.getSerializableExtra("images")).size());
        ViewGroup frame = Robolectric.buildActivity(ViewImages.class, viewer).setup().get().findViewById(R.id.content_frame);
        // The frame's first child holds a container with one view per image.
        ViewGroup shown = (ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        assertEquals(2, shown.getChildCount());

        grid.performItemClick(null, 3, 3);
        grid.performItemClick(null, 0, 0);
        // After tapping positions 3 and then 0, one image has gone from the grid.
        assertEquals(1 + 2, grid.getCount());

        // Position 1 now opens the picker again.
        grid.performItemClick(null, 1, 1);
        Screens.answer(activity, SelectImages.class, picker -> {
            ((AdapterView<?>) picker.findViewById(R.id.grid)).performItemClick(null, 0, 0);
            ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try {
                // The capture is simulated by writing a file into the app's image directory, named
                // after the output Uri's last path segment, then answering OK with no data.
                Files.write(new File(MGApp.getImageDir(), output.getLastPathSegment()).toPath(), new byte[]{3});
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        });
        // The captured photo brings the grid back to two images plus two cells.
        assertEquals(2 + 2, grid.getCount());
    }

    @Test
    public void aTopicUsedInTheGroupIsInsertedAtTheCursor() {
        Message used = Message.fromJson("{\"groupNo\":\"10045\",\"msgType\":\"1\",\"content\":\"复习 #期中考试# 的范围\"}");
        // Saving a message that contains #期中考试# makes that topic offered by the picker.
        MessageManager.getInstance(context).saveLocalMessage(used, "7");
        Activity activity = publish();
        TextView text = activity.findViewById(R.id.text);
        text.append("好");
        ((android.widget.EditText) text).setSelection(0);

        // The cursor was moved to the start, so the topic goes in before "好".
        activity.findViewById(R.id.tag).performClick();
        Screens.answer(activity, SelectTopic.class, picker -> {
            AdapterView<?> topics = picker.findViewById(R.id.list);
            assertEquals("期中考试", topics.getItemAtPosition(0));
            topics.performItemClick(null, 0, 0);
        });
        // The topic is inserted wrapped in # marks and followed by a space.
        assertEquals("#期中考试# 好", text.getText().toString());
    }

    @Test
    public void previewKeepsAtMostMaxCount() throws Exception {
        ArrayList<String> three = new ArrayList<>(Arrays.asList(image("a.jpg"), image("b.jpg"), image("c.jpg")));
        Activity preview = Robolectric.buildActivity(PreviewImages.class,
                PreviewImages.newIntent(context, three, false, true, 2)).setup().get();
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(2);
        preview.findViewById(R.id.checkbox).performClick();
        assertEquals("不能再选更多图片了", ShadowToast.getTextOfLatestToast());
        preview.findViewById(R.id.title_right_img_btn).performClick();
        String[] kept = shadowOf(preview).getResultIntent().getStringArrayExtra("selected_paths");
        // The result keeps only the first two paths, in their order.
        assertEquals(Arrays.asList(three.get(0), three.get(1)), Arrays.asList(kept));
    }

    @Test
    public void webPageLoadsTheServersPageWithTheGroup() {
        Intent intent = ViewWebPage.createIntent(context, "报表", server.getUrl() + "/rest/category/query/7.json");
        ViewWebPage.setGroupNumber(intent, "10045");
        Activity page = Robolectric.buildActivity(ViewWebPage.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web);
        // setGroupNumber makes the screen append groupNumber as a query parameter to the URL it
        // loads.
        assertEquals(server.getUrl() + "/rest/category/query/7.json?groupNumber=10045", shadowOf(web).getLastLoadedUrl());
    }
}

/*
 * Tests ClearManager under Robolectric for user 7 and group 10045. The helper methods insert
 * message and attachment rows through the content resolver, and attachment also writes a 1000-byte
 * file into the image directory. The tests show that clearExpiredData removes messages and
 * attachments older than thirty days, together with their files and image cache entries. They also
 * show that a group with a single old message keeps it, and that calculateCacheSize adds the
 * database file to the image and audio directories. This class does not extend ServerTest, so
 * tearDown resets the singletons itself.
 */
package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.net.Uri;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.Singletons;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.ImageCacheHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClearManagerTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The long literal matters, because 40
     * × DAY = 3,456,000,000 would overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private final Uri messages = MessageManager.getMessageUri("10045");

    @After
    public void tearDown() throws Exception {
        Singletons.reset();
    }

    /**
     * Inserts a group message owned by user 7 in group 10045 with the given creation time.
     */
    private void message(String msgId, long cTime) {
        ContentValues v = new ContentValues();
        v.put("msgId", msgId);
        v.put("userId", "7");
        v.put("gNo", "10045");
        v.put("cTime", cTime);
        context.getContentResolver().insert(messages, v);
    }

    /**
     * The returned file lets a test check whether clearing deleted it from disk, while the row's
     * rUri ties it to an image cache key.
     */
    private File attachment(String msgId, String name, String rUri, long cTime) throws Exception {
        File file = new File(MGApp.getImageDir(), name);
        Files.write(file.toPath(), new byte[1000]);
        ContentValues v = new ContentValues();
        v.put("msgId", msgId);
        v.put("userId", "7");
        v.put("lUri", file.getPath());
        v.put("rUri", rUri);
        v.put("cTime", cTime);
        context.getContentResolver().insert(MainUris.ChatContract.ATTACHMENT_URI, v);
        return file;
    }

    /**
     * Counts only user 7's rows, so rows of other users would not change the result.
     */
    private int count(Uri uri) {
        android.database.Cursor c = context.getContentResolver().query(uri, null, "userId=?", new String[]{"7"}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void clearsOnlyDataOlderThanThirtyDays() throws Exception {
        ContentValues group = new ContentValues();
        group.put("number", "10045");
        group.put("userId", "7");
        context.getContentResolver().insert(MainUris.Group.CONTENT_URI, group);
        // Forty days back, which is past the thirty-day limit the test checks.
        long old = System.currentTimeMillis() - 40 * DAY;
        for (int i = 0; i < 20; i++) {
            message("old" + i, old);
        }
        message("new", System.currentTimeMillis());
        File oldFile = attachment("old0", "old.jpg", "5", old);
        File newFile = attachment("new", "new.jpg", "6", System.currentTimeMillis());
        DiskCache cache = ImageCacheHolder.getInstance().getImageCache();
        // Stores a cache entry under the file URL of the old attachment's rUri "5", so the test
        // can later see that clearing removed it.
        cache.save(TransportCodec.toFileUrl("5"), new ByteArrayInputStream(new byte[10]), null);

        // Of 21 messages, the 20 old ones go and the new one stays. Of the two attachments, the
        // old one loses its row, its file and its cache entry.
        assertTrue(new ClearManager(context).clearExpiredData(context, "7"));
        assertEquals(1, count(messages));
        assertEquals(1, count(MainUris.ChatContract.ATTACHMENT_URI));
        assertFalse(oldFile.exists());
        assertTrue(newFile.exists());
        assertNull(DiskCacheUtils.findInCache(TransportCodec.toFileUrl("5"), cache));
    }

    @Test
    public void fewerThanTwentyMessagesAreKept() {
        ContentValues group = new ContentValues();
        group.put("number", "10045");
        group.put("userId", "7");
        context.getContentResolver().insert(MainUris.Group.CONTENT_URI, group);
        message("old", System.currentTimeMillis() - 40 * DAY);
        new ClearManager(context).clearExpiredData(context, "7");
        // A single forty-day-old message in the group is still present after clearing, as the test
        // name says for groups with fewer than twenty messages.
        assertNotNull(context.getContentResolver().query(messages, null, null, null, null));
        assertEquals(1, count(messages));
    }

    @Test
    public void cacheSizeCountsTheDatabaseAndTheDataDirectories() throws Exception {
        // Inserting an empty group row creates the main database, so MainV2.db has a non-zero
        // length to count.
        context.getContentResolver().insert(MainUris.Group.CONTENT_URI, new ContentValues());
        Files.write(new File(MGApp.getImageDir(), "a.jpg").toPath(), new byte[1500]);
        Files.write(new File(MGApp.getAudioDir(), "b.amr").toPath(), new byte[500]);
        long db = context.getDatabasePath("MainV2.db").length();
        // Expected: database length + 1500 + 500 = database length + 2000 bytes, formatted by
        // DraftStore.formatSize and compared as strings.
        assertEquals(DraftStore.formatSize(db + 2000), ClearManager.calculateCacheSize(context, "7"));
    }
}

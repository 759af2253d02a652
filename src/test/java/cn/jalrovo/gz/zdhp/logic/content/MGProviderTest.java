/*
 * Robolectric tests of the app's content provider through the application's ContentResolver. They
 * cover create, read, update and delete on a fixed table, per-group tables created on first
 * insert, and the session upsert with its last-message join. Batch rollback, errors for unknown
 * URIs and the key that suppresses change notifications are also tested. tearDown resets
 * Singletons so each test starts fresh.
 */
package cn.jalrovo.gz.zdhp.logic.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cn.soldalix.groups.Singletons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MGProviderTest {

    /**
     * Paths appended to this base select the provider's tables, such as "g" or "m/gno/20077".
     */
    private static final Uri BASE = Uri.parse("content://cn.jalrovo.gz.zdhp");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void tearDown() throws Exception {
        Singletons.reset();
    }

    private static Uri uri(String path) {
        return Uri.withAppendedPath(BASE, path);
    }

    /**
     * Takes key and value pairs in turn. Long and Boolean values keep their type, and any other
     * value is cast to String, so an Integer throws ClassCastException. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object o = pairs[i + 1];
            if (o instanceof Long) {
                v.put((String) pairs[i], (Long) o);
            } else if (o instanceof Boolean) {
                v.put((String) pairs[i], (Boolean) o);
            } else {
                v.put((String) pairs[i], (String) o);
            }
        }
        return v;
    }

    /**
     * Returns the first row's only column, or null when no row matches, and always closes the
     * cursor.
     */
    private String single(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[]{column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void fixedTableInsertQueryUpdateDelete() {
        Uri groups = uri("g");
        Uri row = resolver.insert(groups, values("number", "10045", "userId", "u1"));
        // The returned row URI ends in the new row id, which must be positive.
        assertTrue(Long.parseLong(row.getLastPathSegment()) > 0);
        assertEquals("10045", single(groups, "number", "userId=?", "u1"));

        // update and delete must each report one affected row for u1.
        assertEquals(1, resolver.update(groups, values("number", "10046"), "userId=?", new String[]{"u1"}));
        assertEquals("10046", single(groups, "number", "userId=?", "u1"));

        assertEquals(1, resolver.delete(groups, "userId=?", new String[]{"u1"}));
        assertNull(single(groups, "number", "userId=?", "u1"));
    }

    @Test
    public void perGroupTableIsCreatedOnFirstInsertOnly() {
        Uri messages = uri("m/gno/20077");
        // Before any insert the group's table does not exist: query returns null and update
        // touches nothing.
        assertNull(resolver.query(messages, null, null, null, null));
        assertEquals(0, resolver.update(messages, values("msgId", "x"), null, null));

        // This first insert creates the table for group 20077.
        resolver.insert(messages, values("msgId", "m1", "userId", "u1", "gNo", "20077", "cTime", 5L));
        assertEquals("m1", single(messages, "msgId", "gNo=? AND cTime<=?", "20077", "5"));
        assertEquals(1, resolver.update(messages, values("msgId", "m2"), "msgId=?", new String[]{"m1"}));
        assertEquals(1, resolver.delete(messages, "msgId=?", new String[]{"m2"}));

        Cursor names = resolver.query(MGProvider.getQueryTableNamesUri("Message"), null, null, null, null);
        ArrayList<String> found = new ArrayList<String>();
        while (names.moveToNext()) {
            found.add(names.getString(0));
        }
        names.close();
        // The name list for prefix Message must include Message77 after inserting for group 20077;
        // on failure the assertion message shows the whole list.
        assertTrue(found.toString(), found.contains("Message77"));
    }

    @Test
    public void joinLastMessageAndUpsertSession() {
        // Two calls to the upsert path with the same wuId and userId should leave a single row.
        Uri upsert = uri("is/update_or_insert");
        resolver.update(upsert, values("userId", "u1", "wuId", "p1", "type", "1009", "mTime", 100L),
                "wuId=? AND userId=?", new String[]{"p1", "u1"});
        resolver.update(upsert, values("userId", "u1", "wuId", "p1", "type", "1009", "mTime", 200L),
                "wuId=? AND userId=?", new String[]{"p1", "u1"});
        // One row with cTime 100 from the first call and mTime 200 from the second shows that the
        // second call updated rather than inserted.
        Cursor c = resolver.query(uri("is"), new String[]{"cTime", "mTime"}, "wuId=?", new String[]{"p1"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(100, c.getLong(0));
        assertEquals(200, c.getLong(1));
        c.close();

        resolver.insert(uri("im"), values("msgId", "m1", "cId", "p1", "userId", "u1", "content", "你好", "rTime", 150L));
        // The joined row for u1 must carry the content of message m1 just inserted; the join query
        // is given u1 twice as arguments.
        assertEquals("你好", single(uri("is/join_last_msg"), "IMMsg.content", "IMSession.userId=?", "u1", "u1"));
    }

    @Test
    public void batchRollsBackWhenOneInsertFails() throws Exception {
        ArrayList<ContentProviderOperation> ok = new ArrayList<ContentProviderOperation>();
        ok.add(ContentProviderOperation.newInsert(uri("u")).withValue("userId", "a").build());
        // A one-insert batch into u succeeds as a baseline.
        assertTrue(MGProvider.isBatchSuccessful(resolver.applyBatch("cn.jalrovo.gz.zdhp", ok)));

        ArrayList<ContentProviderOperation> bad = new ArrayList<ContentProviderOperation>();
        bad.add(ContentProviderOperation.newInsert(uri("u")).withValue("userId", "b").build());
        // The test expects this insert to fail, so the whole batch must roll back.
        bad.add(ContentProviderOperation.newInsert(uri("m/gno/-")).withValue("msgId", "m").build());
        ContentProviderResult[] results = resolver.applyBatch("cn.jalrovo.gz.zdhp", bad);
        assertFalse(MGProvider.isBatchSuccessful(results));
        // a from the first batch remains, while b from the failed batch is gone.
        assertEquals("a", single(uri("u"), "userId", null));
        assertNull(single(uri("u"), "userId", "userId=?", "b"));
    }

    @Test
    public void unknownUriThrows() {
        // Each block must throw MGProvider.UnknownUriException; reaching fail means the provider
        // accepted the URI.
        try {
            resolver.update(uri("cm"), values("msgId", "x"), null, null);
            fail();
        } catch (MGProvider.UnknownUriException expected) {
        }
        try {
            resolver.query(uri("nothing"), null, null, null, null);
            fail();
        } catch (MGProvider.UnknownUriException expected) {
        }
    }

    @Test
    public void noNotifyKeySuppressesChangeNotification() {
        Uri unread = uri("ur");
        // Values with the key d'n set to true mark the change as not to be notified. For delete,
        // the key goes in as an extra selection argument.
        resolver.insert(unread, values("msgId", "m1", "userId", "u1", "d'n", true));
        resolver.update(unread, values("st", 1L, "d'n", true), "msgId=?", new String[]{"m1"});
        resolver.delete(unread, "msgId=?", new String[]{"m1", "d'n"});
        // None of the three flagged changes may notify, while the plain insert below must notify
        // exactly once.
        assertTrue(shadowOf(resolver).getNotifiedUris().isEmpty());

        resolver.insert(unread, values("msgId", "m2", "userId", "u1"));
        assertEquals(1, shadowOf(resolver).getNotifiedUris().size());
    }
}

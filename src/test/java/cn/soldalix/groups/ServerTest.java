package cn.soldalix.groups;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * Base of the tests that run against the stub server: it starts the server once per class and
 * points the app at it.
 */
public abstract class ServerTest {

    protected static AppServer server;

    protected final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start();
        System.setProperty("zdhp.server", server.getUrl());
        System.setProperty("zdhp.mqtt", server.getMqttUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        System.setProperty("zdhp.server", server.getUrl());
        Singletons.reset();
    }

    /** The first column of the first row, or null. */
    protected String single(Uri uri, String column, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}

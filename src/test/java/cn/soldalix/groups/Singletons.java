/*
 * Gives each test fresh app singletons by destroying the shared image loader and then, for a fixed
 * list of app classes, closing and clearing every static field that is not final. Robolectric
 * keeps static fields between tests, while each test gets a new application and data directory, so
 * an instance left from an earlier test would still point at the old ones. ServerTest and
 * ClearManagerTest call reset from their after-test methods.
 */
package cn.soldalix.groups;

import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cn.soldalix.groups.logic.AudioUploader;
import cn.soldalix.groups.logic.ChatSyncSender;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageNotifier;
import cn.soldalix.groups.logic.NoticeSender;
import cn.soldalix.groups.logic.ResendManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DatabaseHelperProvider;
import cn.soldalix.groups.logic.db.MsgCacheDbHelper;
import cn.soldalix.groups.utils.ImageCacheHolder;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * application and data directory: the app's singletons are dropped after each test.
 */
public final class Singletons {

    /**
     * The classes whose static state is cleared; a singleton held by a class missing from this
     * list survives into the next test.
     */
    private static final Class<?>[] CLASSES = {
            DatabaseHelperProvider.class, MsgCacheDbHelper.class, MGApp.class, UserInfo.class,
            MessageManager.class, SendMessageProcess.class, IMManager.class, ResendManager.class,
            AudioUploader.class, ChatSyncSender.class, NoticeSender.class, MessageNotifier.class,
            ImageCacheHolder.class
    };

    private Singletons() {
    }

    /**
     * Reflection reaches private fields as well, because getDeclaredFields lists them and
     * setAccessible opens them.
     */
    public static void reset() throws Exception {
        // The loader is destroyed only when it was initialised, so tests that never load an image
        // skip this step.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        for (Class<?> c : CLASSES) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Final statics are left alone, since reflection cannot assign them; only static,
                // non-final fields are cleared.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    f.setAccessible(true);
                    Object o = f.get(null);
                    // An open database helper is closed and a volley queue is stopped before its
                    // field is set to null, so the old instance does not keep the database open or
                    // its threads running.
                    if (o instanceof SQLiteOpenHelper) {
                        ((SQLiteOpenHelper) o).close();
                    } else if (o instanceof RequestQueue) {
                        ((RequestQueue) o).stop();
                    }
                    f.set(null, null);
                }
            }
        }
    }
}

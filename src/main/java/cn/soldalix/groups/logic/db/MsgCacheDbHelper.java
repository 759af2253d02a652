/*
 * Creates and opens a separate SQLite file holding two message-cache tables keyed by message, user
 * and group number. The second table also stores text fields for search. getInstance hands out one
 * shared instance per process.
 */
package cn.soldalix.groups.logic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 消息缓存库 MsgCacheV2.db，由 MGProvider 以 MsgCache 附加到主库。
 */
public final class MsgCacheDbHelper extends SQLiteOpenHelper {

    private static MsgCacheDbHelper sInstance;

    private MsgCacheDbHelper(Context context) {
        super(context, "MsgCacheV2.db", null, 1);
    }

    /**
     * This is synchronized so that concurrent first calls create only one helper. The application
     * context is stored so that the static field holds no Activity.
     */
    public static synchronized MsgCacheDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MsgCacheDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is first created at version 1, and creates both tables together.
        db.execSQL("CREATE TABLE MsgCache (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, gNo TEXT)");
        db.execSQL("CREATE TABLE MsgCacheSearch (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, userId TEXT, gNo TEXT, type TEXT, content TEXT, fuId TEXT, fun TEXT, title TEXT, cTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Asks SQLite's sqlite_master catalogue whether tables exist, by exact name or by name prefix.
 */
package cn.soldalix.groups.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库表工具
 */
public final class DbTableUtils {

    private DbTableUtils() {
    }

    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 查询以 prefix 开头的表名，列 name
     */
    public static Cursor queryTableNames(SQLiteDatabase db, String prefix) {
        // Both ?1 placeholders bind the single prefix argument. Comparing substr against it
        // matches the prefix literally, with no LIKE wildcards. The caller owns the returned
        // cursor and must close it.
        return db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND substr(name, 1, length(?1))=?1 ORDER BY name",
                new String[]{prefix});
    }
}

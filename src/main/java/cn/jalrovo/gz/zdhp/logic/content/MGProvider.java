/*
 * Serves a set of SQLite tables through the ContentProvider insert, query, update, delete and
 * applyBatch entry points, routing each call by its URI. A static UriMatcher maps each path to a
 * code whose high bits (code >> 8) index TABLE_NAMES and whose low byte picks a variant: a fixed
 * side table, a join, a row limit, or a table whose name is built from the last path segment. Each
 * of those entry points first obtains one cached writable database from getDatabase, which also
 * attaches the message-cache database as schema MsgCache. Per-segment tables are checked through
 * ensureTableAttached before use. Writes notify observers of the request URI unless the caller
 * passes the no-notify marker, and applyBatch runs all operations in one transaction that commits
 * only when no result reports failure.
 */
package cn.jalrovo.gz.zdhp.logic.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemClock;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.utils.AppLog;
import cn.soldalix.groups.utils.DbTableUtils;
import cn.soldalix.groups.logic.CCourseTableNames;
import cn.soldalix.groups.logic.CourseTableNames;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.db.DatabaseHelperProvider;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.MsgCacheDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MGProvider extends ContentProvider {

    /**
     * Thrown from the default branch of each dispatching switch when a URI has no route for that
     * operation. As an IllegalArgumentException it is a RuntimeException, so query, update and
     * delete catch it first and rethrow it unchanged rather than logging, wrapping or swallowing
     * it.
     */
    public static class UnknownUriException extends IllegalArgumentException {
        public UnknownUriException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns UriMatcher.NO_MATCH (-1) for any path not registered below. Because -1 >> 8 is still
     * -1 and no case label equals -1, such URIs always reach the default branch and throw
     * UnknownUriException.
     */
    protected static final UriMatcher URI_MATCHER;

    /**
     * Indexed by route code >> 8, so order matters: entry n must be the table for code n << 8. For
     * example TABLE_IM is 11 << 8 = 2816, 2816 >> 8 = 11, and entry 11 is "IMMsg". A new base
     * table must be appended here and given the next shift value, or every later base code would
     * read the wrong table.
     */
    private static final String[] TABLE_NAMES = {
            "LoginAccount", "User", "MGroup",
            "GroupRelation", "Message", "Attachment",
            "Reply", "MsgMember", "GroupAppRelation",
            "MetaData", "IMSession", "IMMsg",
            "Praise", "Notify", "Unread",
            "CourseMessage", "CCourseMessage",
            "MsgCache", "PersonMemoInfo", "SysMsg",
            "WMRMsg", "MPosition", "App",
            "DMIds", "MsgTime", "Children",
            "AddressDate"
    };

    /**
     * Every pattern in URI_MATCHER is registered under this authority, so a URI with any other
     * authority gets NO_MATCH and is rejected.
     */
    private static final String AUTHORITY = "cn.jalrovo.gz.zdhp";

    /**
     * Each code is its TABLE_NAMES index shifted left by 8, which leaves the low 8 bits free for
     * variants. A variant still resolves to its base index: TABLE_G + 1 is 513, and 513 >> 8 is 2
     * ("MGroup"). TABLE_CODE is 0 and maps to "LoginAccount".
     */
    private static final int TABLE_CODE = 0 << 8;
    private static final int TABLE_U = 1 << 8;
    private static final int TABLE_G = 2 << 8;
    private static final int TABLE_GR = 3 << 8;
    private static final int TABLE_M = 4 << 8;
    private static final int TABLE_ATTA = 5 << 8;
    private static final int TABLE_R = 6 << 8;
    private static final int TABLE_MM = 7 << 8;
    private static final int TABLE_GA = 8 << 8;
    private static final int TABLE_MT = 9 << 8;
    private static final int TABLE_IS = 10 << 8;
    private static final int TABLE_IM = 11 << 8;
    private static final int TABLE_PR = 12 << 8;
    private static final int TABLE_NT = 13 << 8;
    private static final int TABLE_UR = 14 << 8;
    private static final int TABLE_CMC = 15 << 8;
    private static final int TABLE_CCM = 16 << 8;
    /**
     * Handled only through its own case in query, never through the TABLE_NAMES lookup used by the
     * base codes.
     */
    private static final int TABLE_QTC = 153 << 8;
    private static final int TABLE_MC = 17 << 8;
    private static final int TABLE_PMI = 18 << 8;
    private static final int TABLE_SMSG = 19 << 8;
    private static final int TABLE_WMRM = 20 << 8;
    private static final int TABLE_MP = 21 << 8;
    private static final int TABLE_APP = 22 << 8;
    private static final int TABLE_DMI = 23 << 8;
    private static final int TABLE_MTI = 24 << 8;
    private static final int TABLE_CH = 25 << 8;
    private static final int TABLE_AD = 26 << 8;
    
    static {
        // In the patterns below, '*' matches one path segment of any text and '#' matches one
        // segment of digits only. For example, "im/limit/30" routes to TABLE_IM + 1, while
        // "im/limit/abc" gets NO_MATCH and throws.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        //Table
        URI_MATCHER.addURI(AUTHORITY, "la", TABLE_CODE);
        URI_MATCHER.addURI(AUTHORITY, "u", TABLE_U);
        URI_MATCHER.addURI(AUTHORITY, "g", TABLE_G);
        // Query-only route: insert, update and delete have no case for TABLE_G + 1 and throw
        // UnknownUriException.
        URI_MATCHER.addURI(AUTHORITY, "g/my_r", TABLE_G + 1);
        URI_MATCHER.addURI(AUTHORITY, "gr", TABLE_GR);
        URI_MATCHER.addURI(AUTHORITY, "m", TABLE_M);
        URI_MATCHER.addURI(AUTHORITY, "m/gno/*", TABLE_M + 1);
        // "m/ps" and "m/sub" write to the fixed tables Message_PS and Message_SUB. Those tables
        // are named directly in each method rather than through TABLE_NAMES.
        URI_MATCHER.addURI(AUTHORITY, "m/ps", TABLE_M + 2);
        URI_MATCHER.addURI(AUTHORITY, "m/sub", TABLE_M + 3);
        URI_MATCHER.addURI(AUTHORITY, "atta", TABLE_ATTA);
        // "iatta", "catta" and "ccatta" are resolved by fixed name to AttachmentIm,
        // AttachmentCourse and AttachmentCCourse in every method.
        URI_MATCHER.addURI(AUTHORITY, "iatta", TABLE_ATTA + 1);
        URI_MATCHER.addURI(AUTHORITY, "catta", TABLE_ATTA + 2);
        URI_MATCHER.addURI(AUTHORITY, "ccatta", TABLE_ATTA + 3);
        /** 根据gNo获取相关信息 */
        URI_MATCHER.addURI(AUTHORITY, "atta/gno/*", TABLE_ATTA + 4);

        URI_MATCHER.addURI(AUTHORITY, "r", TABLE_R);
        URI_MATCHER.addURI(AUTHORITY, "cr", TABLE_R + 1);
        URI_MATCHER.addURI(AUTHORITY, "ccr", TABLE_R + 2);
        URI_MATCHER.addURI(AUTHORITY, "r/gno/*", TABLE_R + 3);

        URI_MATCHER.addURI(AUTHORITY, "mm", TABLE_MM);
        URI_MATCHER.addURI(AUTHORITY, "mm/gno/*", TABLE_MM + 1);

        URI_MATCHER.addURI(AUTHORITY, "gar", TABLE_GA);
        // Query-only join of GroupAppRelation with App; other operations on it throw.
        URI_MATCHER.addURI(AUTHORITY, "gar/app", TABLE_GA + 1);

        URI_MATCHER.addURI(AUTHORITY, "mt", TABLE_MT);

        URI_MATCHER.addURI(AUTHORITY, "is", TABLE_IS);
        // "is/update_or_insert" is handled only by update. "is/join_last_msg" and
        // "is/join_last_mb" are handled only by query.
        URI_MATCHER.addURI(AUTHORITY, "is/update_or_insert", TABLE_IS + 1);
        URI_MATCHER.addURI(AUTHORITY, "is/join_last_msg", TABLE_IS + 2);
        URI_MATCHER.addURI(AUTHORITY, "is/join_last_mb", TABLE_IS + 3);

        URI_MATCHER.addURI(AUTHORITY, "im", TABLE_IM);
        URI_MATCHER.addURI(AUTHORITY, "im/limit/#", TABLE_IM + 1);
        URI_MATCHER.addURI(AUTHORITY, "im/a", TABLE_IM + 2);
        URI_MATCHER.addURI(AUTHORITY, "im/a/limit/#", TABLE_IM + 3);
        URI_MATCHER.addURI(AUTHORITY, "im/gno/*", TABLE_IM + 4);
        URI_MATCHER.addURI(AUTHORITY, "im/gno/*/limit/#", TABLE_IM + 5);
        URI_MATCHER.addURI(AUTHORITY, "im/gno_a/*", TABLE_IM + 6);
        URI_MATCHER.addURI(AUTHORITY, "im/gno_a/*/limit/#", TABLE_IM + 7);
        URI_MATCHER.addURI(AUTHORITY, "im/mb", TABLE_IM + 8);
        URI_MATCHER.addURI(AUTHORITY, "im/mb_a", TABLE_IM + 9);
        URI_MATCHER.addURI(AUTHORITY, "im/mb_a/limit/#", TABLE_IM + 10);
        URI_MATCHER.addURI(AUTHORITY, "im/mb/limit/#", TABLE_IM + 11);


        URI_MATCHER.addURI(AUTHORITY, "pr", TABLE_PR);
        URI_MATCHER.addURI(AUTHORITY, "pr/gno/*", TABLE_PR + 1);

        URI_MATCHER.addURI(AUTHORITY, "ntf", TABLE_NT);
        URI_MATCHER.addURI(AUTHORITY, "ntf/gno/*", TABLE_NT + 1);

        URI_MATCHER.addURI(AUTHORITY, "ur", TABLE_UR);
        URI_MATCHER.addURI(AUTHORITY, "ur/group_by_gno_and_type", TABLE_UR + 1);
        URI_MATCHER.addURI(AUTHORITY, "ur/ius", TABLE_UR + 2);
        URI_MATCHER.addURI(AUTHORITY, "ur/update_or_insert", TABLE_UR + 3);
        URI_MATCHER.addURI(AUTHORITY, "ur/gb/*", TABLE_UR + 4);
        URI_MATCHER.addURI(AUTHORITY, "ur/group_by_subscriber_no", TABLE_UR + 5);
        URI_MATCHER.addURI(AUTHORITY, "ur/update_subscriber", TABLE_UR + 6);

        URI_MATCHER.addURI(AUTHORITY, "cm", TABLE_CMC);
        URI_MATCHER.addURI(AUTHORITY, "cm/cno/*", TABLE_CMC + 1);

        URI_MATCHER.addURI(AUTHORITY, "ccm", TABLE_CCM);
        URI_MATCHER.addURI(AUTHORITY, "ccm/cno/*", TABLE_CCM + 1);

        //query
        URI_MATCHER.addURI(AUTHORITY, "queryTableNames/*", TABLE_QTC);

        URI_MATCHER.addURI(AUTHORITY, "mc", TABLE_MC);
        // "mc/s" is resolved by fixed name to the MsgCacheSearch table.
        URI_MATCHER.addURI(AUTHORITY, "mc/s", TABLE_MC + 1);

        URI_MATCHER.addURI(AUTHORITY, "pmi", TABLE_PMI);

        URI_MATCHER.addURI(AUTHORITY, "smsg", TABLE_SMSG);

        URI_MATCHER.addURI(AUTHORITY, "wmrm", TABLE_WMRM);

        URI_MATCHER.addURI(AUTHORITY, "mp", TABLE_MP);

        URI_MATCHER.addURI(AUTHORITY, "app", TABLE_APP);

        URI_MATCHER.addURI(AUTHORITY, "dmi", TABLE_DMI);
        
        URI_MATCHER.addURI(AUTHORITY, "mti", TABLE_MTI);
        URI_MATCHER.addURI(AUTHORITY, "lch", TABLE_CH);
        URI_MATCHER.addURI(AUTHORITY, "ad", TABLE_AD);
    }

    /**
     * Opened lazily by getDatabase and returned to every later call. Because all entry points
     * share this one handle, the transaction that applyBatch opens also covers the insert, update
     * and delete calls its operations make.
     */
    private SQLiteDatabase mDB;
    /**
     * Holds the names that ensureTableAttached has found to exist; the list is created on the
     * first hit. Only found names are stored, so a missing table is looked up again on every
     * request. It is read and written only inside that synchronized method.
     */
    private ArrayList<String> mAttachedTables;

    /**
     * Only logs; the database is opened on first use by getDatabase rather than here.
     */
    @Override
    public boolean onCreate() {
        AppLog.info("MGProvider", "onCreate");
        return false;
    }

    /**
     * Returns the cached handle when present. Otherwise it opens the main database through
     * DatabaseHelperProvider and the message-cache database through MsgCacheDbHelper, then
     * attaches the cache as schema MsgCache so one handle reaches both. It is synchronized so that
     * two threads arriving before the first open cannot both open and attach.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        // Once cached, the handle is returned without further checks, so the recovery and the
        // ATTACH below run only on the call that opens it.
        if (mDB != null) return mDB;

        try {
            mDB = DatabaseHelperProvider.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            AppLog.error("MGProvider", "getDatabase DBHelper error", e);
            // Recovery is tried only when the message contains "read/write". Any other
            // SQLiteException, or one with a null message, is rethrown to the caller.
            String s = e.getMessage();
            // 数据库无法读写时删除数据库文件后重建
            if (s != null && s.contains("read/write")) {
                // Both files are deleted together, so the rebuilt main and cache databases start
                // from the same empty state. The reopen that follows is not guarded, so a second
                // failure propagates.
                getContext().getDatabasePath("MainV2.db").delete();
                getContext().getDatabasePath("MsgCacheV2.db").delete();
                mDB = DatabaseHelperProvider.getInstance(context).getWritableDatabase();
            } else {
                throw e;
            }
        }
        
        mDB.setLockingEnabled(true);
        
        SQLiteDatabase msgCacheDb;
        try {
            // The cache database gets the same recovery. On that path the main handle is reopened
            // as well, because its file was just deleted along with the cache file.
            msgCacheDb = MsgCacheDbHelper.getInstance(context).getWritableDatabase();
        } catch (SQLiteException e) {
            AppLog.error("MGProvider", "getDatabase MsgCacheDBHelper error", e);
            String s = e.getMessage();
            if (s != null && s.contains("read/write")) {
                getContext().getDatabasePath("MainV2.db").delete();
                getContext().getDatabasePath("MsgCacheV2.db").delete();
                mDB = DatabaseHelperProvider.getInstance(context).getWritableDatabase();
                msgCacheDb = MsgCacheDbHelper.getInstance(context).getWritableDatabase();
            } else {
                throw e;
            }
        }
        msgCacheDb.setLockingEnabled(true);
        // The cache file's path is spliced into the ATTACH statement inside double quotes.
        // MsgCache becomes the schema name under which the attached tables are reachable from mDB.
        String path = msgCacheDb.getPath();
        // 将消息缓存库附加到主库
        mDB.execSQL("ATTACH \"" + path + "\" AS MsgCache");
        return mDB;
    }

    /**
     * Despite its name, it attaches nothing: it reports whether tableName exists in db and caches
     * each found name so later calls skip the DbTableUtils lookup. insert reacts to false by
     * creating the per-segment table first. query returns null on false, and update and delete
     * leave their count at 0.
     */
    private synchronized boolean ensureTableAttached(SQLiteDatabase db, String tableName) {
        // A cached name is answered at once, without touching the database.
        if (mAttachedTables != null && mAttachedTables.contains(tableName)) {
            return true;
        }
        // A table created by insert is not recorded here at creation time; it is added the first
        // time a later call finds it through this lookup.
        if (DbTableUtils.tableExists(db, tableName)) {
            if (mAttachedTables == null) {
                mAttachedTables = new ArrayList<String>();
            }
            mAttachedTables.add(tableName);
            return true;
        }
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * 构造获取所有表名的Uri
     */
    public static Uri getQueryTableNamesUri(String toGetTableNames) {
        // Builds BASE_URI + "queryTableNames/" + the argument for the TABLE_QTC route, whose query
        // passes the last segment to DbTableUtils.queryTableNames. The argument has to form one
        // path segment to match the '*' in that pattern.
        return Uri.withAppendedPath(MainUris.BASE_URI, "queryTableNames/" + toGetTableNames);
    }

    /**
     * Marker that suppresses notifyChange. insert and update read it as a boolean from the
     * ContentValues and remove it before writing, so it never reaches a column. delete has no
     * values, so it looks for the marker as the last whereArgs entry instead.
     */
    private static final String KEY_NO_NOTIFY_CHANGE = "d'n";

    /**
     * 本方法可以被多线程同时调用。
     *
     * @param operations 要执行的操作列表
     * @return 每个操作的结果，如果可以的话。与操作列表长度相同。
     * @throws android.content.OperationApplicationException
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The shared handle is fetched before the transaction begins, so insert, update and
        // delete, which super.applyBatch calls once per operation, all run inside it. The method
        // is synchronized so batches from two threads cannot interleave within one transaction.
        final SQLiteDatabase db = getDatabase(getContext());
        SystemClock.uptimeMillis();
        try {
            db.beginTransaction();
            ContentProviderResult[] backRet = super.applyBatch(operations);
            // A failed insert does not throw; it returns a URI ending in "-1". So the results are
            // scanned, and on a failure the array is returned without marking success, which makes
            // endTransaction roll back every operation in the batch. The caller still receives the
            // per-operation results and can test them with isBatchSuccessful.
            ContentProviderResult failedResult = findFailedResult(backRet);
            if (failedResult != null) {
                AppLog.warn("MGProviderBatch", "applyBatch failed cause result.uri.endsWith(-1):" + (failedResult.uri != null && "-1".equals(failedResult.uri.getLastPathSegment())) + ", result.count<0:"+(failedResult.count !=null && failedResult.count < 0));
                return backRet;
            }
            // Reached only when every result passed the check, so this is the only path on which
            // the batch commits.
            db.setTransactionSuccessful();
            return backRet;
        } catch (OperationApplicationException e) {
            AppLog.error("MGProviderBatch", "applyBatch error.", e);
            // Rethrown after logging; the finally block still ends the transaction uncommitted.
            // RuntimeExceptions from update or delete are not caught here, but they pass through
            // the same finally and are rolled back too.
            throw e;
        } finally {
            // Commits only if setTransactionSuccessful ran on this path; otherwise every change
            // made since beginTransaction is discarded.
            db.endTransaction();
        }
    }

    /**
     * Applies the same test applyBatch uses to decide whether to commit, so true means no result
     * had a "-1" last segment or a negative count.
     */
    public static boolean isBatchSuccessful(ContentProviderResult[] backRet) {
        return findFailedResult(backRet) == null;
    }

    /**
     * 查找批量执行时首个失败的结果
     *
     * @param backRet 批量执行结果
     * @return 首个失败的结果，如果全部成功则为<code>null</code>
     */
    private static ContentProviderResult findFailedResult(ContentProviderResult[] backRet) {
        // Scans in order and returns the first match. With results [ok, ".../-1", count -1], the
        // second result is returned. An empty array yields null, which counts as success. A result
        // fails when its URI's last segment is exactly "-1" or its count is non-null and below
        // zero.
        for (ContentProviderResult result : backRet) {
            if ((result.uri != null && "-1".equals(result.uri.getLastPathSegment()))
                    || (result.count != null && result.count < 0)) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long result = -1;
        Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        int type = URI_MATCHER.match(uri);
        // For a base code such as TABLE_UR = 14 << 8 = 3584, idx is 14, which selects "Unread".
        // Only the base-code branch reads idx.
        int idx = type >> 8;
        boolean dn = false;
        // The marker is removed before the insert, so SQLite is never asked to write a column by
        // that name.
        if (values.containsKey(KEY_NO_NOTIFY_CHANGE)) {
            dn = values.getAsBoolean(KEY_NO_NOTIFY_CHANGE);
            values.remove(KEY_NO_NOTIFY_CHANGE);
        }
        Uri uri_ = null;

        switch (type) {
            case TABLE_CODE:
            case TABLE_U:
            case TABLE_G:
            case TABLE_GR:
            case TABLE_M:
            case TABLE_ATTA:
            case TABLE_R:
            case TABLE_MM:
            case TABLE_GA:
            case TABLE_MT:
            case TABLE_IS:
            case TABLE_IM:
            case TABLE_PR:
            case TABLE_NT:
            case TABLE_UR:
            case TABLE_CMC:
            case TABLE_CCM:
            case TABLE_MC:
            case TABLE_PMI:
            case TABLE_SMSG:
            case TABLE_WMRM:
            case TABLE_MP:
            case TABLE_APP:
            case TABLE_DMI:
            case TABLE_MTI:
            case TABLE_CH:
            case TABLE_AD:
                // db.insert returns -1 when the row is not written. That value becomes the "-1"
                // last segment that findFailedResult treats as a failed batch operation.
                result = db.insert(TABLE_NAMES[idx], null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_M + 1:
                String gNo = MessageManager.getMessageTableName(uri.getLastPathSegment());
                // When the name builder yields null, result stays -1: nothing is written, no
                // change is notified, and the returned URI ends in "-1".
                if (gNo != null) {
                    // A per-segment table that is not found is created here before its first row
                    // is inserted.
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createMessageTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_M + 2:
                result = db.insert("Message_PS", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_M + 3:
                result = db.insert("Message_SUB", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_ATTA + 1:
                result = db.insert("AttachmentIm", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_ATTA + 2:
                result = db.insert("AttachmentCourse", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_ATTA + 3:
                result = db.insert("AttachmentCCourse", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_R + 1:
                result = db.insert("ReplyCourse", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_R + 2:
                result = db.insert("ReplyCCourse", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_R + 3:
                gNo = MessageManager.getReplyTableName(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createReplyTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_MM + 1:
                gNo = MessageManager.getMsgMemberTableName(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createMsgMemberTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_IM + 4:
                // IM tables are named through IMManager.buildTableTag rather than MessageManager,
                // but follow the same check-create-insert sequence.
                gNo = IMManager.buildTableTag(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createImTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_IM + 8:
                result = db.insert("IMMailBox", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_PR + 1:
                gNo = MessageManager.getPraiseTableName(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createMsgMemberTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_NT + 1:
                gNo = MessageManager.getNotifyTableName(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createNotifyTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_CMC + 1:
                gNo = CourseTableNames.getTableName(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createCourseMessageTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_CCM + 1:
                gNo = CCourseTableNames.getTableName(uri.getLastPathSegment());
                if (gNo != null) {
                    if (!ensureTableAttached(db, gNo)) {
                        DatabaseHelperProvider.createCCourseMessageTable(db, gNo);
                    }
                    result = db.insert(gNo, null, values);
                }
                uri_ = ContentUris.withAppendedId(uri, result);
                break;
            case TABLE_MC + 1:
                result = db.insert("MsgCacheSearch", null, values);
                uri_ = ContentUris.withAppendedId(uri, result);
                break;

            default:
                throw new UnknownUriException("Unknown URI: " + uri);
        }
        // Observers of the request URI, not the id-appended one, are notified. This happens only
        // when a row id above 0 came back and the marker was not set.
        if (result > 0 && !dn) {
            context.getContentResolver().notifyChange(uri, null);
        }
        if (uri_ == null) {
            uri_ = ContentUris.withAppendedId(uri, result);
        }
        return uri_;
    }

    /**
     * Returns a Cursor from the routed table, join or limited query. It returns null when a
     * per-segment name cannot be built or its table is not found. It also returns null after
     * logging the URI and arguments when any RuntimeException other than UnknownUriException
     * occurs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = getDatabase(getContext());
        int type = URI_MATCHER.match(uri);
        int idx = type >> 8;
        SystemClock.elapsedRealtime();
        try {
            switch (type) {
                case TABLE_CODE:
                case TABLE_U:
                case TABLE_G:
                case TABLE_GR:
                case TABLE_M:
                case TABLE_ATTA:
                case TABLE_R:
                case TABLE_MM:
                case TABLE_GA:
                case TABLE_MT:
                case TABLE_IS:
                case TABLE_IM:
                case TABLE_PR:
                case TABLE_NT:
                case TABLE_UR:
                case TABLE_CMC:
                case TABLE_CCM:
                case TABLE_MC:
                case TABLE_PMI:
                case TABLE_SMSG:
                case TABLE_WMRM:
                case TABLE_MP:
                case TABLE_APP:
                case TABLE_DMI:
                case TABLE_MTI:
                case TABLE_CH:
                case TABLE_AD:
                    // Base codes read straight from TABLE_NAMES[idx], with no grouping or limit.
                    return db.query(TABLE_NAMES[idx], projection, selection, selectionArgs, null,
                            null, sortOrder);
                case TABLE_G + 1:
                    // Lists groups with their relation row, if any. The LEFT JOIN keeps every
                    // MGroup row and attaches GroupRelation only where gNo equals the group's
                    // number, the relation's pId equals its own userId, and the userIds match.
                    SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
                    sqlBuilder
                            .setTables("MGroup LEFT JOIN GroupRelation ON GroupRelation.gNo=MGroup.number AND GroupRelation.pId=GroupRelation.userId AND GroupRelation.userId=MGroup.userId");
                    return sqlBuilder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                case TABLE_M + 1: {
                    String tbns = MessageManager.getMessageTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        // If the per-segment table is not found, the method returns null rather
                        // than an empty cursor, so callers must check for null.
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                case TABLE_M + 2:
                    return db.query("Message_PS", projection,
                            selection, selectionArgs, null, null, sortOrder);
                case TABLE_M + 3:
                    return db.query("Message_SUB", projection,
                            selection, selectionArgs, null, null, sortOrder);
                case TABLE_ATTA + 1:
                    return db.query("AttachmentIm", projection,
                            selection, selectionArgs, null, null, sortOrder);
                case TABLE_ATTA + 2:
                    return db.query("AttachmentCourse", projection,
                            selection, selectionArgs, null, null, sortOrder);
                case TABLE_ATTA + 3:
                    return db.query("AttachmentCCourse", projection,
                            selection, selectionArgs, null, null, sortOrder);
                // Joins Attachment with the per-gNo message table named from the last segment,
                // matching on msgId and userId. Every Attachment row is kept, and the table name
                // is spliced into the join text.
                case TABLE_ATTA + 4: {
                    String tbns = MessageManager.getMessageTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            sqlBuilder = new SQLiteQueryBuilder();
                            sqlBuilder
                                    .setTables("Attachment LEFT JOIN " + tbns + " ON Attachment.msgId=" + tbns + ".msgId AND Attachment.userId=" + tbns + ".userId");
                            return sqlBuilder.query(db, projection, selection, selectionArgs,
                                    null, null, sortOrder, null);
                        }
                    }
                    return null;
                }
                case TABLE_R + 1:
                    return db.query("ReplyCourse", projection, selection, selectionArgs,
                            null, null, sortOrder);
                case TABLE_R + 2:
                    return db.query("ReplyCCourse", projection, selection, selectionArgs,
                            null, null, sortOrder);
                case TABLE_R + 3: {
                    String tbns = MessageManager.getReplyTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                case TABLE_MM + 1: {
                    String tbns = MessageManager.getMsgMemberTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                case TABLE_GA + 1:
                    sqlBuilder = new SQLiteQueryBuilder();
                    // Keeps every GroupAppRelation row and adds the App row with the same type and
                    // userId.
                    sqlBuilder
                            .setTables("GroupAppRelation LEFT JOIN App ON App.type=GroupAppRelation.type AND App.userId=GroupAppRelation.userId");
                    return sqlBuilder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                // Joins each IMSession to one IMMsg row per conversation. The subquery orders
                // IMMsg by cId, rTime and _id, and GROUP BY cId reduces it to one msgId per cId,
                // matched on cId = wuId. The '?' in the subquery appears before any selection
                // placeholder in the final SQL, so the first selectionArgs value must be the
                // userId, followed by the arguments for selection.
                case TABLE_IS + 2:
                    sqlBuilder = new SQLiteQueryBuilder();
                    sqlBuilder
                            .setTables("IMSession LEFT JOIN (SELECT msgId,cId FROM (SELECT msgId,cId FROM IMMsg WHERE userId=? ORDER BY cId,rTime ASC,_id ASC) GROUP BY cId) A ON A.cId=wuId LEFT JOIN IMMsg ON IMMsg.msgId=A.msgId AND IMMsg.userId=IMSession.userId");
                    return sqlBuilder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                // Same shape over IMMailBox. Aliasing it as IMMsg lets callers use the same column
                // references for both routes, and the same first-argument userId rule applies.
                case TABLE_IS + 3:
                    sqlBuilder = new SQLiteQueryBuilder();
                    sqlBuilder
                            .setTables("IMSession LEFT JOIN (SELECT msgId,cId FROM (SELECT msgId,cId FROM IMMailBox WHERE userId=? ORDER BY cId,rTime ASC,_id ASC) GROUP BY cId) A ON A.cId=wuId LEFT JOIN IMMailBox AS IMMsg ON IMMsg.msgId=A.msgId AND IMMsg.userId=IMSession.userId");
                    return sqlBuilder.query(db, projection, selection, selectionArgs, null, null,
                            sortOrder, null);
                // The '#' segment becomes the LIMIT clause; for example, "im/limit/50" limits the
                // result to 50 rows.
                case TABLE_IM + 1:
                    return db.query("IMMsg", projection, selection,
                            selectionArgs, null, null, sortOrder, uri.getLastPathSegment());
                case TABLE_IM + 4: {
                    String tbns = IMManager.buildTableTag(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null, null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                // For "im/gno/X/limit/20" the segments are [im, gno, X, limit, 20]. Size 5 gives
                // index 2 ("X") as the table key and index 4 ("20") as the limit.
                case TABLE_IM + 5: {
                    List<String> pathSegments = uri.getPathSegments();
                    int pathSize = pathSegments.size();
                    String gNo = pathSegments.get(pathSize - 3);
                    String limit = pathSegments.get(pathSize - 1);
                    String tbns = IMManager.buildTableTag(gNo);
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null, null,
                                    sortOrder,
                                    limit);
                        }
                    }
                    return null;
                }
                // Shared handler for the attachment-join routes. The route code decides which path
                // segments supply a table key and which supply a limit.
                case TABLE_IM + 2:
                case TABLE_IM + 3:
                case TABLE_IM + 6:
                case TABLE_IM + 7:
                case TABLE_IM + 9:
                case TABLE_IM + 10: {
                    List<String> pathSegments = uri.getPathSegments();
                    int pathSize = pathSegments.size();
                    String gNo = null;
                    String limit = null;
                    // IM+2 ("im/a") and IM+9 ("im/mb_a") take neither a key nor a limit. IM+3 and
                    // IM+10 take only the limit from the last segment. IM+6 ("im/gno_a/X") takes
                    // only X. IM+7 ("im/gno_a/X/limit/5") takes X from size-3 and 5 from size-1.
                    if (type != TABLE_IM + 2 && type != TABLE_IM + 9) {
                        if (type == TABLE_IM + 3 || type == TABLE_IM + 10) {
                            limit = pathSegments.get(pathSize - 1);
                        } else if (type == TABLE_IM + 6) {
                            gNo = pathSegments.get(pathSize - 1);
                        } else {
                            limit = pathSegments.get(pathSize - 1);
                            gNo = pathSegments.get(pathSize - 3);
                        }
                    }
                    String tbns = null;
                    // A keyed route needs both a buildable name and an existing table; otherwise
                    // it yields null, like the other gNo queries.
                    if (gNo != null) {
                        tbns = IMManager.buildTableTag(gNo);
                        if (tbns == null) {
                            return null;
                        }
                        if (!ensureTableAttached(db, tbns)) {
                            return null;
                        }
                    }
                    // Without a key, IM+2 and IM+3 read IMMsg, while IM+9 and IM+10 read
                    // IMMailBox.
                    if (tbns == null) {
                        tbns = type == TABLE_IM + 2 || type == TABLE_IM + 3 ? "IMMsg"
                                : "IMMailBox";
                    }
                    sqlBuilder = new SQLiteQueryBuilder();
                    // The chosen table is aliased as IMMsg and AttachmentIm as Attachment, so
                    // every variant shares the same column references in projection, selection and
                    // sortOrder. The LEFT JOIN keeps message rows that have no attachment.
                    sqlBuilder
                            .setTables(String
                                    .format("%1$s AS IMMsg LEFT JOIN AttachmentIm AS Attachment ON Attachment.msgId=IMMsg.msgId AND Attachment.userId=IMMsg.userId",
                                            tbns));
                    return sqlBuilder
                            .query(db, projection, selection, selectionArgs, null, null, sortOrder,
                                    limit);
                }
                case TABLE_IM + 8:
                    return db.query("IMMailBox", projection,
                            selection, selectionArgs, null, null, sortOrder);
                // Same as "im/mb" but with the '#' segment as the LIMIT.
                case TABLE_IM + 11:
                    return db.query("IMMailBox", projection,
                            selection, selectionArgs, null, null, sortOrder, uri.getLastPathSegment());
                case TABLE_PR + 1: {
                    String tbns = MessageManager.getPraiseTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                case TABLE_NT + 1: {
                    String tbns = MessageManager.getNotifyTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                case TABLE_UR + 1:
                    // Groups Unread by gno and type and keeps only groups with C_COUNT above 0.
                    // That name must resolve from the projection or the table; otherwise the SQL
                    // fails, and this method logs the error and returns null.
                    return db.query("Unread", projection, selection,
                            selectionArgs, "gno,type",
                            "C_COUNT>0", sortOrder);
                case TABLE_UR + 4: {
                    // The last segment is used as the GROUP BY expression, and sortOrder is
                    // ignored. For example, "ur/gb/gno" groups rows by gno.
                    String gNo = uri.getLastPathSegment();
                    return db.query("Unread", projection, selection,
                            selectionArgs, gNo, null, null);
                }
                case TABLE_UR + 5:
                    return db.query("Unread", projection, selection,
                            selectionArgs, "gno", null, sortOrder);
                case TABLE_CMC + 1: {
                    String tbns = CourseTableNames.getTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }
                case TABLE_CCM + 1: {
                    String tbns = CCourseTableNames.getTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            return db.query(tbns, projection, selection, selectionArgs, null,
                                    null,
                                    sortOrder);
                        }
                    }
                    return null;
                }

                case TABLE_QTC: {
                    // Delegates to DbTableUtils.queryTableNames with the last segment; projection,
                    // selection and sortOrder are not used.
                    return DbTableUtils.queryTableNames(db, uri.getLastPathSegment());
                }
                case TABLE_MC + 1: {
                    // "mc/s" reads MsgCacheSearch by fixed name, with no grouping or limit.
                    return db.query("MsgCacheSearch", projection, selection,
                            selectionArgs, null, null, sortOrder);
                }
                default:
                    throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            // Any other failure is only logged, with the URI and arguments; control then falls
            // through to the final return null.
            AppLog.error("MGProvider", String.format("Query error/uri:%s, selection:%s, selectionArgs:%s", uri, selection, selectionArgs == null ? selectionArgs : Arrays.toString(selectionArgs)), e);
        }
        return null;
    }
    

    /**
     * Returns the number of rows changed; some routes do an update-or-insert. Unlike query,
     * failures are rethrown as a RuntimeException carrying the URI and arguments. The base list
     * differs from insert and delete: TABLE_CMC and TABLE_CCM have no case here and throw,
     * TABLE_MT and TABLE_PMI have their own cases, and "ur/ius" (TABLE_UR + 2) is handled as a
     * base code.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        int type = URI_MATCHER.match(uri);
        int idx = type >> 8;
        boolean dn = false;

        if (values.containsKey(KEY_NO_NOTIFY_CHANGE)) {
            dn = values.getAsBoolean(KEY_NO_NOTIFY_CHANGE);
            values.remove(KEY_NO_NOTIFY_CHANGE);
        }

        try {
            switch (type) {
                case TABLE_CODE:
                case TABLE_U:
                case TABLE_G:
                case TABLE_GR:
                case TABLE_M:
                case TABLE_ATTA:
                case TABLE_R:
                case TABLE_MM:
                case TABLE_GA:
                case TABLE_IS:
                case TABLE_IM:
                case TABLE_PR:
                case TABLE_NT:
                case TABLE_UR:
                // TABLE_UR + 2 is 14 << 8 + 2 = 3586, and 3586 >> 8 = 14, so it updates "Unread"
                // exactly like TABLE_UR.
                case TABLE_UR + 2:
                case TABLE_MC:
                case TABLE_SMSG:
                case TABLE_WMRM:
                case TABLE_MP:
                case TABLE_APP:
                case TABLE_DMI:
                case TABLE_MTI:
                case TABLE_CH:
                case TABLE_AD:
                    count = db.update(TABLE_NAMES[idx], values, where, whereArgs);
                    break;
                // When the name cannot be built or the table is not found, count stays 0, so no
                // change is notified.
                case TABLE_M + 1: {
                    String gNo = MessageManager.getMessageTableName(uri.getLastPathSegment());
                    if (gNo != null) {
                        if (ensureTableAttached(db, gNo)) {
                            count = db.update(gNo, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_M + 2:
                    count = db.update("Message_PS", values, where,
                            whereArgs);
                    break;
                case TABLE_M + 3:
                    count = db.update("Message_SUB", values, where,
                            whereArgs);
                    break;
                case TABLE_MT:
                    count = db.update("MetaData", values, where,
                            whereArgs);
                    break;
                // Only mTime is copied into the update, so any other values are ignored when a
                // session row already matches. When nothing matched, cTime is set from mTime and
                // the full values, with the marker already removed, go through this provider's own
                // insert for SessionContract.CONTENT_URI. That insert notifies on its own URI if
                // it writes a row. count still reflects only the update, so the insert path
                // returns 0.
                case TABLE_IS + 1: {
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put("mTime",
                            values.getAsLong("mTime"));
                    count = db.update("IMSession", contentValues,
                            where, whereArgs);
                    if (count <= 0) {
                        values.put("cTime",
                                values.getAsLong("mTime"));
                        insert(MainUris.SessionContract.CONTENT_URI, values);
                    }
                    break;
                }
                case TABLE_IM + 4: {
                    String tbns = IMManager.buildTableTag(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_IM + 8:
                    // "im/mb" updates IMMailBox by fixed name.
                    count = db.update("IMMailBox", values, where, whereArgs);
                    break;
                case TABLE_PR + 1: {
                    String tbns = MessageManager.getPraiseTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_NT + 1: {
                    String tbns = MessageManager.getNotifyTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_ATTA + 1:
                    count = db.update("AttachmentIm", values, where,
                            whereArgs);
                    break;
                case TABLE_ATTA + 2:
                    count = db.update("AttachmentCourse", values, where,
                            whereArgs);
                    break;
                case TABLE_ATTA + 3:
                    count = db.update("AttachmentCCourse", values, where,
                            whereArgs);
                    break;
                case TABLE_R + 1:
                    count = db.update("ReplyCourse", values, where,
                            whereArgs);
                    break;
                case TABLE_R + 2:
                    count = db.update("ReplyCCourse", values, where,
                            whereArgs);
                    break;
                case TABLE_R + 3: {
                    String tbns = MessageManager.getReplyTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_MM + 1: {
                    String tbns = MessageManager.getMsgMemberTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                // Same update-or-insert pattern for Unread, with the full values inserted through
                // MainUris.GroupMessageContract.CONTENT_URI when no row matched. The returned
                // count is still the update's count, so 0 on the insert path.
                case TABLE_UR + 3: {
                    count = db.update("Unread", values, where, whereArgs);
                    if (count <= 0) {
                        insert(MainUris.GroupMessageContract.CONTENT_URI, values);
                    }
                    break;
                }
                case TABLE_UR + 6: {
                    // "ur/update_subscriber" is a plain update of Unread, with no insert fallback.
                    count = db.update("Unread", values, where, whereArgs);
                    break;
                }
                case TABLE_CMC + 1: {
                    String tbns = CourseTableNames.getTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_CCM + 1: {
                    String tbns = CCourseTableNames.getTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.update(tbns, values, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_MC + 1: {
                    count = db.update("MsgCacheSearch", values, where, whereArgs);
                    break;
                }
                // Update-or-insert on PersonMemoInfo. If no row matched and the insert returned an
                // id above 0, count becomes 1, so the caller sees success and observers are
                // notified.
                case TABLE_PMI: {
                    count = db.update(TABLE_NAMES[idx], values,
                            where, whereArgs);
                    if (count <= 0) {
                        long id = db.insert(TABLE_NAMES[idx], null, values);
                        if (id > 0) {
                            count = 1;
                        }
                    }
                    break;
                }
                default:
                    throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException e) {
            // Rethrown unchanged for the same reason as in query: an unknown route must not be
            // reported as a database error.
            throw e;
        } catch (RuntimeException e) {
            // Any other failure is rethrown as a new RuntimeException whose message joins this
            // context and the original message. The original stack trace is copied onto it so logs
            // point at the failing frame, but the original exception is not attached as its cause.
            String msg = String.format("Update error/uri:%s, selection:%s, selectionArgs:%s", uri, where, whereArgs == null ? whereArgs : Arrays.toString(whereArgs));
            AppLog.error("MGProvider", msg, e);
            RuntimeException ex = new RuntimeException(StringUtils.concat(msg, "\n", e.getMessage()));
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
        // Observers are told only when at least one row changed and the marker was absent.
        if (count > 0 && !dn) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Dispatches over the same base codes as insert, removes the matching rows and returns how
     * many were deleted. Because delete receives no ContentValues, the no-notify marker travels as
     * the last whereArgs entry instead.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        int type = URI_MATCHER.match(uri);
        int idx = type >> 8;
        boolean dn = false;
        // 最后一个参数为 d'n 时不发送变更通知
        if (whereArgs != null && whereArgs.length > 0 && KEY_NO_NOTIFY_CHANGE.equals(whereArgs[whereArgs.length - 1])) {
            // The marker is stripped before the arguments reach SQLite. For example, ["5", marker]
            // becomes ["5"] with dn true, and [marker] alone becomes null. The marker is
            // recognised only in the last position; anywhere else it is bound as an ordinary
            // argument.
            int len = whereArgs.length - 1;
            dn = true;
            if (len > 0) {
                String[] array = new String[len];
                System.arraycopy(whereArgs, 0, array, 0, len);
                whereArgs = array;
            } else {
                whereArgs = null;
            }
        }
        try {
            switch (type) {
                case TABLE_CODE:
                case TABLE_U:
                case TABLE_G:
                case TABLE_GR:
                case TABLE_M:
                case TABLE_ATTA:
                case TABLE_R:
                case TABLE_MM:
                case TABLE_GA:
                case TABLE_MT:
                case TABLE_IS:
                case TABLE_IM:
                case TABLE_PR:
                case TABLE_NT:
                case TABLE_UR:
                case TABLE_CMC:
                case TABLE_CCM:
                case TABLE_MC:
                case TABLE_PMI:
                case TABLE_SMSG:
                case TABLE_WMRM:
                case TABLE_MP:
                case TABLE_APP:
                case TABLE_DMI:
                case TABLE_MTI:
                case TABLE_CH:
                case TABLE_AD:
                    // Base codes delete from TABLE_NAMES[idx] using the stripped arguments.
                    count = db.delete(TABLE_NAMES[idx], where, whereArgs);
                    break;
                // When the name cannot be built or the table is not found, nothing is deleted and
                // count stays 0.
                case TABLE_M + 1: {
                    String gNo = MessageManager.getMessageTableName(uri.getLastPathSegment());
                    if (gNo != null) {
                        if (ensureTableAttached(db, gNo)) {
                            count = db.delete(gNo, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_M + 2:
                    count = db.delete("Message_PS", where, whereArgs);
                    break;
                case TABLE_M + 3:
                    count = db.delete("Message_SUB", where, whereArgs);
                    break;
                case TABLE_ATTA + 1:
                    count = db.delete("AttachmentIm", where,
                            whereArgs);
                    break;
                case TABLE_ATTA + 2:
                    count = db.delete("AttachmentCourse", where,
                            whereArgs);
                    break;
                case TABLE_ATTA + 3:
                    count = db.delete("AttachmentCCourse", where,
                            whereArgs);
                    break;
                case TABLE_R + 1:
                    count = db.delete("ReplyCourse", where,
                            whereArgs);
                    break;
                case TABLE_R + 2:
                    count = db.delete("ReplyCCourse", where,
                            whereArgs);
                    break;
                case TABLE_R + 3: {
                    String tbns = MessageManager.getReplyTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_MM + 1: {
                    String tbns = MessageManager.getMsgMemberTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_IM + 4: {
                    String tbns = IMManager.buildTableTag(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_IM + 8:
                    // "im/mb" deletes from IMMailBox by fixed name.
                    count = db.delete("IMMailBox", where, whereArgs);
                    break;
                case TABLE_PR + 1: {
                    String tbns = MessageManager.getPraiseTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_NT + 1: {
                    String tbns = MessageManager.getNotifyTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_CMC + 1: {
                    String tbns = CourseTableNames.getTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_CCM + 1: {
                    String tbns = CCourseTableNames.getTableName(uri.getLastPathSegment());
                    if (tbns != null) {
                        if (ensureTableAttached(db, tbns)) {
                            count = db.delete(tbns, where, whereArgs);
                            break;
                        }
                    }
                    break;
                }
                case TABLE_MC + 1:
                    count = db.delete("MsgCacheSearch", where, whereArgs);
                    break;
                default:
                    throw new UnknownUriException("Unknown URI: " + uri);
            }
        } catch (UnknownUriException e) {
            throw e;
        } catch (RuntimeException e) {
            // Failures are wrapped the same way as in update: the context and original message are
            // joined into a new RuntimeException that carries the original stack trace.
            String msg = String.format("Delete error/uri:%s, selection:%s, selectionArgs:%s", uri, where, whereArgs == null ? whereArgs : Arrays.toString(whereArgs));
            AppLog.error("MGProvider", msg, e);
            RuntimeException ex = new RuntimeException(StringUtils.concat(msg, "\n", e.getMessage()));
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }
        // Notification follows the same rule as insert and update: only when rows changed and the
        // marker was not passed.
        if (count > 0 && !dn) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}

/*
 * Deletes a user's message data older than a cutoff about 30 days back, and reports the size of
 * stored data. clearExpiredData walks the user's group numbers. For each group whose message table
 * exists and holds at least 20 of the user's messages, it collects ids of messages at or before
 * the cutoff. deleteMessages reads their attachment paths, deletes related rows from several
 * tables in one batch, then removes local files and image cache entries. deleteExpiredFiles then
 * removes attachment files older than the cutoff. ClearDataThread and ClearCacheThread run
 * clearing and size calculation on a worker thread and report through ClearCallback.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.AppLog;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.ImageCacheHolder;
import cn.soldalix.groups.logic.db.DatabaseHelperProvider;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.MainUris.ChatContract;
import cn.soldalix.groups.logic.db.MainUris.Group;
import cn.soldalix.groups.logic.db.MainUris.GroupMessageContract;
import cn.soldalix.groups.logic.db.MainUris.NoticeContract;
import cn.soldalix.groups.logic.db.MainUris.ReceiptContract;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.jalrovo.gz.zdhp.logic.content.MGProvider;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 清理数据和缓存文件
 */
public final class ClearManager extends BaseLogic {

    /**
     * One-column projection reading the group number column "number" from the Group table in
     * queryGroupNos.
     */
    private static String[] numberProjection = {"number" };

    /**
     * 构造函数
     * @param ctx 上下文
     */
    public ClearManager(Context ctx) {
        super(ctx);
    }

    /**
     * 查询记录数
     * @param ctx 上下文
     * @param uri URI
     * @param gNo 群组编号
     * @param userId 所属用户Id
     * @return 记录数
     */
    private static int countRecords(Context ctx, Uri uri, String gNo, String userId) {
        // COUNT(1) returns one row; a null cursor or no row counts as 0. The count covers all of
        // the user's messages in the group, whatever their age.
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { "COUNT(1)" }, "gNo=? AND userId=?", new String[] {gNo, userId}, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    /**
     * Adds the length of each direct entry only; files inside subdirectories are not visited. A
     * null, missing or non-directory argument counts as 0.
     */
    private static long directorySize(File d) {
        if (d == null || !d.exists() || !d.isDirectory()) {
            return 0;
        }
        long sum = 0;
        for (File f : d.listFiles()) {
            sum += f.length();
        }
        return sum;
    }

    /**
     * 计算所有的缓存
     * @param ctx 上下文
     * @param userId 用户Id
     * @return 字符串形式
     */
    public static String calculateCacheSize(Context ctx, String userId) {
        long sum = 0;
        // The database file is counted by its on-disk length, and only if it exists.
        File db = ctx.getDatabasePath("MainV2.db");
        if (db.exists()) {
            sum += db.length();
        }

        // Only this user's cache directory is counted; the other directories come from MGApp and
        // take no user id.
        sum += directorySize(DraftStore.getUserCacheDir(ctx, userId));
        sum += directorySize(MGApp.getImageDir());
        sum += directorySize(MGApp.getFileDir());
        sum += directorySize(MGApp.getAudioDir());
        sum += directorySize(MGApp.getVideoDir());
        sum += directorySize(MGApp.getTempDir());

        // For example, a 2048-byte database plus a 1024-byte image directory gives 3072, which
        // DraftStore.formatSize turns into the returned text.
        return DraftStore.formatSize(sum);
    }

    /**
     * 查询消息ID
     * @param ctx 上下文
     * @param uri URI
     * @param gNo 群组编号
     * @param userId 用户Id
     * @param date 时间
     * @return 消息Id数组
     */
    private static ArrayList<String> queryMessageIds(Context ctx, Uri uri, String gNo, String userId, long date) {
        Cursor cursor = null;
        ContentResolver resolver = ctx.getContentResolver();
        try {
            // cTime<=date includes messages created exactly at the cutoff. Returns null, not an
            // empty list, when nothing matches.
            cursor = resolver.query(uri, new String[] { "msgId" }, "gNo=? AND userId=? AND cTime<=?", new String[] {gNo, userId, String.valueOf(date)}, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            ArrayList<String> ids = new ArrayList<String>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            return ids;
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    /**
     * Removes the files of the user's attachments created before date, across all groups, because
     * the selection has no gNo. Only files and cache entries go; the attachment rows stay. Uses
     * cTime<date, strictly before, unlike the <= in queryMessageIds.
     */
    private static void deleteExpiredFiles(Context ctx, String userId, long date) {
        SystemClock.uptimeMillis();

        ContentResolver resolver = ctx.getContentResolver();
        ArrayList<String> rUris = new ArrayList<String>();
        ArrayList<String> lUris = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String selection = new StringBuilder()
                    .append("userId=? AND ")
                    .append("cTime<?")
                    .toString();
            cursor = resolver.query(ChatContract.ATTACHMENT_URI, new String[]{"lUri", "rUri" }, selection, new String[]{userId, String.valueOf(date)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String lUri = cursor.getString(0);
                    String rUri = cursor.getString(1);
                    if (!StringUtils.isEmpty(lUri)) {
                        lUris.add(lUri);
                    }
                    if (!StringUtils.isEmpty(rUri)) {
                        rUris.add(rUri);
                    }
                }
            }
        } finally {
            DbUtils.closeCursor(cursor);
        }

        DiskCache cache = ImageCacheHolder.getInstance().getImageCache();
        if (!rUris.isEmpty()) {
            for (String rUri : rUris) {
                // Each remote URI is removed from the image disk cache in both its full-file and
                // thumbnail URL forms, so neither form stays cached.
                DiskCacheUtils.removeFromCache(TransportCodec.toFileUrl(rUri), cache);
                DiskCacheUtils.removeFromCache(TransportCodec.toThumbnailUrl(rUri), cache);
            }
        }

        if (!lUris.isEmpty()) {
            for (String lUri : lUris) {
                // Local URIs are used directly as file system paths; missing files are skipped.
                File file = new File(lUri);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除消息
     * @param ids 消息Id数组
     * @param gNo 群组编号
     * @param userId 用户Id
     */
    private void deleteMessages(Context ctx, ArrayList<String> ids, String gNo, String userId) {
        // A null or empty id list returns at once and touches nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        SystemClock.uptimeMillis();

        int size = ids.size();
        String[] mIds = ids.toArray(new String[size]);
        ArrayList<String> lUris = new ArrayList<String>();
        ArrayList<String> rUris = new ArrayList<String>();
        // File URIs must be read before the batch below, because the batch deletes the attachment
        // rows that hold them.
        collectFileUris(ctx, mIds, userId, lUris, rUris);

        boolean handled = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // 删除各表中与该消息相关的记录
        for (String mId : mIds) {
            ops.add(ContentProviderOperation.newDelete(MessageManager.getMessageUri(gNo))
                    .withSelection("gNo=? AND userId=? AND msgId=?", new String[]{gNo, userId, mId })
                    .build());
            ops.add(ContentProviderOperation.newDelete(MessageManager.getMessageTipUri(gNo))
                    .withSelection("msgId=? AND userId=? AND gNo=?", new String[]{mId, userId, gNo})
                    .build());
            ops.add(ContentProviderOperation.newDelete(MainUris.Replies.CONTENT_URI)
                    .withSelection("mId=? AND userId=?", new String[]{mId, userId})
                    .build());

            ops.add(ContentProviderOperation.newDelete(GroupMessageContract.CONTENT_URI)
                    .withSelection("msgId=? AND userId=? AND gno=?", new String[]{mId, userId, gNo})
                    .build());
            ops.add(ContentProviderOperation.newDelete(ChatContract.ATTACHMENT_URI)
                    .withSelection("msgId=? AND userId=?", new String[]{mId, userId})
                    .build());

            ops.add(ContentProviderOperation.newDelete(MessageManager.getTaskUri())
                    .withSelection("msgId=? AND userId=?", new String[]{mId, userId})
                    .build());

            ops.add(ContentProviderOperation.newDelete(MessageManager.getMoodUri())
                    .withSelection("msgId=? AND userId=?", new String[]{mId, userId})
                    .build());

            ops.add(ContentProviderOperation.newDelete(NoticeContract.CONTENT_URI)
                    .withSelection("msgId=? AND userId=?", new String[]{mId, userId})
                    .build());

            ops.add(ContentProviderOperation.newDelete(ReceiptContract.CONTENT_URI)
                    .withSelection("msgId=? AND userId=?", new String[]{mId, userId})
                    .build());
        }

        try {
            SystemClock.uptimeMillis();
            ContentResolver resolver = getContext().getContentResolver();
            // A result count different from ops.size(), or a result that
            // MGProvider.isBatchSuccessful rejects, only logs a warning; file cleanup still
            // follows.
            ContentProviderResult[] result = resolver.applyBatch("cn.jalrovo.gz.zdhp", ops);
            if (result == null || result.length != ops.size() || !MGProvider.isBatchSuccessful(result)) {
                AppLog.warn("ClearManager", "processDelMessage failed.");
            }
            // 只要批量操作未抛出异常，就继续清理文件
            handled = true;
        } catch (Exception e) {
            // If applyBatch throws, handled stays false and the file and cache cleanup below is
            // skipped.
            AppLog.error("ClearManager", "processDelMessage error", e);
        } finally {
            ops.clear();
        }

        if (handled && (!lUris.isEmpty() || !rUris.isEmpty())) {
            if (!lUris.isEmpty()) {
                for (String lUri : lUris) {
                    if (!StringUtils.isEmpty(lUri)) {
                        File file = new File(lUri);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }

            if (!rUris.isEmpty()) {
                DiskCache cache = ImageCacheHolder.getInstance().getImageCache();
                for (String rUri : rUris) {
                    DiskCacheUtils.removeFromCache(TransportCodec.toFileUrl(rUri), cache);
                    DiskCacheUtils.removeFromCache(TransportCodec.toThumbnailUrl(rUri), cache);
                }
            }
        }
    }

    /**
     * Appends to the caller's lists rather than returning new ones. The message ids and userId go
     * to DbUtils.appendWhere; the text it writes into builder becomes the selection, and its
     * return value becomes the selection arguments. Empty lUri or rUri values are not added.
     */
    private static void collectFileUris(Context ctx, String[] mIds, String userId, ArrayList<String> lUris, ArrayList<String> rUris) {
        StringBuilder builder = new StringBuilder();
        String[] selectionArgs = DbUtils.appendWhere(builder, "msgId", mIds, new String[] { "userId"}, new String[]{userId});

        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ChatContract.ATTACHMENT_URI, new String[] { "lUri", "rUri" }, builder.toString(), selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String lUri = cursor.getString(0);
                    String rUri = cursor.getString(1);
                    if (!StringUtils.isEmpty(lUri)) {
                        lUris.add(lUri);
                    }
                    if (!StringUtils.isEmpty(rUri)) {
                        rUris.add(rUri);
                    }
                }
            }
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    /**
     * 查询群组编号数组
     * @param ctx 上下文对象
     * @param userId 用户Id
     * @return 群组编号数组
     */
    private static ArrayList<String> queryGroupNos(Context ctx, String userId) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            String selection = new StringBuilder()
                    .append("userId=?")
                    .toString();
            // Returns null when the user has no group rows; clearExpiredData treats that as
            // nothing to clear.
            cursor = resolver.query(Group.CONTENT_URI, numberProjection, selection, new String[]{ userId }, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            ArrayList<String> nos = new ArrayList<String>();
            while (cursor.moveToNext()) {
                nos.add(cursor.getString(0));
            }
            return nos;
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    /**
     * 检查表是否存在
     * @param ctx 上下文
     * @param table 表名
     * @return 如果存在返回true,否则false
     */
    private static boolean tableExists(Context ctx, String table) {
        // Message tables are named per group number, so a group may have none. Skipping such
        // groups keeps the count and delete queries off an absent table. No readable database also
        // gives false.
        SQLiteDatabase db = DatabaseHelperProvider.getInstance(ctx).getReadableDatabase();
        if (db == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            // sqlite_master holds the schema; a row with type 'table' and this name means the
            // table exists.
            cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
            return cursor != null && cursor.getCount() > 0;
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    /**
     * 清除30天前的数据
     * @param ctx 上下文对象
     * @param userId 用户Id
     * @return 始终返回{@code true}
     */
    public final synchronized boolean clearExpiredData(Context ctx, String userId) {
        // synchronized locks only this instance, and ClearDataThread creates a new ClearManager on
        // each run.
        ArrayList<String> nos = queryGroupNos(ctx, userId);
        if (nos == null || nos.isEmpty()) {
            return true;
        }

        SystemClock.uptimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The cutoff is 30 days before today, at 23:59:59.999. Calendar moves a day of month below
        // 1 into earlier months: on 15 May the day becomes -15, which resolves to 15 April, giving
        // 15 April 23:59:59.999.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 30);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long date = calendar.getTime().getTime();
        for (String no : nos) {
            String tableName = MessageManager.getMessageTableName(no);
            if (StringUtils.isEmpty(tableName) || !tableExists(ctx, tableName)) {
                continue;
            }
            int count = countRecords(ctx, MessageManager.getMessageUri(no), no, userId);
            // Groups where the user has fewer than 20 messages in total are left as they are, even
            // if all are past the cutoff. At 20 or more, every message at or before the cutoff is
            // deleted.
            if (count >= 20) {
                ArrayList<String> ids = queryMessageIds(getContext(), MessageManager.getMessageUri(no), no, userId, date);
                if (ids != null && !ids.isEmpty()) {
                    deleteMessages(ctx, ids, no, userId);
                }
            }
        }

        // Runs once after the group loop, for every group and regardless of the 20-message
        // threshold.
        deleteExpiredFiles(ctx, userId, date);
        return true;
    }

    /**
     * 清除数据的操作回调
     */
    public static interface ClearCallback {

        /**
         * 清除完成的回调
         */
        void onComplete();

        /**
         * 计算缓存大小的回调
         */
        void onSizeResult(String sizeString);

    }

    /**
     * 在后台清除数据的处理线程
     */
    public static final class ClearDataThread extends Thread {

        /**
         * May be null; run checks it before calling.
         */
        private final ClearCallback listener;
        private Context context;
        private String userId;

        /**
         * 构造函数
         * @param ctx 上下文
         * @param listener 回调对象
         * @param userId 用户Id
         */
        public ClearDataThread(Context ctx, String userId, ClearCallback listener) {
            this.listener = listener;
            context = ctx;
            this.userId = userId;
        }

        @Override
        public final void run() {
            // An exception from clearing is logged and swallowed, so onComplete still fires.
            // Callbacks run on this worker thread, not on the thread that started it.
            try {
                new ClearManager(context).clearExpiredData(context, userId);
            } catch (Exception e) {
                AppLog.error("ClearManager", "clear data error.", e);
            }
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * 计算缓存大小的线程
     */
    public static final class ClearCacheThread extends Thread {

        private final ClearCallback listener;
        private Context context;
        private String userId;

        /**
         * 构造函数
         * @param ctx 上下文
         * @param listener 回调对象
         * @param userId 用户Id
         */
        public ClearCacheThread(Context ctx, String userId, ClearCallback listener) {
            this.listener = listener;
            context = ctx;
            this.userId = userId;
        }

        @Override
        public final void run() {
            // Stays null if the size calculation throws, and onSizeResult then receives null.
            String sizeString = null;
            try {
                sizeString = calculateCacheSize(context, userId);
            } catch (Exception e) {
                AppLog.error("ClearManager", "clear data error.", e);
            }
            if (listener != null) {
                listener.onSizeResult(sizeString);
            }
        }
    }
}

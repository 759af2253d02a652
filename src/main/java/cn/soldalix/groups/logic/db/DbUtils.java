/*
 * Static helpers for content-resolver queries, plus row classes that map table columns to fields
 * and back. The cursor helpers treat a null cursor as empty. appendWhere builds "IN" plus equality
 * selections, which queryExisting passes to queryStrings to find which ids a user already has
 * stored. Each row class reads a cursor through getLong and getString, which give null for columns
 * that are missing. It writes back through fillValues, whose put overloads skip null fields, so
 * only the fields that are set reach the database. The "ls" column holds the local send or upload
 * state that the query and update methods filter on.
 */
package cn.soldalix.groups.logic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.MessageManager;

import java.util.ArrayList;

/**
 * 数据库工具，及各表的行对象
 */
public final class DbUtils {

    /**
     * Holds only static members; it is never instantiated.
     */
    private DbUtils() {
    }

    public static void closeCursor(Cursor cursor) {
        // Content-resolver queries can return null, so every cursor is closed through this check.
        if (cursor != null) {
            cursor.close();
        }
    }

    public static boolean moveToFirst(Cursor cursor) {
        // False for a null cursor and for an empty one; otherwise the cursor is left on its first
        // row.
        return cursor != null && cursor.moveToFirst();
    }

    public static int getCount(Cursor cursor) {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * 在 where 中写入 "inColumn IN (?,..) AND name=? ..."
     *
     * @return 条件的参数：inValues，然后 eqValues
     */
    public static String[] appendWhere(StringBuilder where, String inColumn, String[] inValues,
                                       String[] eqNames, String[] eqValues) {
        where.append(inColumn).append(" IN (");
        // Adds one placeholder per value: three inValues give "col IN (?,?,?)". The where builder
        // is appended to, not reset, so a caller adding to existing text must write its own " AND
        // " first.
        for (int i = 0; i < inValues.length; i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(')');
        // Arguments follow the placeholder order: the IN values first, then one equality value per
        // name. For example, refId with {"a","b"} and userId "u1" gives "refId IN (?,?) AND
        // userId=?" with the arguments {"a","b","u1"}.
        String[] args = new String[inValues.length + eqValues.length];
        System.arraycopy(inValues, 0, args, 0, inValues.length);
        for (int i = 0; i < eqNames.length; i++) {
            where.append(" AND ").append(eqNames[i]).append("=?");
            args[inValues.length + i] = eqValues[i];
        }
        return args;
    }

    /** 查询第一列的所有值 */
    public static ArrayList<String> queryStrings(Context context, Uri uri, String column, String selection,
                                          String[] args) {
        ArrayList<String> list = new ArrayList<String>();
        // The projection holds only the wanted column, which is why every row is read at index 0.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null);
        try {
            // A null cursor gives an empty list; the finally block closes the cursor even if
            // reading throws.
            while (cursor != null && cursor.moveToNext()) {
                // A SQL NULL value is added as null unless the selection excludes it, as the lUri
                // and rsId callers do with IS NOT NULL.
                list.add(cursor.getString(0));
            }
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /** column IN (ids) AND userId=uid 的行中 column 的值 */
    static ArrayList<String> queryExisting(Context context, Uri uri, String column, String[] ids, String uid) {
        StringBuilder where = new StringBuilder();
        // The result is the subset of ids already stored for uid; any id missing from the list is
        // not yet in the table.
        String[] args = appendWhere(where, column, ids, new String[]{"userId"}, new String[]{uid});
        return queryStrings(context, uri, column, where.toString(), args);
    }

    static void put(ContentValues values, String key, String value) {
        // Null fields are left out of the values: on insert the column stays NULL, and on update
        // it keeps its old value.
        if (value != null) {
            values.put(key, value);
        }
    }

    static void put(ContentValues values, String key, Long value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    static void put(ContentValues values, String key, Integer value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    static Long getLong(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column outside the projection; isNull is checked because
        // getLong would return 0 for NULL.
        int i = cursor.getColumnIndex(column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getLong(i);
    }

    static String getString(Cursor cursor, String column) {
        // No isNull check is needed here, since getString already returns null for a NULL value.
        int i = cursor.getColumnIndex(column);
        return i < 0 ? null : cursor.getString(i);
    }

    /**
     * 附件表（Attachment、AttachmentIm）的一行
     */
    public static class AttachmentEntity {

        /**
         * Row _id, set only by from(); it stays null on an object built with setters, and
         * getChatId then throws when it unboxes it.
         */
        private Long id;
        private String msgId;
        private String userId;
        private String attachmentId;
        private String name;
        private String localUri;
        private String remoteUri;
        private Long size;
        private String remark;
        private String fileType;
        private String description;
        private String thumbnail;
        private Long duration;
        /**
         * The "ls" column: per the method comments, -1 waits for upload, 0 is uploading, and 100
         * is upload complete.
         */
        private Integer localStatus;
        private String status;
        private Long createTime;
        private Long modifyTime;
        private long receiveTime;
        /**
         * Kept in memory only; neither fillValues nor from() touches it.
         */
        private Object cachedMetadata;

        /** 解析过的媒体信息（由 getMetadataJson 解析后保存），没有时为 null */
        public Object getCachedMetadata() {
            return cachedMetadata;
        }

        public void setCachedMetadata(Object cachedMetadata) {
            this.cachedMetadata = cachedMetadata;
        }

        /** 附件的媒体信息（如图片的大小），JSON */
        public String getMetadataJson() {
            // The metadata JSON is the description field, stored in the "desc" column.
            return description;
        }

        private static AttachmentEntity from(Cursor c) {
            // Reads by column name, so it works with any projection; columns that are missing
            // leave their fields null.
            AttachmentEntity e = new AttachmentEntity();
            e.id = getLong(c, "_id");
            e.msgId = getString(c, "msgId");
            e.userId = getString(c, "userId");
            e.attachmentId = getString(c, "aId");
            e.name = getString(c, "name");
            e.localUri = getString(c, "lUri");
            e.remoteUri = getString(c, "rUri");
            e.size = getLong(c, "size");
            e.remark = getString(c, "rm");
            e.fileType = getString(c, "fType");
            e.description = getString(c, "desc");
            e.thumbnail = getString(c, "thumb");
            e.duration = getLong(c, "duration");
            Long ls = getLong(c, "ls");
            e.localStatus = ls == null ? null : ls.intValue();
            e.status = getString(c, "status");
            return e;
        }

        private static ArrayList<AttachmentEntity> query(Context context, Uri uri, String selection, String[] args) {
            ArrayList<AttachmentEntity> list = new ArrayList<AttachmentEntity>();
            // A null projection returns every column, and "_id ASC" returns rows in insertion
            // order.
            Cursor cursor = context.getContentResolver().query(uri, null, selection, args, "_id ASC");
            try {
                while (cursor != null && cursor.moveToNext()) {
                    list.add(from(cursor));
                }
            } finally {
                closeCursor(cursor);
            }
            return list;
        }

        /** 会话 cid 中即时消息附件的本地路径 */
        public static ArrayList<String> queryLocalPathsBySession(Context context, String cid, String uid) {
            // The subquery picks the ids of messages in session cid. uid is bound twice, once for
            // the IMMsg rows and once for the attachment rows, so the arguments are cid, uid, uid.
            return queryStrings(context, MainUris.ChatContract.CONTENT_URI, "lUri",
                    "msgId IN (SELECT msgId FROM IMMsg WHERE cId=? AND userId=?) AND userId=? AND lUri IS NOT NULL",
                    new String[]{cid, uid, uid});
        }

        /** 消息 msgId 的即时消息附件的本地路径 */
        public static ArrayList<String> queryLocalPathsByMsgId(Context context, String uid, String msgId) {
            return queryStrings(context, MainUris.ChatContract.CONTENT_URI, "lUri",
                    "msgId=? AND userId=? AND lUri IS NOT NULL", new String[]{msgId, uid});
        }

        public static ArrayList<String> queryExistingAttachmentIds(Context context, Uri uri, String[] aIds, String uid) {
            return queryExisting(context, uri, "aId", aIds, uid);
        }

        /** 属于 ownerId（消息或回复）且尚未上传完成的附件 */
        public static ArrayList<AttachmentEntity> findUnsent(Context context, Uri uri, String ownerId, String userId) {
            // A row whose ls is NULL is also left out, because NULL != 100 is not true in SQL.
            return query(context, uri, "msgId=? AND userId=? AND ls!=100", new String[]{ownerId, userId});
        }

        /** 属于 ownerId 的所有附件 */
        public static ArrayList<AttachmentEntity> queryAll(Context context, Uri uri, String ownerId, String userId) {
            return query(context, uri, "msgId=? AND userId=?", new String[]{ownerId, userId});
        }

        /** 附件已交给上传，删除其待上传（-1）状态，改为上传中（0） */
        public static void deleteById(Context context, Uri uri, long id) {
            ContentValues values = new ContentValues(1);
            values.put("ls", 0);
            // Only rows still at -1 change, so a repeated call, or a row already past -1, is left
            // alone; no row is deleted.
            context.getContentResolver().update(uri, values, "_id=? AND ls=-1", new String[]{String.valueOf(id)});
        }

        public static void updateStatus(Context context, Uri uri, long id, ContentValues values,
                                        String ownerId, String userId) {
            // The row must also match owner and user, so a row id belonging to another message
            // changes nothing.
            context.getContentResolver().update(uri, values, "_id=? AND msgId=? AND userId=?",
                    new String[]{String.valueOf(id), ownerId, userId});
        }

        public static void removeByLocalKey(Context context, Uri uri, long id) {
            // Deletes by row id alone, with no user check.
            context.getContentResolver().delete(uri, "_id=?", new String[]{String.valueOf(id)});
        }

        /**
         * _id is never written, so an insert gets a new autoincrement id, and fields that were
         * never set are left out.
         */
        public void fillValues(ContentValues values) {
            put(values, "msgId", msgId);
            put(values, "userId", userId);
            put(values, "aId", attachmentId);
            put(values, "name", name);
            put(values, "lUri", localUri);
            put(values, "rUri", remoteUri);
            put(values, "size", size);
            put(values, "rm", remark);
            put(values, "fType", fileType);
            put(values, "desc", description);
            put(values, "thumb", thumbnail);
            put(values, "duration", duration);
            put(values, "ls", localStatus);
            put(values, "status", status);
            put(values, "cTime", createTime);
            put(values, "mTime", modifyTime);
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setAttachmentId(String attachmentId) {
            this.attachmentId = attachmentId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setLocalUri(String localUri) {
            this.localUri = localUri;
        }

        public void setRemoteUri(String remoteUri) {
            this.remoteUri = remoteUri;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public void setReceiveTime(long receiveTime) {
            this.receiveTime = receiveTime;
        }

        /** 行号，作为上传时的本地 key */
        public long getChatId() {
            // Unboxes id, so it needs an entity read through from().
            return id;
        }

        public int getLocalStatus() {
            // A missing or NULL ls reads as 0.
            return localStatus == null ? 0 : localStatus;
        }

        public String getFilePath() {
            return localUri;
        }

        public String getFileName() {
            return name;
        }

        public String getFileUrl() {
            return remoteUri;
        }

        public Long getFileId() {
            // Parses aId as a number; a non-numeric aId throws NumberFormatException.
            return attachmentId == null ? null : Long.valueOf(attachmentId);
        }

        public String getFileType() {
            return fileType;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public long getDuration() {
            // A NULL duration reads as 0.
            return duration == null ? 0 : duration;
        }
    }

    /**
     * 即时消息表（IMMsg、IMMailBox、按群分的即时消息表）的一行
     */
    public static class MessageEntity {

        /**
         * Row _id, filled by from() or setId; getRowId unboxes it, so one of the two must have
         * run.
         */
        private Long id;
        private String msgId;
        private String userId;
        private String cid;
        private String recordId;
        private String chatType;
        private String recordType;
        private String fromUserId;
        private String fromUserName;
        private String fromUserAvatar;
        private String type;
        private String content;
        /**
         * Send state in "ls": -12 sending, -13 also waiting to send, -14 failed, -15 sent.
         */
        private Integer localStatus;
        private Integer direction;
        private String refId;
        private Long createTime;
        private Long receiveTime;
        private String groupNo;
        private String status;
        private String attachmentName;
        private String receivers;
        private String scope;
        private String channel;
        private String msgIds;
        private String targetUserId;
        private String notifyUserIds;

        private static MessageEntity from(Cursor c) {
            // Reads only some columns; fuId, fun, fua, type, dir, cTime, status, aName and rType
            // leave their fields null, so fillValues on a read entity writes none of them.
            MessageEntity e = new MessageEntity();
            e.id = getLong(c, "_id");
            e.msgId = getString(c, "msgId");
            e.userId = getString(c, "userId");
            e.cid = getString(c, "cId");
            e.recordId = getString(c, "sId");
            e.chatType = getString(c, "mType");
            Long ls = getLong(c, "ls");
            e.localStatus = ls == null ? null : ls.intValue();
            e.receiveTime = getLong(c, "rTime");
            e.groupNo = getString(c, "gno");
            e.refId = getString(c, "refId");
            e.content = getString(c, "content");
            e.receivers = getString(c, "receivers");
            e.scope = getString(c, "scope");
            e.channel = getString(c, "channel");
            e.msgIds = getString(c, "msgIds");
            e.targetUserId = getString(c, "tuId");
            e.notifyUserIds = getString(c, "nu");
            return e;
        }

        private static MessageEntity queryFirst(Context context, Uri uri, String selection, String[] args) {
            // Returns the first row in _id order, or null when nothing matches or the cursor is
            // null.
            Cursor cursor = context.getContentResolver().query(uri, null, selection, args, "_id ASC");
            try {
                return moveToFirst(cursor) ? from(cursor) : null;
            } finally {
                closeCursor(cursor);
            }
        }

        /** 仍在发送中（-12）的本地消息标记为发送失败（-14）；已由服务器的应答改写的消息不受影响 */
        public static void updateSendResult(Context context, Uri uri, String refId, String uid) {
            ContentValues values = new ContentValues(1);
            values.put("ls", -14);
            // The ls=-12 condition leaves alone any row that a server reply has already moved to
            // another state.
            context.getContentResolver().update(uri, values, "refId=? AND userId=? AND ls=-12",
                    new String[]{refId, uid});
        }

        public static ArrayList<String> queryExistingRefIds(Context context, Uri uri, String[] refIds, String uid) {
            return queryExisting(context, uri, "refId", refIds, uid);
        }

        public static ArrayList<String> queryExistingMsgIds(Context context, Uri uri, String[] msgIds, String uid) {
            return queryExisting(context, uri, "msgId", msgIds, uid);
        }

        /** 会话中最大的接收时间，没有时为 0 */
        public static long queryMaxReceiveTime(Context context, Uri uri, String cid, String uid) {
            // MAX over no rows still returns one row holding NULL; getLong reads it as 0, so an
            // empty session gives 0, as does a null cursor.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"MAX(rTime)"},
                    "cId=? AND userId=?", new String[]{cid, uid}, null);
            try {
                return moveToFirst(cursor) ? cursor.getLong(0) : 0;
            } finally {
                closeCursor(cursor);
            }
        }

        /** 行号 afterRowId 之后，会话 interactId 中下一条待发送（-12、-13）的消息 */
        public static MessageEntity find(Context context, Uri uri, long afterRowId, String interactId, String userId) {
            // Returns the oldest waiting row after afterRowId. For rows 5 (-12), 7 (-15) and 9
            // (-13), afterRowId 5 gives row 9; passing each result's row id walks the queue in
            // order.
            return queryFirst(context, uri, "_id>? AND cId=? AND userId=? AND ls IN (-12,-13)",
                    new String[]{String.valueOf(afterRowId), interactId, userId});
        }

        /** 行 rowId 已发送（-15） */
        public static boolean exists(Context context, Uri uri, long rowId, String groupId, String userId) {
            // True only when row rowId belongs to userId and is at -15.
            return queryFirst(context, uri, "_id=? AND userId=? AND ls=-15",
                    new String[]{String.valueOf(rowId), userId}) != null;
        }

        public static MessageEntity findRow(Context context, Uri uri, long rowId) {
            // Matches on row id alone, with no user filter.
            return queryFirst(context, uri, "_id=?", new String[]{String.valueOf(rowId)});
        }

        public static void removeByKey(Context context, Uri uri, String userId, String msgId) {
            context.getContentResolver().delete(uri, "msgId=? AND userId=?", new String[]{msgId, userId});
        }

        /**
         * _id is never written; scope, channel, msgIds, tuId and nu are read by from() but not
         * written here.
         */
        public void fillValues(ContentValues values) {
            put(values, "msgId", msgId);
            put(values, "userId", userId);
            put(values, "cId", cid);
            put(values, "sId", recordId);
            put(values, "mType", chatType);
            put(values, "rType", recordType);
            put(values, "fuId", fromUserId);
            put(values, "fun", fromUserName);
            put(values, "fua", fromUserAvatar);
            put(values, "type", type);
            put(values, "content", content);
            put(values, "ls", localStatus);
            put(values, "dir", direction);
            put(values, "refId", refId);
            put(values, "cTime", createTime);
            put(values, "rTime", receiveTime);
            put(values, "gno", groupNo);
            put(values, "status", status);
            put(values, "aName", attachmentName);
            put(values, "receivers", receivers);
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getRowId() {
            return id;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserIdStr() {
            return userId;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getChatId() {
            return cid;
        }

        public Long getTargetId() {
            // Parses cid as a number, so a non-numeric cid throws NumberFormatException.
            return cid == null ? null : Long.valueOf(cid);
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public String getSessionId() {
            return recordId;
        }

        public void setChatType(String chatType) {
            this.chatType = chatType;
        }

        public String getMsgType() {
            return chatType;
        }

        public void setRecordType(String recordType) {
            this.recordType = recordType;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public void setFromUserAvatar(String fromUserAvatar) {
            this.fromUserAvatar = fromUserAvatar;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public int getLocalStatus() {
            // A missing or NULL ls reads as 0.
            return localStatus == null ? 0 : localStatus;
        }

        public void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public String getRefId() {
            return refId;
        }

        public long getCreateTime() {
            return createTime == null ? 0 : createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getReceiveTime() {
            // A NULL rTime reads as 0; getTimestamp returns this same value.
            return receiveTime == null ? 0 : receiveTime;
        }

        public long getTimestamp() {
            return getReceiveTime();
        }

        public void setReceiveTime(long receiveTime) {
            this.receiveTime = receiveTime;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        /** 会话ID：单聊的对方，群聊（1008）的频道 */
        public String getGroupIdStr() {
            // Returns the same field as getChatId.
            return cid;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setAttachmentName(String attachmentName) {
            this.attachmentName = attachmentName;
        }

        public void setReceivers(String receivers) {
            this.receivers = receivers;
        }

        public String getReceiptIds() {
            return receivers;
        }

        public String getScope() {
            return scope;
        }

        public String getChannel() {
            return channel;
        }

        public String getMsgIds() {
            return msgIds;
        }

        public String getTargetUserIdStr() {
            return targetUserId;
        }

        public String getNotifyUserIdsJson() {
            return notifyUserIds;
        }
    }

    /**
     * 会话表 IMSession 的一行
     */
    public static class SessionEntity {

        private String userId;
        private String type;
        private String wuId;
        private String name;
        private String avatar;
        private String title;
        private String status;
        private String recordId;
        private Long createTime;
        private Long updateTime;
        private String groupNo;

        /** 与 peerId 的会话的记录 id */
        public static String querySessionId(Context context, String peerId, String uid) {
            ArrayList<String> ids = queryStrings(context, MainUris.SessionContract.CONTENT_URI, "rsId",
                    "wuId=? AND userId=? AND rsId IS NOT NULL", new String[]{peerId, uid});
            // The query has no sort order, so when several rows match, which one comes first is
            // not fixed.
            return ids.isEmpty() ? null : ids.get(0);
        }

        public static ArrayList<String> queryExistingRecordIds(Context context, String[] rsIds, String uid) {
            return queryExisting(context, MainUris.SessionContract.CONTENT_URI, "rsId", rsIds, uid);
        }

        /**
         * Writes only non-null fields, in the same way as the other row classes.
         */
        public void fillValues(ContentValues values) {
            put(values, "userId", userId);
            put(values, "type", type);
            put(values, "wuId", wuId);
            put(values, "name", name);
            put(values, "avatar", avatar);
            put(values, "title", title);
            put(values, "status", status);
            put(values, "rsId", recordId);
            put(values, "cTime", createTime);
            put(values, "mTime", updateTime);
            put(values, "gno", groupNo);
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getWuId() {
            return wuId;
        }

        public void setWuId(String wuId) {
            this.wuId = wuId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }
    }

    /**
     * 同步附件时的记录
     */
    public static class AttachmentSyncRecord {
    }

    /**
     * 待发送的回复（Reply 表）
     */
    public static final class Replies {

        private Replies() {
        }

        public static void setStatus(Context context, Uri uri, String id, String userId, String status) {
            ContentValues values = new ContentValues(1);
            values.put("status", status);
            // Updates every reply row with this rId for the user.
            context.getContentResolver().update(uri, values, "rId=? AND userId=?", new String[]{id, userId});
        }

        public static void markSending(Context context, Uri uri, String rId, String userId) {
            ContentValues values = new ContentValues(1);
            values.put("ls", -12);
            // Only rows at -14 change, so only failed replies go back to sending; replies in any
            // other state are untouched.
            context.getContentResolver().update(uri, values, "rId=? AND userId=? AND ls=-14",
                    new String[]{rId, userId});
        }
    }

    /**
     * 设置（MetaData 表）：按所属用户、键、用户和群组保存的值
     */
    public static final class Settings {

        private Settings() {
        }

        /** @return 设置的值，没有时为 null */
        public static String getValue(Context context, String ownerUserId, String key, String userId, String groupNumber) {
            // All four keys must match; each argument must be non-null, because Android rejects
            // null selection arguments.
            ArrayList<String> values = queryStrings(context, Uri.withAppendedPath(MainUris.BASE_URI, "mt"), "v",
                    "userId=? AND k=? AND uId=? AND gNo=?", new String[]{ownerUserId, key, userId, groupNumber});
            return values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * 消息中的时间点（MsgTime 表）
     */
    public static final class MsgTimeRecord {

        private Long time;
        private String text;

        public static ArrayList<MsgTimeRecord> findAll(Context context, String userId, String messageId) {
            ArrayList<MsgTimeRecord> list = new ArrayList<MsgTimeRecord>();
            // Rows come in ascending time order; the projection puts time at index 0 and text at
            // index 1.
            Cursor cursor = context.getContentResolver().query(MessageManager.getTaskUri(),
                    new String[]{"time", "text"}, "msgId=? AND userId=?", new String[]{messageId, userId}, "time ASC");
            try {
                while (cursor != null && cursor.moveToNext()) {
                    MsgTimeRecord r = new MsgTimeRecord();
                    // Read by name so that a NULL time stays null instead of becoming 0.
                    r.time = getLong(cursor, "time");
                    r.text = cursor.getString(1);
                    list.add(r);
                }
            } finally {
                closeCursor(cursor);
            }
            return list;
        }

        public Long getTime() {
            return time;
        }

        public String getText() {
            return text;
        }
    }

    /** 群组 */
    public static final class GroupRecord {

        private String name;
        private String avatar;

        /** 用户的群组 number，没有时为 null */
        public static GroupRecord query(Context context, String number, String userId, String loginUserId) {
            // Matches a group stored under either userId or loginUserId; with no sort order, which
            // row is returned when both match is not fixed.
            Cursor cursor = context.getContentResolver().query(MainUris.Group.CONTENT_URI, new String[]{"name", "avatar"},
                    "number=? AND userId IN (?,?)", new String[]{number, userId, loginUserId}, null);
            try {
                if (!moveToFirst(cursor)) {
                    return null;
                }
                GroupRecord r = new GroupRecord();
                // Indexes follow the projection: name at 0, avatar at 1.
                r.name = cursor.getString(0);
                r.avatar = cursor.getString(1);
                return r;
            } finally {
                closeCursor(cursor);
            }
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    /** 类别：群组中的应用（信息类型 type，或网页 url） */
    public static class CategoryInfo {

        private String id;
        private String name;
        private String type;
        private String url;
        private String iconUrl;
        private String platforms;
        private String publishFlag;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        /** 类别的信息类型 */
        public String getTypeId() {
            // Returns the same field as getType.
            return type;
        }

        /** 可发布该类信息的平台，如 "android,ios" */
        public String getPlatforms() {
            return platforms;
        }

        /** 为 1 时可在应用中发布 */
        public String getPublishFlag() {
            return publishFlag;
        }
    }
}

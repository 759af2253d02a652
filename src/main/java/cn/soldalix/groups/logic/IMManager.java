/*
 * Keeps the local store of instant-messaging sessions, messages and attachments in step with the
 * server through the app's content provider, and sends or recalls chat messages over HTTP. A
 * server reply reaches onResponse, which passes returned messages to saveMessages. saveMessages
 * first groups incoming ids by target table and asks which already exist, then builds one batch of
 * inserts, updates and deletes and applies it with applyBatch. saveLocalMessage writes a message
 * the user composed under a generated refId, so the server's copy can later replace that row in
 * place. Deletion helpers remove rows in one batch before deleting attachment files, and query
 * helpers build the selections and sort orders for paged lists, unread counts and the next unread
 * audio message.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.GsonRequest;

import cn.ipipa.android.framework.util.FileUtils;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.ApiResult;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.AppLog;
import cn.soldalix.groups.utils.DateUtils;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.utils.ReversedCursor;
import cn.jalrovo.gz.zdhp.logic.content.MGProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话列表的增删改
 * 聊天内容及附件的增删改
 */
public class IMManager extends BaseLogic implements NetEvent.ResponseListener {

    /**
     * Single shared instance, declared volatile so the double-checked lock in getInstance hands
     * other threads a fully built object.
     */
    private static volatile IMManager sIns;

    private IMManager(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // Activity or Service that first called getInstance.
        super(context.getApplicationContext());
    }

    public static IMManager getInstance(Context context) {
        // The outer check skips locking once the instance exists. The inner check, made inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (sIns == null) {
            synchronized (IMManager.class) {
                if (sIns == null) {
                    sIns = new IMManager(context);
                }
            }
        }
        return sIns;
    }

    /**
     * 表名前缀
     */
    private static final String sIMMsgTag = "IMMsg";

    /**
     * 构建消息或会话表表后缀
     *
     * @param msgId 消息id或会话id
     * @return 建消息或会话表表后缀
     */
    public static String buildTableTag(String msgId) {
        // The id is trimmed, and at most its last two characters follow the "IMMsg" prefix:
        // "12345" gives "IMMsg45" and " 7 " gives "IMMsg7". Null, or an id that is blank after
        // trimming, gives null. Ids ending in the same two characters share one tag.
        if (msgId != null) {
            msgId = msgId.trim();
            if (msgId.length() > 0) {
                return msgId.length() < 2
                        ? String.format("%1$s%2$s", sIMMsgTag, msgId)
                        : String.format("%1$s%2$s", sIMMsgTag, msgId.substring(msgId.length() - 2));
            }
        }
        return null;
    }

    /**
     * @return 始终为 false
     */
    public static boolean isSupported() {
        return false;
    }

    private static final String TAG = "IMManager";

    /**
     * 数据请求参数
     */
    public final class SendRequest {

        /**
         * 发送的消息内容
         */
        private Message message;

        /**
         * 发送者
         */
        private String sessionId;

        /**
         * 发送时间
         */
        private long time;

        /**
         * 获取发送的消息内容
         *
         * @return 发送的消息内容
         */
        public final Message getMessage() {
            return message;
        }

        /**
         * 设置发送时间
         *
         * @param time 发送时间
         */
        public final void setTime(long time) {
            this.time = time;
        }

        /**
         * 设置发送内容
         *
         * @param message 发送的消息内容
         */
        public final void setMessage(Message message) {
            this.message = message;
        }

        /**
         * 设置发送者
         *
         * @param sessionId 发送者
         */
        public final void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * 获取发送者
         *
         * @return 发送者
         */
        public final String getSessionId() {
            return sessionId;
        }

        /**
         * 获取发送时间
         *
         * @return 发送时间
         */
        public final long getTime() {
            return time;
        }
    }


    /**
     * 添加分页参数
     *
     * @param uri   请求的url
     * @param limit 每一页显示多少行数据
     * @return 添加分页信息的url
     */
    public static Uri appendLimit(Uri uri, int limit) {
        // The limit goes in as an extra path segment, not a query parameter: a uri ending in /msg
        // with limit 20 becomes /msg/limit/20. queryMessages uses this when it loads a page
        // without a start time.
        return Uri.withAppendedPath(uri, String.format("limit/%d", limit));
    }

    /**
     * 删除会话
     *
     * @param context  上下文参数
     * @param cid 会话id
     * @param uid 用户角色
     */
    public static void deleteIMSession(Context context, String cid, String uid) {


        // Local file paths are read before the batch runs, because once the attachment rows are
        // deleted the paths can no longer be looked up.
        ArrayList<String> localPaths = DbUtils.AttachmentEntity.queryLocalPathsBySession(context, cid, uid);

        // Order inside the batch matters. The attachment delete selects msgIds through a subquery
        // on IMMsg, so it has to run before this conversation's message rows are removed. Group
        // notifications of type "1009" whose e2 is the conversation id, and the session row whose
        // wuId is that id, are removed after the messages.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // 删除附件
        operations.add(ContentProviderOperation.newDelete(MainUris.ChatContract.CONTENT_URI)
                .withSelection("msgId IN (SELECT msgId FROM IMMsg WHERE cId=? AND userId=? AND type IS NOT NULL) AND userId=?",
                        new String[]{cid, uid, uid}).build());

        // 删除消息
        operations.add(ContentProviderOperation.newDelete(MainUris.ImMessageContract.CONTENT_URI)
                .withSelection("cId=? AND userId=?", new String[]{cid, uid}).build());


        // 删除群组消息
        operations.add(ContentProviderOperation.newDelete(MainUris.GroupMessageContract.CONTENT_URI)
                .withSelection("et=? AND e2=? AND userId=?", new String[]{"1009", cid, uid}).build());

        // 删除会话
        operations.add(ContentProviderOperation.newDelete(MainUris.SessionContract.CONTENT_URI)
                .withSelection("wuId=? AND type=? AND userId=?", new String[]{cid, "1009", uid}).build());

        // success becomes false only when applyBatch throws. A short or unsuccessful result array
        // is only logged as a warning, and the attachment files are still removed.
        boolean success = true;
        try {
            final ContentResolver cr = context.getContentResolver();
            final ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.zdhp", operations);
            if (results == null || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                AppLog.warn(TAG, "deleteIMSession failed.");
            }
        } catch (Exception e) {
            success = false;
            AppLog.error(TAG, "deleteIMSession error", e);
        } finally {
            operations.clear();
        }

        // A file is deleted only when storage is available and its path begins with the app's
        // image, audio or file directory; paths pointing anywhere else stay on disk. An error
        // while deleting is logged and not rethrown.
        if (localPaths != null && !localPaths.isEmpty()) {
            if (success && FileUtils.isStorageAvailable()) {
                try {
                    final String imagePath = MGApp.getImageDir().getPath();
                    final String audioDirPath = MGApp.getAudioDir().getPath();
                    final String logPath = MGApp.getFileDir().getPath();
                    for (String path : localPaths) {
                        if (path.startsWith(imagePath) || path.startsWith(audioDirPath)
                                || path.startsWith(logPath)) {
                            FileUtils.delete(new File(path));
                        }
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "deleteIMSession delete attachments error", e);
                }
            }

            // The path list is emptied whether or not any files were deleted.
            localPaths.clear();
        }
    }


    /**
     * 将消息内的附加信息转换为附件对象操作
     *
     * @param c              上下文参数
     * @param operations     操作数据库对象操作集合
     * @param attachments    附件数据集合
     * @param message        消息对象
     * @param ms             消息入库对象
     * @param deleteIds      删除的附件id集合
     * @param uid            用户角色
     * @param isUpdateMsgId  是否先删除该消息原有的附件
     * @param values         数据对象
     */
    private static void buildAttachmentOperations(Context c,
                                           ArrayList<ContentProviderOperation> operations,
                                           List<Attachment> attachments,
                                           Message message,
                                           DbUtils.MessageEntity ms,
                                           ArrayList<String> deleteIds,
                                           String uid,
                                           boolean isUpdateMsgId,
                                           ContentValues values) {

        // With isUpdateMsgId set, the message was first stored under its local refId. Every
        // attachment row filed under that refId is queued for deletion so the server's copies can
        // replace them.
        Uri uri = MainUris.ChatContract.CONTENT_URI;
        if (isUpdateMsgId) {
            // 先删除原来的消息Id
            operations.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("msgId=? AND userId=?", new String[]{message.getRefId(), uid}).build());
        }

        // With null or empty attachments, only the refId delete above (if any) has been queued.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }


        // The refId rows still exist at this point, because the queued delete has not run yet.
        // Their local file uris are read, keyed by remote uri, so a server attachment with the
        // same remote uri keeps pointing at the file already on the device. Only rows with no aId
        // and with both uris set are read.
        HashMap<String, String> updateAidLuriMap = null;
        if (isUpdateMsgId) {
            Cursor cursor = null;
            try {
                cursor = c.getContentResolver().query(uri, new String[]{"lUri", "rUri"},
                        "msgId=? AND userId=? AND aId IS NULL AND lUri IS NOT NULL AND rUri IS NOT NULL",
                        new String[]{message.getRefId(), uid}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    updateAidLuriMap = new HashMap<String, String>();
                    while (cursor.moveToNext()) {
                        // key是RUri, value是LUri
                        updateAidLuriMap.put(cursor.getString(1), cursor.getString(0));
                    }
                }
            } finally {
                DbUtils.closeCursor(cursor);
            }
        }

        // The first loop collects distinct attachment ids that are not marked "d", skipping null
        // entries and null ids. A single query then finds which of them are already stored.
        final ArrayList<String> aIds = new ArrayList<String>();
        for (Attachment a : attachments) {
            if (a == null) {
                continue;
            }
            Long aId = a.getId();
            if (aId == null) {
                continue;
            }

            if ("d".equals(a.getStatus())) {
                continue;
            }

            String id = String.valueOf(aId);
            if (aIds.contains(id)) {
                continue;
            }

            aIds.add(id);
        }

        ArrayList<String> existsIds = null;
        if (!aIds.isEmpty()) {
            // existsIds holds the ids already present for this user. It stays null when there was
            // nothing to look up.
            existsIds = DbUtils.AttachmentEntity.queryExistingAttachmentIds(c, uri, aIds.toArray(new String[aIds.size()]), uid);
            aIds.clear();
        }

        // One row object is reused for every attachment, with the user id set once for all of
        // them.
        DbUtils.AttachmentEntity attachmentRow = new DbUtils.AttachmentEntity();
        attachmentRow.setUserId(uid);
        boolean isUpdate;
        String id;
        for (Attachment a : attachments) {
            if (a == null) {
                continue;
            }
            Long aId = a.getId();
            if (aId == null) {
                continue;
            }

            id = String.valueOf(aId);
            // An attachment with status "d" queues a delete by aId and is not written back. Its id
            // is also recorded in deleteIds, a list the caller shares across every message in the
            // same batch.
            if ("d".equals(a.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("aId=? AND userId=?", new String[]{id, uid}).build());
                if (!deleteIds.contains(id)) {
                    deleteIds.add(id);
                }
                continue;
            }

            // The msgId comes from the message row when one is passed in, and otherwise from the
            // attachment itself. An attachment with neither is logged and skipped.
            if (ms != null) {
                attachmentRow.setMsgId(ms.getMsgId());
            } else {
                Long msgId = a.getMsgId();
                if (msgId == null) {
                    AppLog.warn(TAG, "saveAttachments[id: " + id
                            + "] but empty msgId");
                    continue;
                }
                attachmentRow.setMsgId(String.valueOf(msgId));
            }

            // An attachment is updated only if it already exists and has not been queued for
            // deletion earlier in this batch. For example, an id deleted by one message and sent
            // again by a later one is inserted fresh, rather than updating a row the batch will
            // already have removed.
            isUpdate = existsIds != null && existsIds.contains(id)
                    && !deleteIds.contains(id);

            attachmentRow.setAttachmentId(String.valueOf(a.getId()));
            attachmentRow.setName(a.getName());
            attachmentRow.setRemoteUri(a.getUri());
            attachmentRow.setSize(a.getSize());
            attachmentRow.setRemark(a.getRemark());
            attachmentRow.setStatus(a.getStatus());

            attachmentRow.setFileType(a.getFileType());
            attachmentRow.setDescription(a.getDescription());

            // Times arrive as strings. A null or unparseable value is stored as -888 instead of a
            // millisecond timestamp.
            String temp = a.getCreateTime();
            if (temp != null) {
                Date date = DateUtils.parse(temp);
                if (date != null) {
                    attachmentRow.setCreateTime(date.getTime());
                } else {
                    attachmentRow.setCreateTime(-888L);
                }
            } else {
                attachmentRow.setCreateTime(-888L);
            }

            temp = a.getModifyTime();
            if (temp != null) {
                Date date = DateUtils.parse(temp);
                if (date != null) {
                    attachmentRow.setModifyTime(date.getTime());
                } else {
                    attachmentRow.setModifyTime(-888L);
                }
            } else {
                attachmentRow.setModifyTime(-888L);
            }

            // An attachment without an old local uri must not keep the previous one's.
            attachmentRow.setLocalUri(updateAidLuriMap != null ? updateAidLuriMap.get(a.getUri()) : null);

            // values may come from the caller and is cleared before each use, so no column from
            // the previous row remains.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }

            // For an update, the attachment id is cleared on the row before the values are filled,
            // and the existing row is matched through the aId selection instead.
            if (isUpdate) {
                attachmentRow.setAttachmentId(null);
                attachmentRow.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{id, uid}).build());
            } else {
                // A new row gets status "1" when the server sent none, and starts with local
                // status -1.
                if (attachmentRow.getStatus() == null) {
                    attachmentRow.setStatus("1");
                }
                attachmentRow.setLocalStatus(-1);
                attachmentRow.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values).build());
                // The inserted id is added to existsIds so that a duplicate of the same attachment
                // later in this list becomes an update, not a second insert.
                if (existsIds == null) {
                    existsIds = new ArrayList<String>();
                }

                if (!existsIds.contains(id)) {
                    existsIds.add(id);
                }

            }
            // Once the id has been written again it is dropped from deleteIds, so the earlier
            // delete no longer forces later calls in the batch to insert it.
            deleteIds.remove(id);
        }

        // Both lookup collections belong to this call only and are emptied at the end.
        if (updateAidLuriMap != null) {
            updateAidLuriMap.clear();
        }

        if (existsIds != null) {
            existsIds.clear();
        }
    }

    /**
     * 将消息内容填充到消息入库对象中
     *
     * @param message 消息对象
     * @param ms      消息入库对象
     * @param uid     用户角色
     */
    private static void fillMessageEntity(Message message,
                                   DbUtils.MessageEntity ms, String uid) {
        // Copies the server message into a row that the caller may reuse. Every field set here is
        // overwritten on each call, and cid and attachmentName are explicitly reset.
        ms.setMsgId(String.valueOf(message.getId()));

        Long temp = message.getFromUserId();
        ms.setFromUserId(temp != null ? String.valueOf(temp) : null);
        ms.setFromUserName(message.getFromUserName());
        ms.setFromUserAvatar(message.getFromUserAvatar());

        temp = message.getRecordId();
        ms.setRecordId(temp != null ? String.valueOf(temp) : null);

        ms.setRecordType(message.getRecordType());
        // A message from the current user gets local status -15 and direction 2. Any other sender,
        // including a null one, gets -10 and direction 1; -10 is the value the unread queries in
        // this class look for.
        if (uid.equals(ms.getFromUserId())) {
            ms.setLocalStatus(-15);
            ms.setDirection(2);
        } else {
            ms.setLocalStatus(-10);
            ms.setDirection(1);
        }


        ms.setRefId(message.getRefId());
        ms.setContent(message.getContent());

        String s = message.getCreateTime();
        if (s != null) {
            Date date = DateUtils.parse(s);
            if (date != null) {
                ms.setCreateTime(date.getTime());
            } else {
                ms.setCreateTime(-888L);
            }
        } else {
            ms.setCreateTime(-888L);
        }

        // Receive time copies the parsed create time, or -888 when that could not be parsed.
        ms.setReceiveTime(ms.getCreateTime());
        ms.setType(message.getType());
        ms.setGroupNo(message.getGroupNo());

        // attachmentName is reset first, then set to the name of the first attachment whose status
        // is not "d". A message whose attachments are all marked deleted keeps no name.
        ms.setAttachmentName(null);

        List<Attachment> attachments = message.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            for (Attachment attachment : attachments) {
                if (!"d".equals(attachment.getStatus())) {
                    ms.setAttachmentName(attachment.getName());
                    break;
                }
            }
        }

        // 消息的消息类型
        s = message.getChatType();
        ms.setChatType(s);
        // cid is reset and then derived from the chat type. "1008" uses the group number. "1009"
        // and "1038" use the other party: the sender when it is not the user, otherwise the target
        // id when that is not the user. Any other chat type leaves cid null.
        ms.setCid(null);

        if ("1008".equals(s)) {
            ms.setCid(message.getGroupNo());
        } else if ("1009".equals(s) || "1038".equals(s)) {
            // Example with user "7": a message from "9" gives cid "9". A message the user sent to
            // target 9 also gives cid "9", taken from the target because the sender is the user.
            // If sender and target are both "7", cid stays null.
            String peerId = ms.getFromUserId();
            if (peerId != null && !peerId.equals(uid)) {
                ms.setCid(peerId);
            } else {
                temp = message.getTargetId();
                if (temp != null) {
                    String ownerId = String.valueOf(temp);
                    if (!ownerId.equals(uid)) {
                        ms.setCid(ownerId);
                    }
                }
            }
        }
    }

    /**
     * 删除指定msgId的聊天消息
     *
     * @param c     上下文参数
     * @param uri   表的uri
     * @param msgId 消息编号
     * @param userId   用户id
     * @return true, 删除指定msgId;  false, 删除失败
     */
    public static boolean deleteImMsgByMsgId(final Context c, final Uri uri,
                                       final String msgId, final String userId) {

        // Paths are collected first because this batch deletes the attachment rows that hold them.
        final ArrayList<String> localPaths = DbUtils.AttachmentEntity.queryLocalPathsByMsgId(c, userId, msgId);

        // 删除消息
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The attachment rows, the message row in the given table, and any group message row with
        // this msgId are removed together in one batch.
        operations.add(ContentProviderOperation.newDelete(MainUris.ChatContract.CONTENT_URI)
                .withSelection("msgId =? AND userId=?", new String[]{msgId, userId}).build());
        operations.add(ContentProviderOperation.newDelete(uri)
                .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
        operations.add(ContentProviderOperation.newDelete(MainUris.GroupMessageContract.CONTENT_URI)
                .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());

        // The return value is false only when applyBatch throws. A mismatched or unsuccessful
        // result array is logged, still counts as success, and the files are then removed.
        boolean success = true;
        try {
            final ContentResolver cr = c.getContentResolver();
            final ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.zdhp", operations);
            if (results == null || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                AppLog.warn(TAG, "deleteImMsgByMsgId failed.");
            }
        } catch (Exception e) {
            AppLog.error(TAG, "deleteImMsgByMsgId error", e);
            success = false;
        } finally {
            operations.clear();
        }

        // As in deleteIMSession, files are deleted only when storage is available and the path
        // lies under the image, audio or file directory.
        if (success && localPaths != null && !localPaths.isEmpty()) {
            if (FileUtils.isStorageAvailable()) {
                try {
                    final String imagePath = MGApp.getImageDir().getPath();
                    final String audioDirPath = MGApp.getAudioDir().getPath();
                    final String zipPath  = MGApp.getFileDir().getPath();
                    for (String path : localPaths) {
                        if (path.startsWith(imagePath) || path.startsWith(audioDirPath)
                                || path.startsWith(zipPath)) {
                            FileUtils.delete(new File(path));
                        }
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "deleteImMsgByMsgId delete attachments error", e);
                }
            }

            localPaths.clear();
        }
        return success;
    }

    /**
     * 所有的消息都已读
     *
     * @param c  上下文参数
     * @param rs 消息源
     * @param id 消息接收者id
     * @param s 会话id
     * @param uid 用户角色
     * @return false 不更改所有已读状态; true, 更改所有已读状态
     */
    public static boolean updateMessageListToReaded(Context c, String rs, String id, String s, String uid) {
        // Without a session id, one is looked up from the peer id and user. If none is found,
        // nothing changes and false is returned.
        if (StringUtils.isEmpty(s)) {
            s = DbUtils.SessionEntity.querySessionId(c, id, uid);
            if (StringUtils.isEmpty(s)) {
                return false;
            }
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // One ContentValues object serves both updates. It is cleared between them so that "st"
        // does not leak into the message update.
        ContentValues tc = new ContentValues(2);

        // 相关通知的未读状态改为已读
        tc.put("st", 1);
        // Notifications of type "3003" with st 0, whose e1 is the session id or whose e2 is the
        // peer id, are set to st 1. Source "1009" targets the chat notification uri; any other
        // source targets the plain group message uri.
        operations.add(ContentProviderOperation.newUpdate("1009".equals(rs)
                ? MainUris.GroupMessageContract.CHAT_CONTENT_URI : MainUris.GroupMessageContract.CONTENT_URI)
                .withValues(tc)
                .withSelection("(e1=? OR e2=?) AND type=? AND st=? AND userId=?",
                        new String[]{s, id, "3003", String.valueOf(0), uid}).build());


        tc.clear();

        // Messages in the session with local status -10 move to -11, except audio messages, which
        // keep their unread state. The explicit IS NULL test keeps rows with no type, since
        // type!=? alone never matches NULL in SQL.
        tc.put("ls", -11);
        tc.put("d'n", true);

        // 会话中未读的非语音消息改为已读
        operations.add(ContentProviderOperation.newUpdate(getUriByType(rs, id))
                .withValues(tc)
                .withSelection("sId=? AND ls=? AND userId=? AND (type!=? OR type IS NULL)", new String[]{s, String.valueOf(-10), uid, "audio"}).build());

        try {
            final ContentResolver cr = c.getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.zdhp", operations);
            if (results == null || results.length != operations.size()
                    || !MGProvider.isBatchSuccessful(results)) {
                AppLog.warn(TAG, "updateMessageListToReaded failed.");
                return false;
            }

            // Only the first operation decides the result: true when at least one notification
            // changed. If two messages were marked read but no notification was pending, the
            // method returns false.
            return results[0].count > 0;
        } catch (Exception e) {
            AppLog.error(TAG, "updateMessageListToReaded error", e);
            return false;
        } finally {
            operations.clear();
        }
    }

    /**
     * 生成单聊应该所在的表的uri
     *
     * @param peerId 单聊对方的id
     * @return 单聊uri
     */
    public static Uri getChatUri(final String peerId) {
        // The peer id is appended as a path segment, so each peer or group number addresses its
        // own path under the chat uri.
        return Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_CONTENT_URI, peerId);
    }

    /**
     * 根据消息类型获取对应的uri
     *
     * @param type     接消息类型
     * @param peerId 单聊对方的id
     * @return 对应的uri
     */
    public static Uri getUriByType(String type, String peerId) {
        Uri uri;
        // "1008" maps to the chat uri with peerId appended, "1038" to the contact table, and every
        // other type, including null, to the default message table. onResponse and saveMessages
        // repeat the same mapping inline.
        if ("1008".equals(type)) {
            uri = Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_CONTENT_URI, peerId);
        } else if ("1038".equals(type)) {
            uri = MainUris.ImMessageContract.CONTACT_CONTENT_URI;
        } else {
            uri = MainUris.ImMessageContract.CONTENT_URI;
        }
        return uri;
    }

    /**
     * 查询会话中指定时间之后他人发来的第一条未读语音消息
     *
     * @param context 上下文参数
     * @param uri     查询的Uri
     * @param cId     会话id
     * @param time    起始时间
     * @param userId  用户角色
     * @return 未读语音消息, 没有时返回null
     */
    public static DbUtils.AttachmentEntity queryNextUnreadAudio(Context context, Uri uri, String cId, long time,
                                                              String userId) {
        // The query joins messages with their attachments. It keeps only audio messages in
        // conversation cId that were received after time, were not sent by userId, and have an
        // attachment row.
        final ContentResolver cr = context.getContentResolver();
        final String[] projection = {"IMMsg.msgId", "IMMsg.ls", "IMMsg.rTime", "Attachment.lUri", "Attachment.rUri",
                "Attachment.aId", "Attachment.ls"};
        Cursor cursor = null;
        DbUtils.AttachmentEntity entity;
        try {
            // Rows are ordered by receive time and then row id. The LIMIT 1 is carried inside the
            // sort string, so at most one row comes back.
            cursor = cr.query(uri, projection,
                    "IMMsg.cId=? AND IMMsg.rTime>? AND IMMsg.type=? AND IMMsg.fuId!=? AND Attachment.msgId IS NOT NULL AND IMMsg.userId=?",
                    new String[]{cId, String.valueOf(time), "audio", userId, userId},
                    "IMMsg.rTime ASC,IMMsg._id ASC LIMIT 1");
            // Only that first row is checked. If its message local status is not -10, the method
            // returns null without looking at later audio messages. Column indexes follow the
            // projection order above.
            if (DbUtils.moveToFirst(cursor) && cursor.getInt(1) == -10) {
                entity = new DbUtils.AttachmentEntity();
                entity.setMsgId(cursor.getString(0));
                entity.setReceiveTime(cursor.getLong(2));
                entity.setLocalUri(cursor.getString(3));
                entity.setRemoteUri(cursor.getString(4));
                entity.setAttachmentId(cursor.getString(5));
                entity.setLocalStatus(cursor.getInt(6));
            } else {
                entity = null;
            }
        } finally {
            DbUtils.closeCursor(cursor);
        }
        return entity;
    }

    /**
     * 发送新消息
     *
     * @param message 消息对象
     * @param timeout 设置超时时间
     * @param s      发送者
     * @param l       结果监听器
     */
    public final void sendChat(Message message, long timeout, String s, NetEvent.ResponseListener l) {
        NetResponse response = new NetResponse();
        // Request id 2304 is how onResponse recognises the answer to a send. The SendRequest
        // stored as response data carries the message and the id passed as s back to that handler.
        response.setRequestId(2304);

        SendRequest request = new SendRequest();
        request.setMessage(message);
        request.setSessionId(s);
        // The timeout argument is stored only in the request's time field; it is not handed to
        // GsonRequest here.
        request.setTime(timeout);
        response.setData(request);

        // The message is serialised with toJson and posted to /rest/im/chat.json.
        // ResponseListenerAdapter receives this manager together with the caller's listener l.
        GsonRequest req = new GsonRequest(
                getContext(), 1, TransportCodec
                .buildUrl("/rest/im/chat.json"), message.toJson(),
                response, new ResponseListenerAdapter(this, l), ApiResult.class);

        MGApp.getRequestQueue().add(req);
    }


    /**
     * 撤回消息
     *
     * @param message 消息对象
     * @param timeout 设置超时时间
     * @param s      发送者
     * @param l       结果监听器
     */
    public final void recallChat(Message message, long timeout, String s, NetEvent.ResponseListener l) {
        NetResponse response = new NetResponse();
        // The only difference from sendChat is request id 2305, which makes onResponse delete the
        // message locally instead of saving returned messages.
        response.setRequestId(2305);

        SendRequest request = new SendRequest();
        request.setMessage(message);
        request.setSessionId(s);
        request.setTime(timeout);
        response.setData(request);

        GsonRequest req = new GsonRequest(
                getContext(), 1, TransportCodec
                .buildUrl("/rest/im/chat.json"), message.toJson(),
                response, new ResponseListenerAdapter(this, l), ApiResult.class);

        MGApp.getRequestQueue().add(req);
    }


    /**
     * 消息数据库查询工具类
     */
    public static final class MessageQuery {

        /**
         * 查询参数
         */
        public static final String[] projection = new String[]{
                "IMMsg.msgId",
                "IMMsg.mType",
                "IMMsg.fuId",
                "IMMsg.fun",
                "IMMsg.fua",
                "IMMsg.type",
                "IMMsg.content",
                "IMMsg.rTime",
                "IMMsg.ls",
                "Attachment._id",
                "Attachment.lUri",
                "Attachment.rUri",
                "Attachment.size",
                "Attachment.rm",
                "IMMsg.sId",
                "Attachment.aId",
                "Attachment.name",
                "Attachment.ls",
        };

        /**
         * 查询结果
         */
        public static final class QueryResult {

            /**
             * 查询结果
             */
            private Cursor cursor;

            /**
             * 查询的Uri
             */
            private Uri uri;

            /**
             * 获取查询结果
             *
             * @return 查询结果
             */
            public final Cursor getCursor() {
                return cursor;
            }

            /**
             * 设置查询Uri
             *
             * @param uri 查询uri
             */
            public final void setUri(Uri uri) {
                this.uri = uri;
            }

            /**
             * 设置查询的结果
             *
             * @param cursor 查询结果
             */
            public final void setCursor(Cursor cursor) {
                this.cursor = cursor;
            }

            /**
             * 获取查询的Uri
             *
             * @return 查询的Uri
             */
            public final Uri getUri() {
                return uri;
            }
        }

        /**
         * 查询消息集合
         *
         * @param c   上下文参数
         * @param uri 查询的Uri
         * @param s 会话Id
         * @param ci  聊天接收人的id
         * @param mt  消息的来源
         * @param l 每页条数
         * @param ts  第一条消息的发送时间
         * @param gn  分组Id
         * @param u 用户角色
         * @return 查询到的消息集合
         */
        public static synchronized QueryResult queryMessages(Context c,
                                                             Uri uri, String s, String ci, String mt, int l, long ts, String gn, String u) {
            // Static synchronized, so all calls share the MessageQuery class lock. Without a uri,
            // the message source picks a table joined with attachments: "1008" uses the chat uri
            // for ci, "1038" the contact table, and anything else the default table.
            if (uri == null) {
                if ("1008".equals(mt)) {
                    uri = Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_WITH_ATTACHMENT_URI, ci);
                } else if ("1038".equals(mt)) {
                    uri = MainUris.ImMessageContract.CONTACT_WITH_ATTACHMENT_URI;
                } else {
                    uri = MainUris.ImMessageContract.CONTENT_WITH_ATTACHMENT_URI;
                }
            }

            final StringBuilder selection = new StringBuilder();
            final ArrayList<String> sa = new ArrayList<String>();


            String sort = null;
            final String[] pj =  projection;

            // The selection matches the conversation id, or the session id when one is given. It
            // is always limited to user u, and also to group gn when gn is set.
            selection.append("(IMMsg.cId=?");
            sa.add(ci);

            if (!StringUtils.isEmpty(s)) {
                selection.append(" OR IMMsg.sId=?");
                sa.add(s);
            }

            selection.append(")");

            selection.append(" AND IMMsg.userId=?");
            sa.add(u);

            if (!StringUtils.isEmpty(gn)) {
                selection.append(" AND IMMsg.gno=?");
                sa.add(gn);
            }


            Uri queryUri = uri;
            boolean isCursorWarp = false;
            // With ts above 0, every message from ts on is returned oldest first, with no limit.
            // Otherwise, with l above 0, the newest l rows are fetched newest first through the
            // limit path, and the cursor is then reversed so callers still read oldest first. For
            // example, ts 0 and l 20 yield the latest 20 messages in ascending order.
            if (ts > 0L) {
                selection.append(" AND IMMsg.rTime>=?");
                sa.add(String.valueOf(ts));
            } else if (l > 0) {
                queryUri = appendLimit(uri, l);
                sort = "IMMsg.rTime DESC,IMMsg._id DESC";

                isCursorWarp = true;
            }

            // With ts 0 and l 0, the whole conversation is returned in ascending order.
            if (sort == null) {
                sort = "IMMsg.rTime ASC,IMMsg._id ASC";
            }

            Cursor cursor = c.getContentResolver().query(queryUri, pj, selection.toString(), sa.toArray(new String[sa.size()]), sort);
            final QueryResult result = new QueryResult();
            // The stored uri is the one without the limit segment.
            result.setUri(uri);
            // A null cursor is returned as it is; only a non-null paged cursor is wrapped.
            if (cursor != null && isCursorWarp) {
                cursor = new ReversedCursor(cursor);
            }
            result.setCursor(cursor);
            return result;
        }

    }


    /**
     * 查询会话中最早的未读消息
     */
    public static final class PendingMessageQuery {
        /**
         * Holds how many unread rows were found and the msgId of the earliest of them.
         */
        public static final class MessageIdResult {
            private int count;
            private String msgId;

            public final void setCount(int count) {
                this.count = count;
            }

            public final int getCount() {
                return this.count;
            }

            public final void setMsgId(String msgId) {
                this.msgId = msgId;
            }

            public final String getMsgId() {
                return this.msgId;
            }
        }

        /**
         * Shared projection; only msgId is read back.
         */
        private static String[] msgIdProjection = {"msgId"};

        /**
         * 查询会话中最早的一条未读消息id及未读条数
         *
         * @param c      上下文参数
         * @param uri    表的Uri
         * @param cId    会话id
         * @param userId 用户角色
         * @return 查询到的最早的msgId
         */
        public static synchronized MessageIdResult queryOldestMsgId(Context c, Uri uri, String cId, String userId) {
            MessageIdResult result = null;
            Cursor cursor = null;
            try {
                final StringBuilder selection = new StringBuilder();
                // Unread means local status -10 and a status other than "d". Sorting by receive
                // time puts the oldest unread row first.
                selection.append("userId=? AND ").append("cId=? AND ")
                        .append("status NOT IN('d') AND ").append("ls='-10'");
                final String[] selectionArgs = new String[]{userId, cId};
                cursor = c.getContentResolver().query(uri, msgIdProjection, selection.toString(), selectionArgs,
                        "rTime ASC");
                // Null is returned when the cursor is null or empty. Otherwise count is the total
                // number of unread rows: three unread rows give count 3 and the msgId of the
                // earliest one.
                if (DbUtils.getCount(cursor) > 0) {
                    result = new MessageIdResult();
                    result.setCount(cursor.getCount());
                    cursor.moveToFirst();
                    result.setMsgId(cursor.getString(0));
                }
            } finally {
                DbUtils.closeCursor(cursor);
            }
            return result;
        }


        /**
         * 查询会话中指定分组最早的一条未读消息id及未读条数
         *
         * @param c       上下文参数
         * @param uri     表的Uri
         * @param cId     会话id
         * @param groupNo 分组Id
         * @param userId  用户角色
         * @return 查询到的最早的msgId
         */
        public static synchronized MessageIdResult queryOldestMsgIdByGroup(Context c, Uri uri, String cId, String groupNo, String userId) {
            MessageIdResult result = null;
            Cursor cursor = null;
            try {
                final StringBuilder selection = new StringBuilder();
                // The same query as queryOldestMsgId, with an extra group number filter.
                selection.append("userId=? AND ")
                        .append("cId=? AND ")
                        .append("gno=? AND ")
                        .append("status NOT IN('d') AND ").append("ls='-10'");
                final String[] selectionArgs = new String[]{userId, cId, groupNo};
                cursor = c.getContentResolver().query(uri, msgIdProjection, selection.toString(), selectionArgs,
                        "rTime ASC");
                if (DbUtils.getCount(cursor) > 0) {
                    result = new MessageIdResult();
                    result.setCount(cursor.getCount());
                    cursor.moveToFirst();
                    result.setMsgId(cursor.getString(0));
                }
            } finally {
                DbUtils.closeCursor(cursor);
            }
            return result;
        }
    }


    @Override
    public final void onResponse(final NetEvent event) {
        // Dispatches on the request id set by sendChat (2304) or recallChat (2305); any other id
        // is ignored.
        final NetResponse response = event.getResponse();
        switch (response.getRequestId()) {
            case 2304: {
                final ApiResult result = (ApiResult) event.getData();
                final SendRequest sr = (SendRequest) response.getData();
                final String cId = sr.getSessionId();
                // Returned messages are saved only when the result code is 1. The id given as s to
                // sendChat is passed on as saveMessages' user id.
                if (result != null && result.getCode() == 1) {
                    final List<Message> messageList = result.getMessageList();
                    if (messageList != null && !messageList.isEmpty()) {
                        saveMessages(messageList, cId);
                    }
                }

                // Whatever the result code, the local message's send result is recorded through
                // updateSendResult. The row is matched by refId in the table chosen from the chat
                // type, using the same mapping as getUriByType.
                final Message message = sr.getMessage();
                final String chatType = message.getChatType();
                Uri uri;
                if ("1008".equals(chatType)) {
                    final String fuid = message.getGroupNo();
                    uri = Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_CONTENT_URI, fuid);
                } else if ("1038".equals(chatType)) {
                    uri = MainUris.ImMessageContract.CONTACT_CONTENT_URI;
                } else {
                    uri = MainUris.ImMessageContract.CONTENT_URI;
                }
                DbUtils.MessageEntity.updateSendResult(getContext(), uri, message.getRefId(), cId);
                break;
            }
            case 2305: {
                final ApiResult result = (ApiResult) event.getData();
                if (result != null && result.getCode() == 1) {
                    final SendRequest sr = (SendRequest) response.getData();
                    final String cId = sr.getSessionId();
                    final Message message = sr.getMessage();
                    // After a successful recall, a message with a server id has its rows and
                    // attachment files removed through deleteImMsgByMsgId. A message without an id
                    // is left in place.
                    if (message.getId() != null) {
                        final String msgId = String.valueOf(message.getId());
                        Uri uri;
                        final String chatType = message.getChatType();
                        if ("1008".equals(chatType)) {
                            final String fuid = message.getGroupNo();
                            uri = Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_CONTENT_URI, fuid);
                        } else if ("1038".equals(chatType)) {
                            uri = MainUris.ImMessageContract.CONTACT_CONTENT_URI;
                        } else {
                            uri = MainUris.ImMessageContract.CONTENT_URI;
                        }
                        IMManager.deleteImMsgByMsgId(getContext(), uri, msgId, cId);
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * 保存消息
     *
     * @param messageList    消息对象集合
     * @param userId 用户id
     * @return true, 保存成功;  false, 保存失败或没有需要保存的内容
     */
    public final synchronized boolean saveMessages(final List<Message> messageList, final String userId) {

        // A null or empty list returns true at once. A non-empty list that produces no operations
        // returns false further down.
        if (messageList == null || messageList.isEmpty()) {
            return true;
        }

        final Context context = getContext();
        // 按聊天表分组的refId
        final HashMap<String, ArrayList<String>> deleteMessageIdsHashMap
                = new HashMap<String, ArrayList<String>>();
        // 按聊天表分组的消息id
        final HashMap<String, ArrayList<String>> deleteRecordsMap
                = new HashMap<String, ArrayList<String>>();
        // Table keys are the group number for chat type "1008", the literal "1038" for the contact
        // table, and "" for the default message table. chatUriMap caches the uri for each
        // non-empty key; "" maps straight to CONTENT_URI wherever it is used.
        final HashMap<String, Uri> chatUriMap = new HashMap<String, Uri>();
        ArrayList<String> msgIdList;
        Long temp;
        String msgId;
        String type;
        // 会话记录的id
        ArrayList<String> sessionRecordIdList = null;

        // The first pass collects ids so existence can be checked with one query per table rather
        // than one per message. Messages with a null id or status "d" are skipped here, since a
        // deleted message needs no existence check.
        for (Message message : messageList) {
            if (message == null || (temp = message.getId()) == null || "d".equals(message.getStatus())) {
                continue;
            }
            msgId = String.valueOf(temp);
            final String recordType = message.getRecordType();

            // Record types "1008", "1009" and "1038" are session records, not chat messages, and
            // their ids are checked against the session table.
            if ("1008".equals(recordType) || "1009".equals(recordType)
                    || "1038".equals(recordType)) {
                if (sessionRecordIdList == null) {
                    sessionRecordIdList = new ArrayList<String>();
                }
                if (!sessionRecordIdList.contains(msgId)) {
                    sessionRecordIdList.add(msgId);
                }
            } else {
                final String chatType = message.getChatType();
                final String tableKey;
                // A group chat with no group number has no table; it is skipped here and again in
                // the second pass.
                if ("1008".equals(chatType)) {
                    tableKey = message.getGroupNo();
                    if (StringUtils.isEmpty(tableKey)) {
                        continue;
                    }
                } else if ("1038".equals(chatType)) {
                    tableKey = "1038";
                } else {
                    tableKey = "";
                }

                if (!StringUtils.isEmpty(tableKey) && !chatUriMap.containsKey(tableKey)) {
                    final Uri chatUri = "1038".equals(tableKey) ? MainUris.ImMessageContract.CONTACT_CONTENT_URI
                            : Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_CONTENT_URI, tableKey);
                    chatUriMap.put(tableKey, chatUri);
                }

                // msgIds are listed per table without duplicates. A refId is added to its own
                // per-table list only when one is present.
                msgIdList = deleteRecordsMap.get(tableKey);
                if (msgIdList == null) {
                    msgIdList = new ArrayList<String>();
                    deleteRecordsMap.put(tableKey, msgIdList);
                }

                if (!msgIdList.contains(msgId)) {
                    msgIdList.add(msgId);
                }
                // refIds are gathered so that a server copy of a locally sent message can be
                // matched to the row saveLocalMessage stored, whose msgId is that refId.
                final String refId = message.getRefId();
                if (refId != null) {
                    msgIdList = deleteMessageIdsHashMap.get(tableKey);
                    if (msgIdList == null) {
                        msgIdList = new ArrayList<String>();
                        deleteMessageIdsHashMap.put(tableKey, msgIdList);
                    }
                    if (!msgIdList.contains(refId)) {
                        msgIdList.add(refId);
                    }
                }
            }
        }

        // 已存在的refId
        ArrayList<String> existingRefIds;
        // One query per table returns the refIds that already exist. The results from all tables
        // are merged into one list, so a refId found in any table counts as existing.
        if (!deleteMessageIdsHashMap.isEmpty()) {
            existingRefIds = null;
            for (Map.Entry<String, ArrayList<String>> entry : deleteMessageIdsHashMap
                    .entrySet()) {
                final String key = entry.getKey();
                final ArrayList<String> tempMsgIdList = entry.getValue();
                final ArrayList<String> foundRefIds = DbUtils.MessageEntity.queryExistingRefIds(
                        context, StringUtils.isEmpty(key) ? MainUris.ImMessageContract.CONTENT_URI
                                : chatUriMap.get(key),
                        tempMsgIdList.toArray(new String[tempMsgIdList.size()]), userId);
                if (foundRefIds != null && !foundRefIds.isEmpty()) {
                    if (existingRefIds == null) {
                        existingRefIds = new ArrayList<String>();
                    }
                    existingRefIds.addAll(foundRefIds);
                    foundRefIds.clear();
                }
                tempMsgIdList.clear();
            }
            deleteMessageIdsHashMap.clear();
        } else {
            existingRefIds = null;
        }

        // 已存在的消息id
        ArrayList<String> existingMsgIds = null;
        // The same is done for server msgIds, and each per-table list is emptied after its query.
        for (Map.Entry<String, ArrayList<String>> entry : deleteRecordsMap.entrySet()) {
            final String key = entry.getKey();
            final ArrayList<String> tempMsgIdList = entry.getValue();

            final ArrayList<String> foundMsgIds = DbUtils.MessageEntity.queryExistingMsgIds(context,
                    StringUtils.isEmpty(key) ? MainUris.ImMessageContract.CONTENT_URI : chatUriMap.get(key),
                    tempMsgIdList.toArray(new String[tempMsgIdList.size()]), userId);
            if (foundMsgIds != null && !foundMsgIds.isEmpty()) {
                if (existingMsgIds == null) {
                    existingMsgIds = new ArrayList<String>();
                }
                existingMsgIds.addAll(foundMsgIds);
                foundMsgIds.clear();
            }
            tempMsgIdList.clear();
        }

        deleteRecordsMap.clear();

        // 已存在的会话记录id
        ArrayList<String> sessionIdList = null;
        // Finds which of the collected session record ids this user already has stored.
        if (sessionRecordIdList != null && !sessionRecordIdList.isEmpty()) {
            sessionIdList = DbUtils.SessionEntity.queryExistingRecordIds(context,
                    sessionRecordIdList.toArray(new String[sessionRecordIdList.size()]), userId);
            sessionRecordIdList.clear();
        }

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // One message row, one session row and one ContentValues object are reused across all
        // messages, and values is cleared before each fill.
        final DbUtils.MessageEntity messageRow = new DbUtils.MessageEntity();
        messageRow.setUserId(userId);

        ContentValues values = null;
        DbUtils.SessionEntity ss = null;
        final ArrayList<String> aIds = new ArrayList<String>();
        DbUtils.AttachmentSyncRecord ar = null;
        // The second pass builds every operation into one batch. Unlike the first pass it does not
        // skip "d" messages, because those produce delete operations.
        for (Message message : messageList) {
            if (message == null || (temp = message.getId()) == null) {
                continue;
            }
            msgId = String.valueOf(temp);
            type = message.getStatus();
            final String recordType = message.getRecordType();
            if ("1008".equals(recordType)
                    || "1009".equals(recordType)
                    || "1038".equals(recordType)) {
                // 这里消息会话
                if (!"d".equals(type)) {
                    // sessionIdList tells whether this record is already stored or was inserted
                    // earlier in this list.
                    final boolean isUpdate = sessionIdList != null
                            && sessionIdList.contains(msgId);
                    if (ss == null) {
                        ss = new DbUtils.SessionEntity();
                        ss.setUserId(userId);
                    }
                    ss.setType(recordType);
                    // wuId, name and avatar are reset so that a previous record's values are not
                    // carried over when this one sets none.
                    ss.setWuId(null);
                    ss.setName(null);
                    ss.setAvatar(null);

                    if ("1008".equals(recordType)) {
                        ss.setWuId(message.getGroupNo());
                        ss.setName(message.getTargetName());
                        ss.setAvatar(message.getTargetAvatar());
                    } else if ("1009".equals(recordType) || "1038".equals(recordType)) {
                        // For one-to-one and contact sessions, the peer is the target when it is
                        // set and differs from the user; otherwise it is the sender. With user
                        // "7", target 9 gives wuId "9" with the target's name. Target 7 and sender
                        // 9 gives wuId "9" with the sender's name and avatar.
                        temp = message.getTargetId();
                        if (temp != null
                                && !userId.equals(String.valueOf(temp))) {
                            ss.setWuId(String.valueOf(temp));
                            ss.setName(message.getTargetName());
                            ss.setAvatar(message.getTargetAvatar());
                        } else {
                            temp = message.getFromUserId();
                            if (temp != null) {
                                ss.setWuId(String.valueOf(temp));
                            }
                            ss.setName(message.getFromUserName());
                            ss.setAvatar(message.getFromUserAvatar());
                        }
                    }

                    ss.setTitle(message.getTitle());
                    ss.setStatus(message.getStatus());
                    ss.setRecordId(String.valueOf(message.getId()));

                    String s = message.getCreateTime();
                    if (s != null) {
                        Date date = DateUtils.parse(s);
                        if (date != null) {
                            ss.setCreateTime(date.getTime());
                        } else {
                            ss.setCreateTime(-888L);
                        }
                    } else {
                        ss.setCreateTime(-888L);
                    }

                    s = message.getModifyTime();
                    if (s != null) {
                        Date date = DateUtils.parse(s);
                        if (date != null) {
                            ss.setUpdateTime(date.getTime());
                        } else {
                            ss.setUpdateTime(-888L);
                        }
                    } else {
                        ss.setUpdateTime(-888L);
                    }
                    ss.setGroupNo(message.getGroupNo());
                    if (values == null) {
                        values = new ContentValues();
                    } else {
                        values.clear();
                    }
                    // An existing record is updated by rsId. A new one first deletes any session
                    // of the same type with the same wuId, so each peer or group keeps a single
                    // session row of that type, and then inserts the new row.
                    if (isUpdate) {
                        ss.fillValues(values);
                        operations.add(ContentProviderOperation.newUpdate(MainUris.SessionContract.CONTENT_URI)
                                .withValues(values)
                                .withSelection("rsId=? AND userId=?",
                                        new String[]{msgId, userId}).build());
                    } else {
                        if (ss.getStatus() == null) {
                            ss.setStatus("1");
                        }
                        ss.fillValues(values);
                        operations.add(ContentProviderOperation.newDelete(MainUris.SessionContract.CONTENT_URI)
                                .withSelection("wuId=? AND userId=? AND type=?",
                                        new String[]{String.valueOf(ss.getWuId()), userId, recordType}).build());
                        operations.add(ContentProviderOperation.newInsert(MainUris.SessionContract.CONTENT_URI)
                                .withValues(values).build());
                        // The id is recorded so that a repeat of the same record later in this
                        // list becomes an update, not a second delete and insert.
                        if (sessionIdList == null) {
                            sessionIdList = new ArrayList<String>();
                        }
                        if (!sessionIdList.contains(msgId)) {
                            sessionIdList.add(msgId);
                        }
                    }
                } else {
                    // A session record with status "d" deletes the session by rsId and is dropped
                    // from the list, so a later live copy in the same list is inserted again.
                    operations.add(ContentProviderOperation.newDelete(MainUris.SessionContract.CONTENT_URI)
                            .withSelection("rsId=? AND userId=?", new String[]{msgId, userId}).build());
                    if (sessionIdList != null) {
                        sessionIdList.remove(msgId);
                    }
                }
                continue;
            }

            final String chatType = message.getChatType();
            final String tableKey;
            if ("1008".equals(chatType)) {
                tableKey = message.getGroupNo();
                if (StringUtils.isEmpty(tableKey)) {
                    continue;
                }
            } else if ("1038".equals(chatType)) {
                tableKey = "1038";
            } else {
                tableKey = "";
            }

            // The uri cache can miss here because the first pass skipped "d" messages, so the uri
            // is built and cached when needed.
            Uri chatUri;
            if (!StringUtils.isEmpty(tableKey)) {
                chatUri = chatUriMap.get(tableKey);
                if (chatUri == null) {
                    chatUri = "1038".equals(tableKey) ? MainUris.ImMessageContract.CONTACT_CONTENT_URI
                            : Uri.withAppendedPath(MainUris.ImMessageContract.CHAT_CONTENT_URI, tableKey);
                    chatUriMap.put(tableKey, chatUri);
                }
            } else {
                chatUri = MainUris.ImMessageContract.CONTENT_URI;
            }

            // A deleted message removes its row and adds ImOperationBuilder's delete operations.
            // Its attachments still go through buildAttachmentOperations without a message row, so
            // each one takes its msgId from itself.
            if ("d".equals(type)) {
                operations.add(ContentProviderOperation.newDelete(chatUri)
                        .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());

                ImOperationBuilder.addDeleteOperations(message, operations, userId);
                if (existingMsgIds != null) {
                    // Removing the id means a later live copy of this message in the same list is
                    // inserted.
                    existingMsgIds.remove(msgId);
                }

                buildAttachmentOperations(context, operations,
                        message.getAttachments(), message, null, aIds, userId, false, values);

                continue;
            }

            // 这里消息
            final boolean isUpdate = existingMsgIds != null && existingMsgIds.contains(msgId);
            // A message not yet stored under its server id may still exist as a local message
            // under its refId. This branch applies only when that refId was found and the sender
            // is the current user.
            if (!isUpdate) {
                final String refId = message.getRefId();
                if (refId != null && existingRefIds != null
                        && existingRefIds.contains(refId)) {
                    temp = message.getFromUserId();
                    if (temp != null
                            && userId.equals(String
                            .valueOf(temp))) {
                        // 自己发送的本地消息, 按refId更新
                        fillMessageEntity(message,
                                messageRow, userId);
                        // The local row is rewritten with the server data, including the server
                        // msgId, and matched by refId. It gets local status -15, the value
                        // fillMessageEntity gives the user's own messages. Attachments then run
                        // with isUpdateMsgId true, so the rows filed under the refId are replaced
                        // and their local files are kept.
                        messageRow.setLocalStatus(-15);
                        if (messageRow.getStatus() == null) {
                            messageRow.setStatus("1");
                        }

                        if (values == null) {
                            values = new ContentValues();
                        } else {
                            values.clear();
                        }
                        messageRow.fillValues(values);
                        operations.add(ContentProviderOperation
                                .newUpdate(chatUri)
                                .withValues(values)
                                .withSelection(
                                        "refId=? AND userId=?",
                                        new String[]{refId,
                                                userId}).build());
                        // Recording the msgId turns any later copy in this list into a plain
                        // update by msgId.
                        if (existingMsgIds == null) {
                            existingMsgIds = new ArrayList<String>();
                        }
                        if (!existingMsgIds.contains(msgId)) {
                            existingMsgIds
                                    .add(msgId);
                        }

                        buildAttachmentOperations(context, operations,
                                message.getAttachments(), message, messageRow, aIds, userId, true, values);
                        continue;
                    }
                }
            }

            fillMessageEntity(message, messageRow, userId);
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            // Existing messages are updated by msgId. New ones are inserted, with status "1" when
            // the server sent none.
            if (isUpdate) {
                messageRow.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(chatUri)
                        .withValues(values)
                        .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            } else {
                if (messageRow.getStatus() == null) {
                    messageRow.setStatus("1");
                }
                // The same status rule as fillMessageEntity: -15 for the user's own messages, -10
                // for everyone else's.
                temp = message.getFromUserId();
                if (temp != null && userId.equals(String.valueOf(temp))) {
                    messageRow.setLocalStatus(-15);
                } else {
                    messageRow.setLocalStatus(-10);
                }
                messageRow.fillValues(values);
                operations
                        .add(ContentProviderOperation
                                .newInsert(chatUri)
                                .withValues(values)
                                .build());


                if (existingMsgIds == null) {
                    existingMsgIds = new ArrayList<String>();
                }
                if (!existingMsgIds.contains(msgId)) {
                    existingMsgIds.add(msgId);
                }

                // The sync record object is created once and reused. Only messages from others
                // (local status -10) receive the extra insert operations from ImOperationBuilder.
                if (ar == null) {
                    ar = new DbUtils.AttachmentSyncRecord();
                }
                if (messageRow.getLocalStatus() == -10) {
                    ImOperationBuilder.addInsertOperations(message, ar, operations, userId, values);
                }
            }

            // Attachments of inserted or updated messages take messageRow's msgId, which at this
            // point is the server id.
            buildAttachmentOperations(context, operations,
                    message.getAttachments(), message, messageRow, aIds, userId, false, values);
        }

        aIds.isEmpty();

        boolean isSuccess;
        // No operations means nothing was written, and false is returned. Otherwise only an
        // exception from applyBatch gives false; a short or unsuccessful result array is logged
        // and still returns true.
        if (operations.isEmpty()) {
            isSuccess = false;
        } else {
            isSuccess = true;
            try {
                final ContentResolver cr = context.getContentResolver();
                final ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.zdhp", operations);
                if (results == null || results.length != operations.size()
                        || !MGProvider.isBatchSuccessful(results)) {
                    AppLog.warn(TAG, "saveMessages failed.");
                }
            } catch (Exception e) {
                isSuccess = false;
                AppLog.error(TAG, "saveMessages error", e);
            } finally {
                // The lookup lists are emptied whether or not the batch succeeded.
                operations.clear();
                if (existingRefIds != null) {
                    existingRefIds.clear();
                }
                if (existingMsgIds != null) {
                    existingMsgIds.clear();
                }
                if (sessionIdList != null) {
                    sessionIdList.clear();
                }
            }

            chatUriMap.clear();
        }
        return isSuccess;
    }

    /**
     * 将发送失败的消息改为发送中
     *
     * @param uri    更新表的Uri
     * @param msgId  消息Id
     * @param userId 用户id
     * @return true, 消息状态更新成功;  false, 消息状态更新失败
     */
    public final boolean updateMessageStatus(Uri uri, String msgId, String userId) {
        // Moves a message from local status -14 to -12, but only if it is still at -14. The result
        // is false when no row matched.
        ContentValues values = new ContentValues(1);
        values.put("ls", -12);
        int count = getContext().getContentResolver().update(uri, values, "msgId=? AND userId=? AND ls=?",
                new String[]{msgId, userId, String.valueOf(-14)});
        return count > 0;
    }

    /**
     * 保存聊天内容
     *
     * @param message 聊天消息对象
     * @param ci  聊天接收人的uuid
     * @param msgType 消息的接收类型
     * @param uid 用户角色
     * @return 保存到的聊天内容实体
     */
    public final DbUtils.MessageEntity saveLocalMessage(Message message, String ci,
                                                       String msgType, String uid) {
        // The message, its attachments and its session update go into one batch. The method
        // returns the filled row with its new database id, or null when the batch fails or throws.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        final DbUtils.MessageEntity ms = new DbUtils.MessageEntity();

        // 本地消息必须带有refId
        if (message.getRefId() == null) {
            // This refId becomes the local msgId below, so saveMessages can later match the
            // server's copy by refId.
            message.setRefId(MessageManager.newUuid());
        }
        getContext();

        // fillMessageEntity fills most columns, and several of them are then overridden for the
        // local copy.
        fillMessageEntity(message, ms, uid);

        Uri uri;
        String type;
        // 获取消息对应的Uri
        if ("2".equals(msgType)) {
            // msgType "2" maps to the chat table for ci with type "1008". "4" maps to the contact
            // table with "1038", and any other value to the default table with "1009"; for these
            // last two, the group number is copied.
            uri = getChatUri(ci);
            type = "1008";
        } else {
            if ("4".equals(msgType)) {
                uri = MainUris.ImMessageContract.CONTACT_CONTENT_URI;
                ms.setGroupNo(message.getGroupNo());
                type = "1038";
            } else {
                uri = MainUris.ImMessageContract.CONTENT_URI;
                ms.setGroupNo(message.getGroupNo());
                type = "1009";
            }
        }

        // Until the server assigns an id, the row's msgId is the refId, cid is the given receiver,
        // and the local status is -12.
        ms.setMsgId(message.getRefId());
        ms.setCid(ci);
        ms.setUserId(uid);
        ms.setLocalStatus(-12);

        ms.setStatus("1");

        final Long msgId = message.getRecordId();
        // The receive time is the current time, raised to one past the largest receive time
        // already stored for this conversation, so the new message sorts last. Example: now 1000
        // with a stored maximum of 1500 gives 1501; a stored maximum of 900 keeps 1000.
        long time = System.currentTimeMillis();

        long maxTime = DbUtils.MessageEntity.queryMaxReceiveTime(getContext(), uri, ci, uid);
        if (time < maxTime) {
            // 矫正时间，使用当前表中记录最大时间+1
            time = maxTime + 1;
        }

        if (msgId != null) {
            ms.setRecordId(String.valueOf(msgId));
        }
        ms.setReceiveTime(time);
        ms.setCreateTime(ms.getReceiveTime());

        // Receivers, when present, are stored as a JSON array string.
        final List<String> receivers = message.getReceivers();
        if (receivers != null && !receivers.isEmpty()) {
            ms.setReceivers(JsonUtils.getGson().toJson(receivers));
        }

        ms.setChatType(type);

        ContentValues values = new ContentValues();
        ms.fillValues(values);

        // The message insert is the first operation, which is why results[0].uri can supply its
        // row id later.
        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());


        List<Attachment> attachmentEntities = message.getAttachments();
        if (attachmentEntities != null && !attachmentEntities.isEmpty()) {

            final DbUtils.AttachmentEntity attachmentRow = new DbUtils.AttachmentEntity();
            attachmentRow.setUserId(uid);
            for (Attachment attachmentEntity : attachmentEntities) {
                attachmentRow.setMsgId(ms.getMsgId());
                attachmentRow.setName(attachmentEntity.getName());
                // Each local attachment stores the attachment's uri as its local uri, with local
                // status -1 and status "1". No aId or remote uri is set here.
                attachmentRow.setLocalUri(attachmentEntity.getUri());
                attachmentRow.setSize(attachmentEntity.getSize());
                attachmentRow.setLocalStatus(-1);
                attachmentRow.setRemark(attachmentEntity.getRemark());
                attachmentRow.setStatus("1");
                values.clear();
                attachmentRow.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(MainUris.ChatContract.CONTENT_URI)
                        .withValues(values).build());
            }
        }

        // The session for ci is updated through LOCAL_UPDATE_URI. The receiver's name serves as
        // both name and title, and the message time as the update time. The group number is set
        // only for types "1009" and "1038".
        final DbUtils.SessionEntity ss = new DbUtils.SessionEntity();
        ss.setUserId(uid);
        ss.setWuId(ci);
        ss.setName(message.getTargetName());
        ss.setAvatar(message.getTargetAvatar());

        ss.setTitle(message.getTargetName());
        ss.setUpdateTime(ms.getReceiveTime());
        ss.setType(type);
        if ("1009".equals(type)
                || "1038".equals(type)) {
            ss.setGroupNo(message.getGroupNo());
        }

        if (msgId != null) {
            ss.setRecordId(String.valueOf(msgId));
        }

        values.clear();
        ss.fillValues(values);
        operations.add(ContentProviderOperation.newUpdate(MainUris.SessionContract.LOCAL_UPDATE_URI)
                .withValues(values)
                .withSelection("wuId=? AND userId=?", new String[]{ci, uid}).build());
        boolean isSuccess;
        try {
            final ContentResolver cr = getContext().getContentResolver();
            final ContentProviderResult[] results = cr.applyBatch("cn.jalrovo.gz.zdhp", operations);
            // Success requires a result for every operation and a successful batch; otherwise null
            // is returned.
            isSuccess = results != null && results.length == operations.size()
                    && MGProvider.isBatchSuccessful(results);
            if (isSuccess) {
                // The row id is parsed from the insert uri returned by the first operation.
                ms.setId(ContentUris.parseId(results[0].uri));
            } else {
                AppLog.warn(TAG, "saveLocalMessage failed.");
                return null;
            }
        } catch (Exception e) {
            AppLog.error(TAG, "saveLocalMessage error", e);
            return null;
        } finally {
            operations.clear();
        }

        return ms;
    }
}

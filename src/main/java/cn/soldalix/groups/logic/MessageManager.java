/*
 * Singleton that keeps group messages and replies on the device and handles their traffic with the
 * server. saveLocalMessage first writes an outgoing message with state -12, and sendMessage then
 * posts it. onResponse matches the reply by request id, moves the row to -15 or -14, and records
 * failures in MessageFiles. saveMessages stores incoming messages, replacing rows in one batch.
 * Static helpers derive each group's table names and provider URIs. Every request carries a
 * NetResponse tag with its request id, plus, for sends, the data onResponse needs.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.GsonRequest;
import com.google.gson.JsonObject;

import cn.jalrovo.gz.zdhp.logic.content.MGProvider;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.model.ExtraRecord;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.ApiResult;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReplyData;
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.AppLog;
import cn.soldalix.groups.utils.DateUtils;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.logic.transport.data.ReportResult;
import cn.soldalix.groups.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 群组消息的管理：本地保存、发送、回复
 */
public final class MessageManager extends BaseLogic implements NetEvent.ResponseListener {

    private static final String TAG = "MessageManager";

    private static MessageManager sInstance;

    private MessageManager(Context context) {
        // Stores the application context, so holding the singleton does not keep a caller's
        // Activity alive.
        super(context.getApplicationContext());
    }

    public static synchronized MessageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageManager(context);
        }
        return sInstance;
    }

    /**
     * Random UUID string that fills a missing msgId or refId in saveLocalMessage.
     */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * 按编号分表的表名：前缀加上编号末尾两位，例如 "Message" 与 "10045" 得 "Message45"。
     *
     * @return 表名，编号为空或末尾含非字母数字时为 null
     */
    static String buildTableName(String prefix, String no) {
        if (no == null || no.trim().length() == 0) {
            return null;
        }
        no = no.trim();
        // The number is trimmed first, and one shorter than two characters is used whole. Example:
        // " 7 " gives "Message7"; "ab-" gives tag "b-", which fails the pattern, so the result is
        // null.
        String tag = no.length() < 2 ? no : no.substring(no.length() - 2);
        return tag.matches("[A-Za-z0-9]+") ? prefix + tag : null;
    }

    /**
     * All the getters below shard by the same rule, so one group's messages, replies, members,
     * praises and notices share one suffix, e.g. group "10045" maps to Reply45 and Praise45.
     */
    public static String getMessageTableName(String gNo) {
        return buildTableName("Message", gNo);
    }

    public static String getReplyTableName(String gNo) {
        return buildTableName("Reply", gNo);
    }

    public static String getMsgMemberTableName(String gNo) {
        return buildTableName("MsgMember", gNo);
    }

    public static String getPraiseTableName(String gNo) {
        return buildTableName("Praise", gNo);
    }

    public static String getNotifyTableName(String gNo) {
        return buildTableName("Notify", gNo);
    }

    /** 群组 gNo 的消息表 */
    /** 群组消息所在表的 key */
    public static String getGroupKey(String gNo) {
        return gNo;
    }

    /**
     * Path m/gno/ followed by the group number. Each message write in this class builds its URI
     * here, unless saveMessages is given an explicit table.
     */
    public static Uri getMessageUri(String gNo) {
        return Uri.withAppendedPath(MainUris.BASE_URI, "m/gno/" + gNo);
    }

    /** 消息的接收人表 */
    public static Uri getReplyUri() {
        return MainUris.ReceiptContract.CONTENT_URI;
    }

    /** 群组 gNo 的通知表 */
    public static Uri getMessageTipUri(String gNo) {
        return Uri.withAppendedPath(MainUris.BASE_URI, "ntf/gno/" + gNo);
    }

    /** 消息中的时间点（任务的时间安排） */
    public static Uri getTaskUri() {
        return Uri.withAppendedPath(MainUris.BASE_URI, "mti");
    }

    /** 心情记录 */
    public static Uri getMoodUri() {
        return Uri.withAppendedPath(MainUris.BASE_URI, "wmrm");
    }

    /** 收到消息已读回执的提醒是否打开，设置 delivery，默认打开 */
    public static boolean isDeliveryEnabled() {
        // Reads through the MGApp instance, so it works only after the application has been
        // created; an unset key counts as enabled.
        return MGApp.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("delivery", true);
    }

    /** 保存的结果 */
    public static final class SaveResult {
        /**
         * Success flag of saveMessages; it is false both for a failed batch and for an empty one.
         */
        private final boolean success;

        private SaveResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /** 发送消息的请求 */
    public static final class MessageRequest {
        /**
         * Tag data of a send. onResponse needs the message for its msgId and channel, and the user
         * id to update the right row. The private constructor used by sendMessage leaves sequence
         * at 0.
         */
        private final Message message;
        private final String userId;
        private int sequence;

        private MessageRequest(Message message, String userId) {
            this.message = message;
            this.userId = userId;
        }

        /** 第 sequence 次搜索的请求 */
        public MessageRequest(Message message, String userId, int sequence) {
            this(message, userId);
            this.sequence = sequence;
        }

        public int getSequence() {
            return sequence;
        }
    }

    /** 群组中某类信息的汇总报表，请求号 1045，应答为 {@link ReportResult} */
    public void requestSummary(String gNo, Long categoryId, String userId, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        response.setRequestId(1045);
        // The tag holds no data and the adapter is built without this object, as in sendReceipt;
        // the numeric categoryId is formatted into the query.
        MGApp.getRequestQueue().add(new GsonRequest(getContext(), 0, TransportCodec.buildUrl(
                "/rest/message/summary.json?groupNo=%1$s&categoryId=%2$s&userId=%3$s", gNo, categoryId, userId),
                null, response, new ResponseListenerAdapter(null, listener), ReportResult.class));
    }

    /** 发送回复的请求 */
    public static final class ReplyRequest {
        /**
         * Tag data of a reply send; onResponse uses the reply id and the user id to update that
         * reply's row.
         */
        private final ReplyData reply;
        private final String userId;

        private ReplyRequest(ReplyData reply, String userId) {
            this.reply = reply;
            this.userId = userId;
        }

        public ReplyData getReply() {
            return reply;
        }

        public String getUserId() {
            return userId;
        }
    }

    /**
     * 本地保存要发送的群组消息及其附件（待上传），状态为发送中（-12）
     *
     * @return 保存的消息，失败时为 null
     */
    public ClassDetail saveLocalMessage(Message message, String userId) {
        String gNo = message.getGroupNo();
        // Missing ids are filled in on the caller's own message. A later sendMessage with the same
        // object therefore sends the same msgId, which lets onResponse find this row.
        if (message.getMsgId() == null) {
            message.setMsgId(newUuid());
        }
        if (message.getRefId() == null) {
            message.setRefId(newUuid());
        }
        long now = System.currentTimeMillis();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // One applyBatch call holds the message row, one row per attachment and an optional place
        // row. Notify ids and tags are stored as Gson JSON text, and categoryId as its string
        // form.
        operations.add(ContentProviderOperation.newInsert(getMessageUri(gNo))
                .withValue("msgId", message.getMsgId())
                .withValue("userId", userId)
                .withValue("gNo", gNo)
                .withValue("fuId", userId)
                .withValue("type", message.getMsgType())
                .withValue("refId", message.getRefId())
                .withValue("content", message.getContent())
                .withValue("nu", message.getNotifyUserIds() == null ? null : JsonUtils.getGson().toJson(message.getNotifyUserIds()))
                .withValue("tags", message.getTags() == null ? null : JsonUtils.getGson().toJson(message.getTags()))
                .withValue("extra", message.getExtra())
                .withValue("title", message.getTitle())
                .withValue("categoryId", message.getCategoryId() == null ? null : String.valueOf(message.getCategoryId()))
                .withValue("cf", message.getCommentEnabled())
                .withValue("stn", message.getSignTypeName())
                .withValue("cTime", now)
                .withValue("ls", -12)
                .build());
        List<Attachment> attachments = message.getAttachments();
        if (attachments != null) {
            for (Attachment a : attachments) {
                // Local attachments store their local path in lUri with ls -1 and status "1";
                // saveMessages stores received ones with the remote uri instead.
                operations.add(ContentProviderOperation.newInsert(MainUris.ChatContract.ATTACHMENT_URI)
                        .withValue("msgId", message.getMsgId())
                        .withValue("userId", userId)
                        .withValue("name", a.getName())
                        .withValue("lUri", a.getLocalPath())
                        .withValue("fType", a.getFileType())
                        .withValue("size", a.getSize())
                        .withValue("duration", a.getDuration())
                        .withValue("ls", -1)
                        .withValue("status", "1")
                        .withValue("cTime", now)
                        .build());
            }
        }
        if (message.getLocation() != null) {
            // 位置的字段与 MPosition 的一行同名，发送附件后由 ExtraRecord.find 读回
            ExtraRecord place = JsonUtils.getGson().fromJson(JsonUtils.getGson().toJsonTree(message.getLocation()), ExtraRecord.class);
            operations.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(MainUris.BASE_URI, "mp"))
                    .withValue("msgId", message.getMsgId())
                    .withValue("userId", userId)
                    .withValue("address", place.getAddress())
                    .withValue("lng", place.getLongitude())
                    .withValue("lat", place.getLatitude())
                    .withValue("detail", place.getDetail())
                    .build());
        }
        try {
            // Null is returned both when isBatchSuccessful rejects the results and when applyBatch
            // throws; the message keeps its generated ids either way.
            if (MGProvider.isBatchSuccessful(getContext().getContentResolver().applyBatch(MainUris.BASE_URI.getAuthority(), operations))) {
                return new ClassDetail(message.getMsgId(), gNo);
            }
        } catch (Exception e) {
            AppLog.error(TAG, "saveLocalMessage error", e);
        }
        return null;
    }

    /**
     * 发送群组消息，请求号 1026，应答为 {@link ApiResult}。成功后本地消息标记为已发送（-15），
     * 失败时标记为发送失败（-14）并记入待重发的消息。
     */
    public void sendMessage(Message message, String userId, NetEvent.ResponseListener listener) {
        // onResponse uses the channel as the group whose message table it updates. The row written
        // under getGroupNo is therefore found only while the two match.
        if (message.getChannel() == null) {
            message.setChannel(message.getGroupNo());
        }
        NetResponse response = new NetResponse();
        response.setRequestId(1026);
        // The tag keeps the message and user so onResponse can update the local row; the body is
        // the message's own toJson output.
        response.setData(new MessageRequest(message, userId));
        MGApp.getRequestQueue().add(new GsonRequest(getContext(), 1, TransportCodec.buildUrl("/rest/message/send.json"),
                message.toJson(), response, new ResponseListenerAdapter(this, listener), ApiResult.class));
    }

    /**
     * 发送回复，请求号 1033，应答为 {@link ReplyListResponse}。成功后回复标记为已发送，失败时标记为发送失败（-14）。
     */
    public void sendReply(ReplyData reply, String userId, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        response.setRequestId(1033);
        // The ReplyRequest tag lets onResponse mark this reply's row by its id; the body is the
        // reply serialized with the shared Gson.
        response.setData(new ReplyRequest(reply, userId));
        MGApp.getRequestQueue().add(new GsonRequest(getContext(), 1, TransportCodec.buildUrl("/rest/reply/send.json"),
                JsonUtils.getGson().toJson(reply), response, new ResponseListenerAdapter(this, listener), ReplyListResponse.class));
    }

    /** 重发消息 rId 的草稿 */
    public void resendDraft(String rId, String gNo, String mId, String userId, NetEvent.ResponseListener listener) {
        // If no draft exists, nothing is sent and the listener is not called. A draft that has its
        // own group number keeps it.
        Message draft = DraftStore.getDraft(rId);
        if (draft != null) {
            if (draft.getGroupNo() == null) {
                draft.setGroupNo(gNo);
            }
            sendMessage(draft, userId, listener);
        }
    }

    /**
     * 重发群组 gNo 中发送失败的消息
     *
     * @param resend 为 1 时先把发送失败（-14）的消息改为发送中（-12）
     */
    public void sendFiles(String gNo, String[] msgIds, String userId, int resend, String scope, String body) {
        // Each id is processed in order. With resend 1, only a row still marked failed (-14) is
        // moved back to sending (-12) before the send is handed to SendMessageProcess with the
        // same body. With resend 0, the reset is skipped.
        for (String msgId : msgIds) {
            if (resend == 1) {
                ContentValues values = new ContentValues(1);
                values.put("ls", -12);
                getContext().getContentResolver().update(getMessageUri(gNo), values,
                        "msgId=? AND userId=? AND ls=-14", new String[]{msgId, userId});
            }
            SendMessageProcess.getInstance(getContext()).sendAsyncOrDirect(msgId, gNo, userId, body);
        }
    }

    /**
     * 保存收到的群组消息及其附件，已有的同一消息先删除
     *
     * @param groupNo  消息没有群号时使用
     * @param uri      保存到的表，为 null 时为消息所在群组的消息表
     * @param own      本人发出的消息（已发送 -15），否则为收到的消息（未读 -10）
     * @param read     收到的消息已读（-11）
     * @param keep     已有的消息保留，不再保存
     * @param unread   为收到的未读消息添加未读记录（Unread，type 1）
     * @param savedIds 不为 null 时收集保存的消息 id
     */
    public SaveResult saveMessages(List<Message> messages, String userId, String groupNo, Uri uri, boolean own,
                                   boolean read, boolean keep, boolean unread, List<String> savedIds) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // All messages go into one batch; null messages and messages without a server id are
        // skipped without error.
        for (Message m : messages) {
            if (m == null || m.getId() == null) {
                continue;
            }
            String msgId = String.valueOf(m.getId());
            String gNo = m.getGroupNo() != null ? m.getGroupNo() : groupNo;
            Uri table = uri != null ? uri : getMessageUri(gNo);
            // With keep set, an existing row for this id and user skips the whole message,
            // attachments included, and leaves it out of savedIds.
            if (keep && ClassDetail.find(getContext(), table, msgId, userId) != null) {
                continue;
            }
            // cTime is the parsed server create time, or the current time when there is none;
            // attachments get the same value.
            Date created = m.getCreateTime() == null ? null : DateUtils.parse(m.getCreateTime());
            // own takes precedence over read: own gives -15; otherwise read gives -11 and not read
            // gives -10. Example: own=false, read=true gives -11.
            int ls = own ? -15 : read ? -11 : -10;
            // Deleting then inserting on the same selection replaces an earlier copy instead of
            // adding a second row; the old copy's attachments are not deleted here.
            operations.add(ContentProviderOperation.newDelete(table)
                    .withSelection("msgId=? AND userId=?", new String[]{msgId, userId}).build());
            operations.add(ContentProviderOperation.newInsert(table)
                    .withValue("msgId", msgId)
                    .withValue("userId", userId)
                    .withValue("gNo", gNo)
                    .withValue("fuId", m.getFromUserId() == null ? null : String.valueOf(m.getFromUserId()))
                    .withValue("type", m.getMsgType())
                    .withValue("refId", m.getRefId())
                    .withValue("content", m.getContent())
                    .withValue("cTime", created == null ? System.currentTimeMillis() : created.getTime())
                    .withValue("ls", ls)
                    .build());
            List<Attachment> attachments = m.getAttachments();
            if (attachments != null) {
                for (Attachment a : attachments) {
                    operations.add(ContentProviderOperation.newInsert(MainUris.ChatContract.ATTACHMENT_URI)
                            .withValue("msgId", msgId)
                            .withValue("userId", userId)
                            .withValue("aId", a.getId() == null ? null : String.valueOf(a.getId()))
                            .withValue("name", a.getName())
                            .withValue("rUri", a.getUri())
                            .withValue("fType", a.getFileType())
                            .withValue("size", a.getSize())
                            .withValue("duration", a.getDuration())
                            .withValue("ls", -1)
                            .withValue("status", "1")
                            .withValue("cTime", created == null ? System.currentTimeMillis() : created.getTime())
                            .build());
                }
            }
            // Unread records (type "1") are added only for unread received messages, so own or
            // read messages get none even when unread is true.
            if (unread && ls == -10) {
                operations.add(ContentProviderOperation.newInsert(MainUris.GroupMessageContract.CONTENT_URI)
                        .withValue("msgId", msgId)
                        .withValue("userId", userId)
                        .withValue("type", "1")
                        .withValue("st", 0)
                        .withValue("gno", gNo)
                        .build());
            }
            // Ids are collected as operations are queued, before the batch runs, so the list can
            // include ids whose write did not succeed.
            if (savedIds != null) {
                savedIds.add(msgId);
            }
        }
        try {
            // An empty batch, e.g. when every message was skipped, gives false without calling the
            // provider. An exception from applyBatch is logged and also gives false.
            return new SaveResult(!operations.isEmpty() && MGProvider.isBatchSuccessful(
                    getContext().getContentResolver().applyBatch(MainUris.BASE_URI.getAuthority(), operations)));
        } catch (Exception e) {
            AppLog.error(TAG, "saveMessages error", e);
            return new SaveResult(false);
        }
    }

    /** 告诉服务器已收到群组 groupNumber 中类别 categoryId 的消息 */
    public void sendReceipt(String categoryId, String groupNumber, String userId, NetEvent.ResponseListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("categoryId", categoryId);
        body.addProperty("groupNumber", groupNumber);
        body.addProperty("userId", userId);
        NetResponse response = new NetResponse();
        // Request id 1034 has no case in onResponse, and the adapter is built without this object,
        // as in requestSummary.
        response.setRequestId(1034);
        MGApp.getRequestQueue().add(new GsonRequest(getContext(), 1, TransportCodec.buildUrl("/rest/message/receipt.json"),
                body.toString(), response, new ResponseListenerAdapter(null, listener), ApiResult.class));
    }

    @Override
    public void onResponse(NetEvent event) {
        NetResponse response = event.getResponse();
        switch (response.getRequestId()) {
            case 1026: {
                MessageRequest request = (MessageRequest) response.getData();
                ApiResult result = (ApiResult) event.getData();
                Message message = request.message;
                String gNo = message.getChannel();
                // The send counts as successful only when the reply parsed and its code is 1; a
                // null result counts as failed.
                boolean sent = result != null && result.getCode() == 1;
                ContentValues values = new ContentValues(1);
                values.put("ls", sent ? -15 : -14);
                // count is the number of local rows updated; it decides below whether a failure is
                // recorded.
                int count = getContext().getContentResolver().update(getMessageUri(gNo), values,
                        "msgId=? AND userId=?", new String[]{message.getMsgId(), request.userId});
                // Any earlier MessageFiles row for this message is removed first, so at most one
                // is kept after each reply.
                getContext().getContentResolver().delete(MainUris.MessageFiles.CONTENT_URI, "msgId=? AND userId=?",
                        new String[]{message.getMsgId(), request.userId});
                if (sent) {
                    DraftStore.clearDraft(message);
                } else if (count > 0) {
                    values.clear();
                    values.put("msgId", message.getMsgId());
                    values.put("userId", request.userId);
                    values.put("gNo", gNo);
                    getContext().getContentResolver().insert(MainUris.MessageFiles.CONTENT_URI, values);
                }
                break;
            }
            case 1033: {
                ReplyRequest request = (ReplyRequest) response.getData();
                ReplyListResponse result = (ReplyListResponse) event.getData();
                // On success the status is set to "1" through DbUtils.Replies.setStatus; on
                // failure ls becomes -14. Both match on the reply id and the user.
                if (result != null && result.getCode() == 1) {
                    DbUtils.Replies.setStatus(getContext(), MainUris.Replies.CONTENT_URI, request.reply.getId(),
                            request.userId, "1");
                } else {
                    ContentValues values = new ContentValues(1);
                    values.put("ls", -14);
                    getContext().getContentResolver().update(MainUris.Replies.CONTENT_URI, values,
                            "rId=? AND userId=?", new String[]{request.reply.getId(), request.userId});
                }
                break;
            }
            default:
                break;
        }
    }
}

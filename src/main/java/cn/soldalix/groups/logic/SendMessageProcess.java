/*
 * Sends locally stored messages, replies and IM chats to the server on a shared background pool,
 * and reports stored read flags over MQTT. Each queued send first uploads any pending attachment
 * rows through AudioUploader, tagging each upload with a SendInfo. When onResponse sees an upload
 * succeed, it calls the same send method again with the same arguments, so a body goes out only
 * once no pending attachment is left. Bodies are rebuilt from content-provider rows into Message
 * or ReplyData objects and handed to MessageManager or IMManager with this object as listener.
 * Each queued task first checks that its user id still matches the current user, and sendIMMessage
 * and onResponse share the object's monitor.
 */
package cn.soldalix.groups.logic;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;

import cn.ipipa.android.framework.util.LogUtils;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.MainUris.ChatContract;
import cn.soldalix.groups.logic.db.MainUris.GroupMessageContract;
import cn.soldalix.groups.logic.db.DbUtils.MessageEntity;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.db.model.ExtraRecord;
import cn.soldalix.groups.logic.db.model.MemberRecord;
import cn.soldalix.groups.logic.db.DbUtils.AttachmentEntity;
import cn.soldalix.groups.logic.db.DbUtils.MsgTimeRecord;
import cn.soldalix.groups.logic.db.model.ReplyRecord;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.data.ApiResponse;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.LocationData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTimeData;
import cn.soldalix.groups.logic.transport.data.ReceiptInfo;
import cn.soldalix.groups.logic.transport.data.ReplyData;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The single instance is the listener for everything it starts: it passes itself to AudioUploader,
 * MessageManager, IMManager and MqttManager, so every result comes back through onSendResult,
 * onResponse or onMqttMessage.
 */
public class SendMessageProcess implements AudioUploader.SendCallback, NetEvent.ResponseListener,
        MqttManager.MessageListener {

    /**
     * The pool is shared by all tasks and has 5 core threads, a queue of 10 and a limit of 128.
     * The sixth concurrent task waits in the queue, and the sixteenth starts a sixth thread. Once
     * 128 threads run and the queue is full, execute throws RejectedExecutionException to the
     * caller. Threads above the core count end after 10 idle seconds.
     */
    private static final ThreadPoolExecutor executor;

    /**
     * This field is volatile so that the double-checked read in getInstance never sees a partly
     * built instance.
     */
    private static volatile SendMessageProcess instance;
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * This map is created lazily before the first group upload and maps an attachment's local key
     * to the id passed to onSendResult. onResponse removes the entry when that upload's response
     * arrives. While the map is null, getMappedId reports 0.
     */
    private HashMap<Long, Long> idMap;
    /**
     * The listener is optional. When set, it is told of every upload result that reaches
     * onSendResult.
     */
    private CoreService.SendListener sendListener;
    /**
     * The application context is held so that this long-lived singleton does not keep an Activity
     * alive.
     */
    private final Context context;
    /**
     * The MQTT manager is set from outside. While it is null or disconnected, syncReaded queues
     * nothing.
     */
    private MqttManager mqttManager;

    /** 附件上传类 */
    private AudioUploader transportSender;
    /** 发送消息业务类 */
    private MessageManager bodySender;
    /** 发送即时消息业务类 */
    private IMManager imSender;

    /**
     * Static initialisers run in textual order, and the static block below reads this field and
     * taskQueue. If this line moved after the block, the pool constructor would receive null and
     * fail.
     */
    private final static ThreadFactory threadFactory = new SendMessageProcess.SendThreadFactory();

    static {
        executor = new ThreadPoolExecutor(5, 128, 10, TimeUnit.SECONDS, taskQueue,
                threadFactory);
    }

    /**
     * Every pool thread gets the same name. Nothing else is set, so each thread takes its daemon
     * status and priority from the thread that creates it.
     */
    private static class SendThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("sendProcess");
            return thread;
        }
    }

    /**
     * Only the message sender is fetched here; the uploader and the IM sender are fetched on first
     * use.
     */
    private SendMessageProcess(Context context) {
        this.context = context.getApplicationContext();
        bodySender = MessageManager.getInstance(this.context);
    }

    /**
     * Double-checked locking: the context of the first call is kept, and the context passed on
     * later calls is ignored.
     */
    public static SendMessageProcess getInstance(Context context) {
        if (instance == null) {
            synchronized (SendMessageProcess.class) {
                if (instance == null) {
                    instance = new SendMessageProcess(context);
                }
            }
        }
        return instance;
    }

    /**
     * 发送消息
     */
    public final void sendAsync(String groupId, String userId, String scope) {
        // The arguments are used by position. SendTask hands groupId to sendMessage as the message
        // id, userId as the interact id, and scope as the user id that is checked against the
        // current user.
        executor.execute(new SendTask(groupId, userId, scope, false));
    }

    /**
     * 发送消息，消息实体不为空时直接发送
     */
    public final void sendAsyncOrDirect(String userId, String interactId, String scope,
            String messageBody) {
        // With a body, the message is parsed and sent at once on the caller's thread, with no user
        // check and no attachment upload. scope is passed where the other paths pass the user id.
        if (messageBody != null) {
            Message message = Message.fromJson(messageBody);
            bodySender.sendMessage(message, scope, this);
        } else {
            // Without a body, userId becomes the message id, interactId the interact id and scope
            // the user id, the same shift that sendAsync uses.
            executor.execute(new SendTask(userId, interactId, scope, false));
        }
    }

    /**
     * 发送回复信息
     */
    public final void sendReplyAsync(String parentId, String userId, String scope) {
        // In the reply branch of SendTask, parentId names the ReplyRecord and its attachments,
        // userId becomes the reply's chat id, and scope is the user id that is checked.
        executor.execute(new SendTask(parentId, userId, scope, true));
    }

    /**
     * 发送IM消息
     * 
     * @param rowId 消息ID
     * @param scope 作用域
     * @param channel 频道
     * @param groupId 群ID
     * @param userId 用户ID
     * @param messageBody 消息实体
     */
    public final void sendIMMessageAsync(
            long rowId, String scope, String channel, String groupId, String userId, String messageBody) {
        // The task only calls sendIMMessage. That method is synchronized, so IM sends from several
        // pool threads still run one at a time, and they also wait for any onResponse call in
        // progress.
        executor.execute(new IMSendTask(rowId, scope, channel, groupId, userId, messageBody));
    }

    @Override
    public final void onSendResult(Object info, long id, int status, long ts) {
        // The info is the SendInfo built in sendUnsent, and any other type fails the cast. For
        // group uploads the local key is mapped to the reported id, which getMappedId can read
        // until onResponse removes it.
        SendInfo sendInfo = (SendInfo) info;
        if (sendInfo.isGroup()) {
            idMap.put(sendInfo.getLocalKey(), id);
        }

        if (sendListener != null) {
            sendListener.onSent(sendInfo.getUserId(), sendInfo.getLocalKey(), id, ts);
        }
    }

    public final void setMqttManager(MqttManager mqttManager) {
        this.mqttManager = mqttManager;
    }

    public static void init() {
    }

    /**
     * 依据URI发送消息
     *
     * @param uri 消息的URI
     * @param userId 用户ID
     * @param interactId 互动ID
     * @param messageId 消息ID
     */
    private void sendFromUri(Uri uri, long messageId, String interactId, String userId) {
        // Nothing is sent when no row matches. Otherwise the row's chat id, message type and group
        // id string fill the scope, channel and groupId slots of sendIMMessage. The null body
        // makes it take the branch that rebuilds the message from the row.
        MessageEntity entity = MessageEntity.find(context, uri, messageId, interactId, userId);
        if (entity != null) {
            sendIMMessage(entity.getRowId(), entity.getChatId(), entity.getMsgType(),
                    entity.getGroupIdStr(), userId, null);
        }
    }

    /**
     * 上传尚未发送的附件
     * @param userId 用户ID
     * @param messageId 消息ID
     * @param group 是否是IM消息
     * @param itemId 群ID或会话ID
     * @param interactId 互动ID
     * @param scope 作用域
     * @param channel 频道
     * @return 没有待上传的附件时返回true
     */
    private boolean sendUnsent(String userId, long messageId, boolean group, String itemId,
                               String interactId, String scope, String channel) {
        // group picks both the table and the callback. IM uploads use CONTENT_URI and pass this as
        // the fourth argument to send, while other uploads use ATTACHMENT_URI and pass null there.
        Uri uri = group ? ChatContract.CONTENT_URI : ChatContract.ATTACHMENT_URI;
        ArrayList<AttachmentEntity> unsentList = AttachmentEntity.findUnsent(context, uri, userId, itemId);
        boolean done = true;
        if (unsentList != null && !unsentList.isEmpty()) {
            // done turns false whenever any unsent row is found, even if none has local status -1
            // and nothing is uploaded. In that case the caller returns without sending a body.
            done = false;
            for (AttachmentEntity unsent : unsentList) {
                // Only rows whose local status is -1 are handed to the uploader.
                if (unsent.getLocalStatus() == -1) {
                    if (transportSender == null) {
                        transportSender = AudioUploader.getInstance(context);
                    }

                    // SendInfo stores this method's arguments so that onResponse can repeat the
                    // original send. For sendMessage(m, i, u), the call sendUnsent(m, 0, false, u,
                    // i, ...) stores userId=m, chatId=u and targetId=i, and onResponse then calls
                    // sendMessage(m, i, u) again.
                    SendInfo info = new SendInfo();
                    info.setUserId(userId);
                    info.setRowId(messageId);
                    info.setChatId(itemId);
                    info.setTargetId(interactId);
                    info.setLocalKey(unsent.getChatId());
                    info.setScope(scope);
                    info.setChannel(channel);
                    info.setGroup(group);

                    // The map must exist before the upload starts, because onSendResult writes to
                    // it for group uploads without checking for null.
                    if (group && idMap == null) {
                        idMap = new HashMap<Long, Long>();
                    }

                    transportSender.send(unsent.getFilePath(), unsent.getFileName(), info,
                            group ? this : null, this);

                    // The row is removed under the same URI by its chat id after the upload has
                    // been handed to AudioUploader.
                    AttachmentEntity.deleteById(context, uri, unsent.getChatId());
                }
            }

            unsentList.clear();
        }

        return done;
    }

    /**
     * 发送IM消息
     * @param rowId IM表的主键值
     * @param scope 作用域
     * @param channel 频道
     * @param groupId 群ID或会话ID
     * @param userId 用户ID
     * @param messageBody IM消息实体
     */
    private synchronized void sendIMMessage(long rowId, String scope, String channel,
                                            String groupId, String userId, String messageBody) {
        // A send for a user who is no longer current is dropped before any row is read.
        if (isUserIdChanged(userId)) {
            return;
        }

        // The URI is chosen by channel and group id and limited to one row. If
        // MessageEntity.exists reports a match for this row id, the method returns and sends
        // nothing.
        Uri uri = IMManager.getUriByType(channel, groupId);
        Uri queryUri = IMManager.appendLimit(uri, 1);

        if (MessageEntity.exists(context, queryUri, rowId, groupId, userId)) {
            return;
        }

        // With a body, the stored row is not read at all; the parsed message goes straight to
        // IMManager. If parsing yields null, nothing is sent.
        if (messageBody != null) {
            Message message = Message.fromJson(messageBody);
            if (message != null) {
                // Whenever a target id is present, both the target id and the scope are cleared
                // before an IM chat is sent.
                if (message.getTargetId() != null) {
                    message.setScope(null);
                    message.setTargetId(null);
                }
                if (imSender == null) {
                    imSender = IMManager.getInstance(context);
                }
                imSender.sendChat(message, rowId, userId, this);
            }
        } else {
            // The arguments are shifted again. scope becomes sendUnsent's userId, userId its
            // itemId, channel its scope and groupId its channel. onResponse reads them back from
            // SendInfo as sendIMMessage(rowId, userId, scope, channel, chatId, null), which
            // restores the original order.
            if (sendUnsent(scope, rowId, true, userId, null, channel, groupId)) {
                MessageEntity entity = MessageEntity.findRow(context, uri, rowId);
                // A missing row, or any status other than -12 or -13, goes through sendFromUri.
                // Only the two error statuses rebuild the chat here from the row's own columns.
                if (entity == null || (entity.getLocalStatus() != -13 && entity.getLocalStatus() != -12)) {
                    sendFromUri(uri, rowId, groupId, userId);
                } else {
                    Message message = new Message();
                    String msgIds = entity.getMsgIds();
                    if (!StringUtils.isEmpty(msgIds)) {
                        message.setMsgIds(msgIds);
                    }
                    // The user id string must be decimal. Otherwise Long.parseLong throws
                    // NumberFormatException, which nothing in this method catches.
                    message.setUserId(Long.parseLong(entity.getUserIdStr()));
                    message.setScope(entity.getScope());
                    message.setTargetId(entity.getTargetId());
                    message.setSessionId(entity.getSessionId());
                    message.setMsgType(entity.getMsgType());
                    message.setMsgId(entity.getMsgId());
                    message.setRefId(entity.getRefId());
                    message.setContent(entity.getContent());
                    message.setUtc(entity.getTimestamp());

                    String targetUserId = entity.getTargetUserIdStr();
                    if (!StringUtils.isEmpty(targetUserId)) {
                        message.setGroupId(Long.parseLong(targetUserId));
                    }

                    // Bad notify-user JSON is logged and the list is left unset, and the send
                    // continues.
                    String notifyUserIdsStr = entity.getNotifyUserIdsJson();
                    if (!StringUtils.isEmpty(notifyUserIdsStr)) {
                        try {
                            List<String> notifyUserIds = JsonUtils.getGson().fromJson(
                                    notifyUserIdsStr, new TypeToken<List<String>>() {
                                    }.getType());
                            message.setNotifyUserIds(notifyUserIds);
                        } catch (Exception e) {
                            LogUtils.e("SendMessageProcess", "sendIMMessagePrivate fromJson notifyUserIds error", e);
                        }
                    }

                    // Attachments are copied only when the row has receipt ids. They are read from
                    // CONTENT_URI by the row's chat id.
                    String receipId = entity.getReceiptIds();
                    if (!StringUtils.isEmpty(receipId)) {
                        Uri dataUri = ChatContract.CONTENT_URI;
                        ArrayList<AttachmentEntity> msgList = AttachmentEntity.queryAll(context,
                                dataUri, entity.getChatId(), userId);
                        if (msgList != null && !msgList.isEmpty()) {
                            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                            for (AttachmentEntity msg : msgList) {
                                Attachment attachment = new Attachment();
                                attachment.setFileId(msg.getFileId());
                                attachment.setFileUrl(msg.getFileUrl());
                                attachment.setFileName(msg.getFileName());
                                attachment.setFileType(msg.getFileType());
                                attachment.setThumbnail(msg.getThumbnail());
                                attachments.add(attachment);
                            }
                            message.setAttachments(attachments);
                            msgList.clear();
                        }
                    }

                    // For message type "1008", the group id string becomes the channel and no
                    // receiver is set. Any other type uses the stored channel and parses the group
                    // id string as the receiver id.
                    if ("1008".equals(entity.getMsgType())) {
                        message.setChannel(entity.getGroupIdStr());
                    } else {
                        message.setChannel(entity.getChannel());
                        message.setReceiverId(Long.parseLong(entity.getGroupIdStr()));
                    }

                    // The target id was just copied from the row, so the same clearing rule as in
                    // the body branch applies here.
                    if (message.getTargetId() != null) {
                        message.setScope(null);
                        message.setTargetId(null);
                    }

                    if (imSender == null) {
                        imSender = IMManager.getInstance(context);
                    }
                    imSender.sendChat(message, entity.getRowId(), userId, this);
                }
            }
        }
    }

    /**
     * The result is true when no user is logged in or the ids differ, and a warning is logged in
     * that case. Every queued task checks this before touching any rows.
     */
    private static boolean isUserIdChanged(String userId) {
        if (UserInfo.getInstance().getCurrentUser() == null
                || !StringUtils.equals(UserInfo.getInstance().getUserId(), userId)) {
            LogUtils.w("SendMessageProcess",
                    "checkIfUserIdChanged userId not equals.");
            return true;
        }
        return false;
    }

    /**
     * 发送消息
     *
     * @param messageId 消息ID
     * @param interactId 互动ID
     * @param userId 用户ID
     */
    private void sendMessage(String messageId, String interactId, String userId) {
        // The message is sent only after the user check passes, no unsent attachment remains and a
        // ClassDetail row exists. Each of these stops returns quietly.
        if (isUserIdChanged(userId)) {
            return;
        }

        // The same argument shift that onResponse undoes is used here. The message id goes into
        // sendUnsent's userId slot and the user id into its itemId slot.
        if (!sendUnsent(messageId, 0, false, userId, interactId, null, null)) {
            return;
        }

        Uri uri = MessageManager.getMessageUri(interactId);
        ClassDetail chatDetail = ClassDetail.find(context, uri, messageId, userId);
        if (chatDetail == null) {
            return;
        }

        // Attachment and location rows are read before any field is copied. Either may be absent.
        ArrayList<AttachmentEntity> praiseList = AttachmentEntity.queryAll(context, ChatContract.ATTACHMENT_URI, messageId, userId);
        ExtraRecord record = ExtraRecord.find(context, userId, messageId);
        Message message = new Message();
        String msgType = chatDetail.getMsgType();
        message.setChannel(chatDetail.getChannel());
        message.setMsgId(chatDetail.getMsgId());
        message.setMsgIds(chatDetail.getMsgIds());
        // The sender id must be decimal or Long.parseLong throws. The group id is parsed only when
        // it is non-empty.
        message.setUserId(Long.parseLong(chatDetail.getSenderId()));
        message.setSessionId(chatDetail.getSessionId());
        message.setMsgType(msgType);
        message.setReceiverId(chatDetail.getReceiverId());
        message.setSubType(chatDetail.getSubType());
        if (!StringUtils.isEmpty(chatDetail.getGroupId())) {
            message.setGroupId(Long.parseLong(chatDetail.getGroupId()));
        }

        // The reference id is copied only when it is non-null, so a null value leaves the Message
        // field untouched.
        if (chatDetail.getRefId() != null) {
            message.setRefId(chatDetail.getRefId());
        }

        message.setContent(chatDetail.getContent());
        String notifyUserIdsStr = chatDetail.getNotifyUserIdsJson();
        if (!StringUtils.isEmpty(notifyUserIdsStr)) {
            try {
                List<String> notifyUserIds = JsonUtils.getGson().fromJson(
                        notifyUserIdsStr, new TypeToken<List<String>>() {
                        }.getType());
                message.setNotifyUserIds(notifyUserIds);
            } catch (Exception e) {
                LogUtils.e("SendMessageProcess", "sendMessageBody fromJson notifyUserIds error", e);
            }
        }

        String tagsStr = chatDetail.getTagsJson();
        if (!StringUtils.isEmpty(tagsStr)) {
            try {
                List<String> tags = JsonUtils.getGson().fromJson(tagsStr,
                        new TypeToken<List<String>>() {
                        }.getType());
                message.setTags(tags);
            } catch (Exception e) {
                LogUtils.e("SendMessageProcess", "sendMessageBody fromJson tags error", e);
            }
        }

        String extra = chatDetail.getExtra();
        if (!StringUtils.isEmpty(extra)) {
            message.setExtra(extra);
        }

        // Priority 1 is not copied, so the Message keeps its own value. Any other priority, for
        // example 3, is set explicitly.
        int priority = chatDetail.getPriority();
        if (priority != 1) {
            message.setPriority(priority);
        }

        message.setSubContent(chatDetail.getSubContent());
        message.setTitle(chatDetail.getTitle());
        message.setCategoryId(chatDetail.getSignTypeId());
        message.setSignTypeName(chatDetail.getSignTypeName());
        message.setCommentEnabled(chatDetail.getCommentFlag());

        if (praiseList != null && !praiseList.isEmpty()) {
            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            for (AttachmentEntity attachInfo : praiseList) {
                Attachment attachment = new Attachment();
                attachment.setFileId(attachInfo.getFileId());
                attachment.setFileUrl(attachInfo.getFileUrl());
                attachment.setFileName(attachInfo.getFileName());
                attachment.setFileType(attachInfo.getFileType());
                attachment.setThumbnail(attachInfo.getThumbnail());
                // A duration of 0 or less is left out of the attachment.
                long duration = attachInfo.getDuration();
                if (duration > 0) {
                    attachment.setDuration(duration);
                }
                attachments.add(attachment);
            }
            message.setAttachments(attachments);
            praiseList.clear();
        }

        if (record != null) {
            LocationData location = new LocationData();
            location.setAddress(record.getAddress());
            location.setLongitude(record.getLongitude());
            location.setLatitude(record.getLatitude());
            String detail = record.getDetail();
            if (!StringUtils.isEmpty(detail)) {
                location.setDetail(record.getDetail());
            }
            message.setLocation(location);
        }

        // Read receipts are collected only when the message type is non-empty. They come from the
        // reply URI for this user and message id.
        if (!StringUtils.isEmpty(msgType)) {
            Uri readInfoUri = MessageManager.getReplyUri();
            ArrayList<MemberRecord> memberRecordList = MemberRecord.findAll(readInfoUri, context, userId, messageId);
            if (memberRecordList != null && !memberRecordList.isEmpty()) {
                ArrayList<ReceiptInfo> attachments = new ArrayList<ReceiptInfo>();
                for (MemberRecord memberRecord : memberRecordList) {
                    ReceiptInfo attachment = new ReceiptInfo();
                    attachments.add(attachment);
                    attachment.setUserId(Long.parseLong(memberRecord.getUserIdStr()));
                    attachment.setUserName(memberRecord.getUserNameStr());
                    attachment.setAvatarUrl(memberRecord.getAvatarUrl());
                    attachment.setRole(memberRecord.getRoleStr());
                    attachment.setReadStatus(memberRecord.getReadStatus());
                    attachment.setReadTime(memberRecord.getReadTime());
                }
                message.setReceipts(attachments);
                memberRecordList.clear();
            }
        }

        // Time entries are attached as a list in the order MsgTimeRecord.findAll returns them.
        ArrayList<MsgTimeRecord> msgTimeRecords = MsgTimeRecord.findAll(context, userId, messageId);
        if (msgTimeRecords != null && !msgTimeRecords.isEmpty()) {
            List<MsgTimeData> datas = new ArrayList<MsgTimeData>();
            for (MsgTimeRecord msgTimeRecord : msgTimeRecords) {
                MsgTimeData msgTimeData = new MsgTimeData();
                datas.add(msgTimeData);
                msgTimeData.setTime(msgTimeRecord.getTime());
                msgTimeData.setText(msgTimeRecord.getText());
            }
            message.setMsgTimes(datas);
            msgTimeRecords.clear();
        }

        // The user id goes in the second slot, and this object receives the result.
        bodySender.sendMessage(message, userId, this);
    }

    /**
     * The task carries its arguments by position, and isReply chooses between the reply path and
     * sendMessage.
     */
    private final class SendTask implements Runnable {

        private String mGroupId;
        private String userId;
        private String scope;
        private boolean isReply;

        public SendTask(String groupId, String userId, String scope, boolean isReply) {
            super();
            mGroupId = groupId;
            this.userId = userId;
            this.scope = scope;
            this.isReply = isReply;
        }

        @Override
        public void run() {
            if (isReply) {
                // In the reply branch, scope holds the user id checked against the current user.
                if (isUserIdChanged(scope)) {
                    return;
                }

                // onResponse later rebuilds this task with the same four values from SendInfo, as
                // new SendTask(mGroupId, userId, scope, true), and runs it inline on the callback
                // thread rather than on the pool.
                if (!sendUnsent(mGroupId, 0, false, scope, userId, null, null)) {
                    return;
                }

                ReplyRecord replyRecord = ReplyRecord.find(context, MainUris.Replies.CONTENT_URI, mGroupId, scope);
                // If no reply row exists, nothing is sent.
                if (replyRecord == null) return;

                ArrayList<AttachmentEntity> attachmentList = AttachmentEntity.queryAll(context, ChatContract.ATTACHMENT_URI, mGroupId, scope);

                ReplyData message = new ReplyData();
                message.setId(mGroupId);
                message.setMsgId(replyRecord.getMsgId());
                message.setContent(replyRecord.getContent());
                // The stored send time must be a decimal string or Long.parseLong throws. The
                // parent id is parsed only when it is non-empty.
                message.setSendTime(Long.parseLong(replyRecord.getSendTime()));
                message.setSenderName(replyRecord.getSenderName());
                message.setSenderAvatar(replyRecord.getSenderAvatar());
                message.setChatId(userId);
                if (!StringUtils.isEmpty(replyRecord.getParentId())) {
                    message.setReplyToId(Long.parseLong(replyRecord.getParentId()));
                }
                message.setReplyType(replyRecord.getReplyType());
                String refId = replyRecord.getRefId();
                // The notify flag and attach JSON are copied only when the reply has a reference
                // id.
                if (!StringUtils.isEmpty(refId)) {
                    message.setRefId(refId);
                    message.setNotifyFlag(replyRecord.getNotifyFlag());
                    message.setAttachJson(replyRecord.getAttachJson());
                }
                String notifyUserIdsStr = replyRecord.getNotifyUserIdsJson();
                if (!StringUtils.isEmpty(notifyUserIdsStr)) {
                    try {
                        List<String> notifyUserIds = JsonUtils.getGson().fromJson(
                                notifyUserIdsStr, new TypeToken<List<String>>() {
                                }.getType());
                        message.setNotifyUserIds(notifyUserIds);
                    } catch (Exception e) {
                        LogUtils.e("SendMessageProcess", "sendReplyBody fromJson notifyUserIds error", e);
                    }
                }
                if (attachmentList != null && !attachmentList.isEmpty()) {
                    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
                    for (AttachmentEntity attachInfo : attachmentList) {
                        Attachment attachment = new Attachment();
                        attachment.setFileId(attachInfo.getFileId());
                        attachment.setFileUrl(attachInfo.getFileUrl());
                        attachment.setFileName(attachInfo.getFileName());
                        attachment.setFileType(attachInfo.getFileType());
                        attachment.setThumbnail(attachInfo.getThumbnail());
                        long duration = attachInfo.getDuration();
                        if (duration > 0) {
                            attachment.setDuration(duration);
                        }
                        attachments.add(attachment);
                    }
                    message.setAttachments(attachments);
                    attachmentList.clear();
                }

                // scope is passed as the user id, and this object receives the result.
                bodySender.sendReply(message, scope, SendMessageProcess.this);
            } else {
                // The fields shift here: mGroupId becomes the message id, userId the interact id
                // and scope the user id.
                sendMessage(mGroupId, userId, scope);
            }
        }
    }

    /**
     * This task only moves sendIMMessage onto a pool thread and keeps the arguments in the same
     * order.
     */
    private final class IMSendTask implements Runnable {

        private String scope;
        private String channel;
        private String groupId;
        private String userId;
        private String messageBody;
        private long id;

        public IMSendTask(long id, String scope, String channel, String groupId,
                          String userId, String messageBody) {
            this.id = id;
            this.scope = scope;
            this.channel = channel;
            this.groupId = groupId;
            this.userId = userId;
            this.messageBody = messageBody;
        }

        @Override
        public void run() {
            sendIMMessage(id, scope, channel, groupId, userId, messageBody);
        }
    }

    /**
     * The SendInfo travels through AudioUploader as the request's info and comes back in
     * onSendResult and onResponse. rowId, scope and channel are read back only for group uploads,
     * and targetId only for the others.
     */
    private final class SendInfo {

        private long rowId;
        private String userId;
        private String chatId;
        private String targetId;
        private String scope;
        private long localKey;
        private String channel;
        private boolean isGroup;

        private SendInfo() {
            super();
        }

        private void setUserId(String userId) {
            this.userId = userId;
        }

        private String getUserId() {
            return userId;
        }

        private void setRowId(long rowId) {
            this.rowId = rowId;
        }

        private long getRowId() {
            return rowId;
        }

        private void setChatId(String chatId) {
            this.chatId = chatId;
        }

        private String getChatId() {
            return chatId;
        }

        private void setLocalKey(long localKey) {
            this.localKey = localKey;
        }

        private void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        private String getTargetId() {
            return targetId;
        }

        private void setScope(String scope) {
            this.scope = scope;
        }

        private long getLocalKey() {
            return localKey;
        }

        private void setChannel(String channel) {
            this.channel = channel;
        }

        private void setGroup(boolean isGroup) {
            this.isGroup = isGroup;
        }

        private boolean isGroup() {
            return isGroup;
        }

        private String getScope() {
            return scope;
        }

        private String getChannel() {
            return channel;
        }
    }

    /**
     * The result is the id stored by onSendResult for a local key, or 0 when there is no map or no
     * entry. For example, after onSendResult maps key 7 to 42, getMappedId(7) is 42 until the
     * upload response removes the entry, and 0 after that.
     */
    public final long getMappedId(long id) {
        long result = 0;
        if (idMap != null) {
            Long value = idMap.get(id);
            result = value == null ? 0 : value;
        }
        return result;
    }

    /**
     * The listener can be replaced or cleared with null at any time. Only onSendResult reads it.
     */
    public final void setSendListener(CoreService.SendListener listener) {
        sendListener = listener;
    }

    @Override
    public final synchronized void onResponse(NetEvent event) {
        NetResponse response = event.getResponse();
        switch (response.getRequestId()) {
            // Request 768 is an attachment upload finishing, and its request info is the SendInfo
            // from sendUnsent.
            case 768:
                ApiResponse apiResponse = (ApiResponse) event.getData();
                AudioUploader.SendRequest request = (AudioUploader.SendRequest) response.getData();
                SendInfo sendInfo = (SendInfo) request.getInfo();
                boolean group = sendInfo.isGroup();

                Uri uri;
                if (group) {
                    uri = ChatContract.CONTENT_URI;
                    // The group mapping is removed whether or not the upload succeeded.
                    if (idMap != null) {
                        idMap.remove(sendInfo.getLocalKey());
                    }
                } else {
                    uri = ChatContract.ATTACHMENT_URI;
                }

                String userId = sendInfo.getUserId();
                String chatId = sendInfo.getChatId();

                boolean fireEvent = true;
                // Success needs a non-null response with status 1 and a result holding a remote
                // URI. Any other outcome leaves fireEvent true and takes the failure path below.
                if (apiResponse != null && apiResponse.getStatus() == 1) {
                    ApiResponse.Result result = apiResponse.getResult();
                    if (result != null && result.getRemoteUri() != null) {
                        String remark = result.getRemark();
                        // The remote URI and local status 100 are always written. The remark is
                        // written only when it is non-empty.
                        ContentValues values = new ContentValues(3);
                        values.put("rUri", result.getRemoteUri());
                        values.put("ls", 100);
                        if (!StringUtils.isEmpty(remark)) {
                            values.put("rm", remark);
                        }

                        AttachmentEntity.updateStatus(context, uri, sendInfo.getLocalKey(), values, userId, chatId);
                        fireEvent = false;
                        // For a non-group upload, the stored error code decides which of the two
                        // sends to repeat.
                        if (!group) {
                            String targetId = sendInfo.getTargetId();
                            uri = MessageManager.getMessageUri(targetId);
                            int status = ClassDetail.getSendErrorCode(context, uri, userId, chatId);
                            // The chat message is sent only when its detail row holds send error
                            // code -12 or -13. A reply that owns the file goes on with its send.
                            // Otherwise the uploaded file is just recorded.
                            if (status == -12 || status == -13) {
                                sendMessage(userId, targetId, chatId);
                            } else if (ReplyRecord.find(context, MainUris.Replies.CONTENT_URI, userId, chatId) != null) {
                                new SendTask(userId, targetId, chatId, true).run();
                            }
                        } else {
                            // The SendInfo fields hold the original arguments in shifted slots.
                            // For a group upload started by sendIMMessage(r, s, c, g, u, null),
                            // the stored values are userId=s, scope=c, channel=g and chatId=u, so
                            // this call is sendIMMessage(r, s, c, g, u, null) again.
                            long rowId = sendInfo.getRowId();
                            sendIMMessage(rowId, userId, sendInfo.getScope(),
                                    sendInfo.getChannel(), chatId, null);
                        }
                    }
                }

                // On failure, the attachment row is removed by its local key before the owning
                // message is updated or retried.
                if (fireEvent) {
                    AttachmentEntity.removeByLocalKey(context, uri, sendInfo.getLocalKey());
                    if (!group) {
                        // A non-group failure only updates the ClassDetail status for this user
                        // and chat.
                        ClassDetail.updateStatus(context, MessageManager.getMessageUri(sendInfo.getTargetId()),
                                userId, chatId);
                    } else {
                        String scope = sendInfo.getScope();
                        String channel = sendInfo.getChannel();
                        // The stored scope and channel are the original channel and group id, so
                        // this builds the same URI that sendIMMessage used.
                        uri = IMManager.getUriByType(scope, channel);
                        MessageEntity.removeByKey(context, uri, userId, chatId);
                        // The row is sent again only while the original user id, stored as chatId,
                        // is still the current user.
                        if (!isUserIdChanged(chatId)) {
                            sendFromUri(uri, sendInfo.getRowId(), channel, chatId);
                        }
                    }
                }
                break;

            // Request 2304 is an IM send request finishing. Its session id is treated as the user
            // id, and its time value is passed to sendFromUri as the message id.
            case 2304: {
                IMManager.SendRequest pendingRequest = (IMManager.SendRequest) response.getData();
                String imUserId = pendingRequest.getSessionId();
                if (!isUserIdChanged(imUserId)) {
                    Message imMessage = pendingRequest.getMessage();
                    String imChannel = imMessage.getChannel();
                    String imTargetId = String.valueOf(imMessage.getTargetId());
                    // For channel "1008", the interact id is the target id; for any other channel
                    // it is the message's local key.
                    String interactId = "1008".equals(imChannel) ? imTargetId
                            : String.valueOf(imMessage.getLocalKey());
                    uri = IMManager.getUriByType(imChannel, imTargetId);
                    sendFromUri(uri, pendingRequest.getTime(), interactId, imUserId);
                }
            } break;

            // Any other request id is ignored.
            default:
                break;
        }
    }

    /**
     * The connection is checked again inside the task, because it can drop before the task runs.
     */
    public final void syncReaded(String userId) {
        if (mqttManager != null && mqttManager.isConnected()) {
            executor.execute(new SyncReadedTask(userId));
        }
    }

    /**
     * cursor.getString(0) to getString(3) in SyncReadedTask read these columns in this order.
     */
    private static final String[] projection = new String[] {
            "msgId", "type", "e1", "et"
    };

    /**
     * The payload is given to publish together with the message and comes back in onMqttMessage,
     * so the published ids can be deleted.
     */
    private final class ReadedPayload {
        private Message message;
        private ArrayList<String> ids;

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public void setIds(ArrayList<String> ids) {
            this.ids = ids;
        }

        public ArrayList<String> getIds() {
            return ids;
        }
    }

    private final class SyncReadedTask implements Runnable {

        private String userId;

        public SyncReadedTask(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            if (isUserIdChanged(userId)) {
                return;
            }

            // A local copy is taken so that a later setMqttManager call does not change the
            // manager this run publishes with.
            MqttManager manager = mqttManager;
            if (manager == null || !manager.isConnected()) {
                return;
            }

            Cursor cursor = null;
            ArrayList<Message> messages = null;
            ArrayList<ArrayList<String>> ids = null;
            ContentResolver resolver = context.getContentResolver();
            try {
                String args = "?,?,?";
                // The query returns this user's rows with st 1 and type 1, 2 or 3003, sorted by
                // type and then et. Rows that belong to one group are therefore next to each
                // other.
                cursor = resolver.query(
                        GroupMessageContract.CONTENT_URI,
                        projection,
                        "userId=? AND st=? AND type IN (" + args + ")",
                        new String[]{userId, String.valueOf(1), "1", "2", "3003"},
                        "type ASC,et ASC,e1 ASC"
                );
                if (cursor != null && cursor.getCount() > 0) {
                    messages = new ArrayList<Message>();
                    ids = new ArrayList<ArrayList<String>>();
                    String lastSubType = null;
                    Message message = null;
                    StringBuilder members = null;
                    ArrayList<String> messageIds = null;
                    String lastMember = null;
                    int i = 0;
                    // 按类型分组，每组最多800条
                    while (cursor.moveToNext()) {
                        String type = cursor.getString(1);
                        // For type 3003, the et column becomes the group type when it is non-null.
                        boolean is3003 = "3003".equals(type);
                        if (is3003) {
                            String subType = cursor.getString(3);
                            if (subType != null) type = subType;
                        }
                        // A type other than 1, 2 or 3003 falls to "", and its group gets no
                        // subtype.
                        if (!"1".equals(type) && !"2".equals(type) && !is3003)
                            type = "";
                        // A new group starts when the type changes or 800 ids have been collected.
                        // For example, 1700 rows of type "1" give groups of 800, 800 and 100.
                        if (!(type.equals(lastSubType)) || i >= 800) {
                            // The finished group's member list must be stored before message is
                            // replaced by the new group's message.
                            if (members != null && members.length() > 0) {
                                members.deleteCharAt(members.length() - 1);
                                message.setMemberIds(members.toString());
                            }

                            message = new Message();
                            if (!"".equals(type))
                                message.setSubType(type);
                            messages.add(message);
                            lastSubType = type;
                            i = 0;
                            messageIds = new ArrayList<String>();
                            ids.add(messageIds);
                            // Only 3003 groups collect member ids. Any other group sets members to
                            // null, so nothing is appended for it.
                            if (is3003) {
                                members = new StringBuilder();
                                lastMember = null;
                            } else {
                                members = null;
                            }
                        }

                        String mid = cursor.getString(0);
                        if (is3003) {
                            String member = cursor.getString(2);
                            // Empty members and repeats of the previous member are skipped. Rows
                            // are sorted by e1 inside a subtype, so e1 values a, a, b give "a,b".
                            // lastMember is reset at an 800 split, so the same member can appear
                            // in the next group again.
                            if (!StringUtils.isEmpty(member) && !member.equals(lastMember)) {
                                members.append(member).append(',');
                                lastMember = member;
                            }
                        }

                        messageIds.add(mid);
                        ++i;
                    }

                    // The last group has no following boundary, so its member list is finished
                    // here.
                    if (members != null && members.length() > 0) {
                        members.deleteCharAt(members.length() - 1);
                        message.setMemberIds(members.toString());
                    }
                }

            } finally {
                // The cursor is closed even if reading it throws.
                DbUtils.closeCursor(cursor);
            }

            if (messages == null || messages.isEmpty()) {
                return;
            }

            // Publishing stops as soon as the user changes, and the rest of the groups are
            // dropped.
            for (int i = 0, count = messages.size();
                 i < count && !isUserIdChanged(userId); i++) {
                Message message = messages.get(i);
                message.setMsgType("1000");
                message.setUserId(Long.parseLong(userId));
                DraftStore.clearDraft(message);
                // A fresh UUID serves as both the message id and the publish id.
                message.setMsgId(MessageManager.newUuid());
                ArrayList<String> value = ids.get(i);
                StringBuilder msgIds = new StringBuilder();
                for (String mid : value) {
                    msgIds.append(mid).append(',');
                }
                // deleteCharAt cannot fail here, because each group is created on a row whose id
                // is then added, so every id list has at least one entry.
                msgIds.deleteCharAt(msgIds.length() - 1);
                message.setMsgIds(msgIds.toString());
                ReadedPayload payload = new ReadedPayload();
                payload.setMessage(message);
                payload.setIds(value);
                // getBytes uses the platform's default charset.
                byte[] body = message.toJson().getBytes();
                manager.publish("sys/readed", body, message.getMsgId(), payload,
                        SendMessageProcess.this);
            }
            messages.clear();

            if (ids != null) {
                ids.clear();
            }
        }
    }

    @Override
    public final void onMqttMessage(MqttManager.Message msg) {
        String topic = msg.getTopic();
        if ("sys/readed".equals(topic)) {
            ReadedPayload payload = (ReadedPayload) msg.getPayload();
            Message message = payload.getMessage();
            String userId = String.valueOf(message.getUserId());
            ArrayList<String> ids = payload.getIds();
            String msgType = message.getSubType();
            StringBuilder where = new StringBuilder();
            // Subtypes 1008 and 1009 map back to stored type 3003. An empty subtype filters by
            // user only, and any other subtype filters by both type and user.
            if ("1009".equals(msgType) || "1008".equals(msgType)) {
                msgType = "3003";
            }
            String[] eq;
            String[] names;
            if (StringUtils.isEmpty(msgType)) {
                eq = new String[] { userId };
                names = new String[] { "userId" };
            } else {
                eq = new String[] { msgType, userId };
                names = new String[] { "type", "userId" };
            }

            // appendWhere writes the clause into where and returns its arguments. The rows deleted
            // are this user's rows whose msgId is among the published ids, so they are not
            // reported again.
            String[] args = DbUtils.appendWhere(where, "msgId", ids
                    .toArray(new String[ids.size()]), names, eq);
            context.getContentResolver().delete(GroupMessageContract.CONTENT_URI,
                    where.toString(), args);
        }
    }

}

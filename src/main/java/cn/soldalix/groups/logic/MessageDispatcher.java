/*
 * Sorts a batch of received MQTT payloads into receipts, chat states, ordinary messages, push
 * messages and notices, then hands each group to its store or sender and passes what needs
 * alerting to MessageNotifier. A payload whose top-level type is 1000 counts as one receipt by
 * itself; any other payload has its content array walked element by element. The buffers are
 * created lazily and shared across the batch loop, and each is drained after its handler runs.
 * Receipts are the exception: they wait until a later envelope with content reaches the notify
 * step, or until the batch ends.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.ipipa.android.framework.util.FileUtils;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.utils.ImageCacheHolder;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.Attachment;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PushMessage;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息分发
 */
public final class MessageDispatcher extends BaseLogic {

    private MessageManager messageStore;
    private IMManager chatStateChecker;
    private ChatSyncSender chatSyncSender;
    private NoticeSender noticeSender;

    /**
     * Created on the first audio attachment that needs downloading, not in the constructor.
     */
    private AudioUploader audioUploader;

    public MessageDispatcher(Context context) {
        super(context);
        messageStore = MessageManager.getInstance(context);
        chatStateChecker = IMManager.getInstance(context);
        chatSyncSender = ChatSyncSender.getInstance(context);
        noticeSender = NoticeSender.getInstance(context);
    }

    /**
     * Decides whether a type-1000 receipt is kept, by its sub type. Sub types 1 and 2 follow
     * MessageManager.isDeliveryEnabled(), and 1008, 1009 and 3003 follow IMManager.isSupported().
     * Any other sub type, including null, is dropped.
     */
    private boolean shouldDeliver(Message p) {
        String type = p.getSubType();
        boolean ret = false;
        if ("1".equals(type) || "2".equals(type)) {
            ret = MessageManager.isDeliveryEnabled();
        } else if ("1008".equals(type) || "1009".equals(type) || "3003".equals(type)) {
            ret = IMManager.isSupported();
        }

        return ret;
    }


    /**
     * 处理接收到的消息
     *
     * @param receivedMessages 接收到的消息
     * @param loginUserId      用户Id
     */
    public final void dispatchMessages(ArrayList<MqttManager.ReceivedMessage> receivedMessages, String loginUserId) {
        // Buffers live for the whole batch; each is allocated on first use and cleared after its
        // handler runs, so null and empty both mean nothing is pending.
        ArrayList<Message> delivered = null;
        ArrayList<Message> states = null;
        ArrayList<Message> normal = null;
        ArrayList<PushMessage> pusheds = null;
        ArrayList<Message> notices = null;
        for (MqttManager.ReceivedMessage r : receivedMessages) {
            JsonElement jsonElement = r.getJson();
            // Payloads that failed to parse or are not JSON objects are skipped silently.
            if (jsonElement == null || !jsonElement.isJsonObject()) {
                continue;
            }

            JsonObject jsonObject = jsonElement.getAsJsonObject();
            if (jsonObject.has("type")) {
                JsonElement typeElement = jsonObject.get("type");
                if (typeElement.isJsonPrimitive()) {
                    String type = typeElement.getAsString();
                    // A top-level type of 1000 marks the whole payload as one receipt, so its
                    // content array, if any, is never read.
                    if ("1000".equals(type)) {
                        Message p = Message.fromJson(jsonObject);
                        if (shouldDeliver(p)) {
                            if (delivered == null) {
                                delivered = new ArrayList<Message>();
                            }
                            delivered.add(p);
                        }
                        continue;
                    }
                }
            }
            // Otherwise the payload must carry a non-empty content array, and each object in it is
            // handled as a message on its own.
            if (!jsonObject.has("content")) {
                continue;
            }

            JsonElement contentElement = jsonObject.get("content");
            if (!contentElement.isJsonArray()) {
                continue;
            }

            JsonArray contentArray = contentElement.getAsJsonArray();

            int N = contentArray.size();
            if (N <= 0) {
                continue;
            }

            for (int i = 0; i < N; i++) {
                JsonElement element = contentArray.get(i);
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject jo = element.getAsJsonObject();
                String messageType = null;
                // A missing or non-primitive type leaves messageType null, which falls through to
                // the ordinary-message branch.
                if (jo.has("type")) {
                    JsonElement typeElement = jo.get("type");
                    if (typeElement.isJsonPrimitive()) {
                        messageType = typeElement.getAsString();
                    }
                }
                if ("1000".equals(messageType)) {
                    Message p = Message.fromJson(jo);
                    if (shouldDeliver(p)) {
                        if (delivered == null) {
                            delivered = new ArrayList<Message>();
                        }
                        delivered.add(p);
                    }
                } else if ("1009".equals(messageType) || "1008".equals(messageType) || "1038".equals(messageType)
                        || "3003".equals(messageType)) {
                    Message message = Message.fromJson(jo);
                    if (states == null) {
                        states = new ArrayList<Message>();
                    }
                    states.add(message);
                } else if ("4".equals(messageType)) {
                    // Type 4 adds nothing to any buffer; it only reloads the user's categories,
                    // once for each such element.
                    CategoryRepository mCategoryRepository = new CategoryRepository(getContext());
                    mCategoryRepository.reload(loginUserId);
                } else if ("9000".equals(messageType)) {
                    PushMessage pushMessage = PushMessage.fromJson(jo);
                    if (pusheds == null) {
                        pusheds = new ArrayList<PushMessage>();
                    }
                    pusheds.add(pushMessage);
                } else if ("3".equals(messageType)) {
                    Message message = Message.fromJson(jo);
                    if (message != null) {
                        // A notice without a group number, category id or notice info is dropped;
                        // this continue moves to the next array element, not to the next envelope.
                        if (StringUtils.isEmpty(message.getGroupNo()) || message.getCategoryId() == null
                                || message.getNoticeInfo() == null) {
                            // 表示消息内容有问题, 不添加到消息队列中.
                            continue;
                        }
                        if (notices == null) {
                            notices = new ArrayList<Message>();
                        }
                        notices.add(message);
                    }
                } else {
                    //普通消息
                    Message message = Message.fromJson(jo);
                    // Message.fromJson may give null here; such entries stay in the list and are
                    // skipped later when receipts are sent.
                    if (normal == null) {
                        normal = new ArrayList<Message>();
                    }
                    normal.add(message);
                }
            }

            // An envelope holding only receipts, only type-4 elements or only rejected notices
            // stops here, leaving any receipts buffered.
            if ((states == null || states.isEmpty()) && (normal == null || normal.isEmpty()) &&
                    (pusheds == null || pusheds.isEmpty()) && (notices == null || notices.isEmpty())) {
                continue;
            }

            // 1. 保存普通消息到数据库
            // 2. 保存消息状态到数据库
            // 3. 处理推送和通知消息
            // 4. 接收图片，语音缓存
            ArrayList<Message> needNotify = null;
            if (normal != null && !normal.isEmpty()) {
                // Acknowledgements and notify candidates come only from a successful save; on
                // failure the messages are still cleared below and are not retried here.
                if (messageStore.saveMessages(normal, loginUserId, null, null,
                        false, false, false, true, null).isSuccess()) {
                    for (Message n : normal) {
                        if (n == null) {
                            continue;
                        }
                        String messageType = n.getReceiptType();
                        // Only receipt type 1 is handled. The acknowledgement needs a message id,
                        // a category id and a group number, while notification depends only on
                        // notify flag 1.
                        if ("1".equals(messageType)) {
                            //发送收到服务端消息反馈
                            Long cId = n.getCategoryId();
                            String cNo = n.getGroupNo();
                            if (n.getMsgId() != null && cId != null && !StringUtils.isEmpty(cNo)) {
                                messageStore.sendReceipt(String.valueOf(cId), cNo, loginUserId, null);
                            }
                            if ("1".equals(n.getNotifyFlag())) {
                                if (needNotify == null) {
                                    needNotify = new ArrayList<Message>();
                                }
                                needNotify.add(n);
                            }
                        }
                    }
                }
                // Cleared even after a failed save, so the next envelope starts with an empty
                // buffer.
                normal.clear();
            }

            boolean isValidStates = false;
            if (states != null && !states.isEmpty()) {
                // States lead to notifications and downloads only when saveMessages returns true.
                isValidStates = chatStateChecker.saveMessages(states, loginUserId);
                if (isValidStates) {
                    // needNotify is created whenever the save succeeds, so the emptiness check
                    // before notifying also covers the case where every state was filtered out.
                    if (needNotify == null) {
                        needNotify = new ArrayList<Message>();
                    }
                    for (Message s : states) {
                        String st = s.getType();
                        if ("1038".equals(st)) {
                            // 1038 不添加到通知列表。
                            continue;
                        }

                        // A 1008 state with no group number is never notified. With one, it is
                        // notified when the login user is among the target users. Otherwise it is
                        // notified only when the per-group m_disturb_on value is not TRUE in any
                        // case, so a missing value still notifies.
                        if ("1008".equals(st)) {
                            String groupNumber = s.getGroupNo();
                            if (StringUtils.isEmpty(groupNumber)) {
                                continue;
                            }
                            List<String> tuId = s.getTargetUserIds();
                            if (tuId != null && !tuId.isEmpty() && tuId.contains(loginUserId)) {
                                needNotify.add(s);
                            } else {
                                String disturbOn = DbUtils.Settings.getValue(getContext(), loginUserId,
                                        "m_disturb_on", loginUserId, groupNumber);
                                if (!"TRUE".equalsIgnoreCase(disturbOn)) {
                                    needNotify.add(s);
                                }
                            }
                        } else {
                            needNotify.add(s);
                        }
                    }
                }

                // 只有图片和语音消息才进行自动下载
                if (isValidStates && FileUtils.isStorageAvailable()) {
                    // Downloads need a network that is both available and connected; a missing
                    // ConnectivityManager or network skips every download for this envelope.
                    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = null;
                    if (cm != null) {
                        activeNetwork = cm.getActiveNetworkInfo();
                        activeNetwork = activeNetwork != null && activeNetwork.isAvailable()
                                && activeNetwork.isConnected() ? activeNetwork : null;
                    }
                    if (activeNetwork != null) {
                        // Wi-Fi is detected by comparing the network's type name without regard to
                        // case.
                        boolean isWifi = "WIFI".equalsIgnoreCase(activeNetwork.getTypeName());
                        for (Message s : states) {
                            List<Attachment> attachments = s.getAttachments();
                            if (attachments == null || attachments.isEmpty()) {
                                continue;
                            }
                            Long fId = s.getFromUserId();
                            // Only the first attachment is looked at. States whose sender id,
                            // turned into a string, equals the login user id are skipped.
                            Attachment attachment = attachments.get(0);
                            if (attachment != null && !loginUserId.equals(String.valueOf(fId))) {
                                String aType = attachment.getFileType();
                                // Photos are only prefetched as thumbnails, and only on Wi-Fi.
                                // Audio is fetched on any connected network, but only when the
                                // attachment gives a size.
                                if ("photo".equals(aType) && isWifi) {
                                    //图片消息， wifi情况下，预取图片
                                    String duri = attachment.getUri();
                                    if (!StringUtils.isEmpty(duri)) {
                                        ImageCacheHolder.prefetch(TransportCodec.toThumbnailUrl(duri));
                                    }
                                } else if ("audio".equals(aType)) {
                                    //语音消息, 下载
                                    String duri = attachment.getUri();
                                    Long fSize = attachment.getSize(); //maybe null
                                    if (!StringUtils.isEmpty(duri) && fSize != null) {
                                        if (audioUploader == null) {
                                            audioUploader = AudioUploader.getInstance(getContext());
                                        }
                                        AudioUploader.UploadRequest request = new AudioUploader.UploadRequest();
                                        // The request takes the full file URL, records into
                                        // MainUris.Files and carries the size as text.
                                        request.setUrl(TransportCodec.toFileUrl(duri));
                                        request.setTableUri(MainUris.Files.CONTENT_URI);
                                        request.setSize(String.valueOf(fSize));
                                        request.setUserId(loginUserId);
                                        // The local file is named after the current time in
                                        // milliseconds and the message id, e.g. 1234567890123 and
                                        // 601 give "1234567890123_601.amr", so two downloads in one
                                        // millisecond keep apart.
                                        request.setLocalPath(FileManager.getFile(
                                                String.format("%d_%s.amr", System.currentTimeMillis(), s.getId())).getPath());
                                        // With a null listener, no completion is reported back to
                                        // this dispatcher.
                                        audioUploader.start(request, null);
                                    }
                                }
                            }
                        }
                    }
                }
                // Cleared whether or not the save succeeded.
                states.clear();
            }

            if (pusheds != null && !pusheds.isEmpty()) {
                // Push messages and notices are handed on whole, with no filtering here.
                chatSyncSender.handlePushMessages(pusheds, loginUserId);
                pusheds.clear();
            }

            if (notices != null && !notices.isEmpty()) {
                noticeSender.handleNotices(notices, loginUserId);
                notices.clear();
            }

            // Nothing to alert for this envelope; buffered receipts stay for a later envelope or
            // the end of the batch.
            if ((needNotify == null || needNotify.isEmpty()) &&
                (delivered == null || delivered.isEmpty())) {
                continue;
            }
            // Notify candidates come first, then buffered receipts, in one notifyMessages call per
            // envelope. Both buffers are emptied, so nothing is notified twice.
            ArrayList<Message> n = new ArrayList<Message>();
            if (needNotify != null) {
                n.addAll(needNotify);
                needNotify.clear();
            }
            if (delivered != null) {
                n.addAll(delivered);
                delivered.clear();
            }
            MessageNotifier.getInstance(getContext()).notifyMessages(n);
        }

        // Receipts from envelopes that produced nothing to store are notified once the batch is done.
        if (delivered != null && !delivered.isEmpty()) {
            MessageNotifier.getInstance(getContext()).notifyMessages(delivered);
        }
    }
}

/*
 * Model of one reply to a message. It holds the links to the message, group, chat and the message
 * replied to, plus sender and target display data, notification targets and attachments. Only the
 * id can be read back; every other field is write-only through its setter.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 回复
 */
public class ReplyData {

    private String id;
    private String refId;
    /**
     * The numeric ids and sendTime are boxed Long but their setters take a primitive long, so each
     * stays null until it is set and can never be set back to null.
     */
    private Long msgId;
    private String groupNumber;
    private String chatId;
    private String fcId;
    private Long replyToId;
    private String replyType;
    private String content;
    private Long sendTime;
    private Long fromUserId;
    private String senderName;
    private String senderAvatar;
    private Long toUserId;
    private String toUserName;
    private String toUserAvatar;
    private String notifyFlag;
    private List<String> notifyUserIds;
    /**
     * attachJson and attachments are set independently; nothing here keeps one derived from the
     * other.
     */
    private String attachJson;
    private List<Attachment> attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setFcId(String fcId) {
        this.fcId = fcId;
    }

    public void setReplyToId(long replyToId) {
        this.replyToId = replyToId;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public void setToUserAvatar(String toUserAvatar) {
        this.toUserAvatar = toUserAvatar;
    }

    public void setNotifyFlag(String notifyFlag) {
        this.notifyFlag = notifyFlag;
    }

    public void setNotifyUserIds(List<String> notifyUserIds) {
        // Keeps the caller's list by reference, so later changes to that list show up here.
        this.notifyUserIds = notifyUserIds;
    }

    public void setAttachJson(String attachJson) {
        this.attachJson = attachJson;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }
}

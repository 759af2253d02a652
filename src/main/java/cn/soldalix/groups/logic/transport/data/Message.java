/*
 * A message is either parsed with fromJson or built with setters and written with toJson, both
 * through the shared Gson instance from JsonUtils. Most fields are boxed, so a field missing from
 * the JSON parses to null. Many fields have only a setter or only a getter, so they travel one
 * way: filled locally and sent, or parsed and read. Nested lists carry attachments, receipts and
 * message times.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cn.soldalix.groups.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息：群组消息、即时消息、回执和推送的共用结构
 */
public class Message {

    private Long id;
    private String msgId;
    private String msgIds;
    private String refId;
    /**
     * Only parsing fills this field; this class has no setter for it.
     */
    private Long localKey;
    private String type;
    private String msgType;
    private String subType;
    private String chatType;
    private String recordType;
    private Long recordId;
    private String receiptType;
    private String status;
    /**
     * These ids are numeric here, so JSON carrying non-numeric text in them fails to parse, and
     * fromJson then returns null.
     */
    private Long userId;
    private Long fromUserId;
    private String fromUserName;
    private String fromUserAvatar;
    private Long targetId;
    private String targetName;
    private String targetAvatar;
    /**
     * These two string lists are kept as parsed; this class has no setters for them.
     */
    private List<String> targetUserIds;
    private List<String> receivers;
    private Long receiverId;
    private String memberIds;
    private String scope;
    private String channel;
    private String sessionId;
    private Long groupId;
    private String groupNo;
    private Long categoryId;
    private String categoryName;
    private String direction;
    private String searchType;
    private String keyword;
    private String sourceId;
    private Long sourceNumber;
    private Integer offset;
    private String groupName;
    private String groupAvatar;
    private String commentEnabled;
    private String selectAll;
    private String signTypeName;
    private String data;
    private String title;
    private String content;
    private String subContent;
    private String extra;
    private Integer priority;
    private List<String> tags;
    private List<String> notifyUserIds;
    private String notifyFlag;
    /**
     * Kept as a raw JsonElement, so any JSON shape under this key is accepted and left
     * uninterpreted.
     */
    private JsonElement noticeInfo;
    private Long utc;
    private String createTime;
    private String modifyTime;
    private List<Attachment> attachments;
    /**
     * This uses the transport LocationData from this package, so a LocationInfo can be stored here
     * too.
     */
    private LocationData location;
    private List<ReceiptInfo> receipts;
    private List<MsgTimeData> msgTimes;

    /**
     * Returns null instead of throwing when Gson fails, since its parse errors such as
     * JsonSyntaxException are RuntimeExceptions. Input that is itself JSON null also gives null.
     */
    public static Message fromJson(String json) {
        try {
            return JsonUtils.getGson().fromJson(json, Message.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Works like the string overload but maps an already parsed JSON tree; a tree that doesn't fit
     * the fields still gives null.
     */
    public static Message fromJson(JsonObject json) {
        try {
            return JsonUtils.getGson().fromJson(json, Message.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes every non-transient field through the shared Gson instance, including any nested
     * attachments, location, receipts and message times.
     */
    public String toJson() {
        return JsonUtils.getGson().toJson(this);
    }

    public Long getId() {
        return id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgIds(String msgIds) {
        this.msgIds = msgIds;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public Long getLocalKey() {
        return localKey;
    }

    public String getType() {
        return type;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getChatType() {
        return chatType;
    }

    public String getRecordType() {
        return recordType;
    }

    public Long getRecordId() {
        return recordId;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public String getStatus() {
        return status;
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * This takes a primitive, so a caller can't set userId back to null; the same holds for
     * setReceiverId, setGroupId, setPriority and setUtc.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getFromUserId() {
        return fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetAvatar() {
        return targetAvatar;
    }

    public List<String> getTargetUserIds() {
        return targetUserIds;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    /**
     * This overload stores the given id as is, null included.
     */
    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Parses text with Long.valueOf: "42" becomes 42L and null stays null, but non-numeric text
     * throws NumberFormatException to the caller.
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId == null ? null : Long.valueOf(categoryId);
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(Long sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCommentEnabled() {
        return commentEnabled;
    }

    public void setCommentEnabled(String commentEnabled) {
        this.commentEnabled = commentEnabled;
    }

    public void setSelectAll(String selectAll) {
        this.selectAll = selectAll;
    }

    public String getSignTypeName() {
        return signTypeName;
    }

    public void setSignTypeName(String signTypeName) {
        this.signTypeName = signTypeName;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }

    public String getExtra() {
        return extra;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getNotifyUserIds() {
        return notifyUserIds;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setNotifyUserIds(List<String> notifyUserIds) {
        this.notifyUserIds = notifyUserIds;
    }

    public String getNotifyFlag() {
        return notifyFlag;
    }

    /**
     * Returns the stored JsonElement typed as Object, so a caller must cast it to reach its JSON
     * contents.
     */
    public Object getNoticeInfo() {
        return noticeInfo;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Stores the given list itself, so later changes to that list show up in this message's JSON.
     */
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public LocationData getLocation() {
        return location;
    }

    public void setLocation(LocationData location) {
        this.location = location;
    }

    public void setReceipts(List<ReceiptInfo> receipts) {
        this.receipts = receipts;
    }

    public void setMsgTimes(List<MsgTimeData> msgTimes) {
        this.msgTimes = msgTimes;
    }
}

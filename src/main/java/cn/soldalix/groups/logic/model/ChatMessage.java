/*
 * Mutable holder for one chat message: each field is filled through a setter and read back through
 * a matching getter, with no validation and no derived values. Nested types describe the parts a
 * message can carry: an approval, replies, praises, log entries, a position and address time
 * ranges. Setters keep the given references, so a list returned by a getter is the same object
 * that was set, and changing it changes the message. Unset fields stay null, or 0 for numbers.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.logic.db.DbUtils.AttachmentEntity;
import cn.soldalix.groups.logic.db.DbUtils.MsgTimeRecord;
import cn.soldalix.groups.logic.transport.data.CategoryData.Category;

import java.util.ArrayList;
import java.util.List;

public final class ChatMessage {

    /**
     * Set and read as a raw long; nothing here converts it or checks its unit.
     */
    private long createTime;

    // 消息
    private String content;

    private String msgType;

    private String msgId;

    private String type;

    // 消息业务名称
    private String businessName;

    // 转换后业务名称
    private String convertBusinessName;

    // 消息JSON
    private String msgJson;

    private String fromUserId;

    private String fromClientId;

    private String fromUserName;

    private String fromUserAvatar;

    private String title;

    /**
     * synthetizedContent, content and parsedContent are three independent fields; setting one does
     * not update the others.
     */
    private String synthetizedContent;

    /**
     * audios, attachments, images and showingImages are four separate lists; an attachment is in
     * more than one only if the caller puts it there.
     */
    private ArrayList<AttachmentEntity> audios;

    private ArrayList<AttachmentEntity> attachments;

    private ArrayList<LogEntry> logs;

    /**
     * Kept beside logs; nothing in this class builds one list from the other.
     */
    private ArrayList<LogEntry> synthetizedLogs;

    /**
     * A CharSequence so it can hold styled text prepared by the caller; the class never computes
     * it from content.
     */
    private CharSequence parsedContent;

    private ArrayList<Praise> praises;

    private ArrayList<Reply> replies;

    // 附加参数
    private String extension;

    // 附加参数类型
    private String extensionType;

    // 类型
    private Category category;

    // 审批对象
    private Approval approval;

    // 系统回复
    private ArrayList<Reply> sysReplys;

    private ArrayList<AttachmentEntity> images;

    // 回复标识
    private int repliesFlag;

    // 阅读标识
    private int readed;

    // 阅读数
    private int readCount;

    // 点赞数
    private int likeCount;

    // 群组名
    private String groupName;

    // 群组号
    private String groupNumber;

    // 分类ID
    private String categoryId;

    // 分类名字
    private String categoryName;

    // 点评数
    private int reviewCount;

    // 评分
    private int score;

    // 行为
    private String behavior;

    /**
     * Kept as a String, not a boolean, so callers compare its text.
     */
    private String isComment;

    // 全部行为集合
    private List<Behavior> behaviorList;

    // 源消息发送者名称
    private String sourceMsgFromUserName;

    // 位置
    private Position position;

    // 地址时间段
    private ArrayList<AddressDate> addressDates;

    // 显示用的图片
    private ArrayList<AttachmentEntity> showingImages;


    /**
     * localStatus is declared at the end of the class; its default 0 is not one of the values
     * isLocalStatusError reports as an error.
     */
    public final void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final void setApproval(Approval approval) {
        this.approval = approval;
    }

    public final void setPosition(Position position) {
        this.position = position;
    }

    public final void setCategory(Category category) {
        this.category = category;
    }

    public final void setParsedContent(CharSequence parsedContent) {
        this.parsedContent = parsedContent;
    }

    /**
     * The Integer argument is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public final void setReviewCount(Integer reviewCount) {
        this.reviewCount = reviewCount;
    }

    public final void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public final void setAttachments(ArrayList<AttachmentEntity> attachments) {
        this.attachments = attachments;
    }

    /**
     * behaviorList holds the full set of behaviors while behavior is a single string; the two are
     * set separately.
     */
    public final void setBehaviorList(List<Behavior> behaviorList) {
        this.behaviorList = behaviorList;
    }

    public final void setRepliesFlag(int repliesFlag) {
        this.repliesFlag = repliesFlag;
    }

    public final void setMsgJson(String msgJson) {
        this.msgJson = msgJson;
    }

    public final void setAudios(ArrayList<AttachmentEntity> audios) {
        this.audios = audios;
    }

    public final void setReaded(int readed) {
        this.readed = readed;
    }

    public final void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public final void setPraises(ArrayList<Praise> praises) {
        this.praises = praises;
    }

    public final void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public final void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public final void setReplies(ArrayList<Reply> replies) {
        this.replies = replies;
    }

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setSysReplys(ArrayList<Reply> sysReplys) {
        this.sysReplys = sysReplys;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public final void setImages(ArrayList<AttachmentEntity> images) {
        this.images = images;
    }

    public final void setFromClientId(String fromClientId) {
        this.fromClientId = fromClientId;
    }

    public final void setLogs(ArrayList<LogEntry> logs) {
        this.logs = logs;
    }

    public final void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public final void setSynthetizedLogs(ArrayList<LogEntry> synthetizedLogs) {
        this.synthetizedLogs = synthetizedLogs;
    }

    public final void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    /**
     * times is declared near the end of the class and stored as given.
     */
    public final void setTimes(ArrayList<MsgTimeRecord> times) {
        this.times = times;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setAddressDates(ArrayList<AddressDate> addressDates) {
        this.addressDates = addressDates;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setShowingImages(ArrayList<AttachmentEntity> showingImages) {
        this.showingImages = showingImages;
    }

    public final void setSynthetizedContent(String synthetizedContent) {
        this.synthetizedContent = synthetizedContent;
    }

    public final void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    public final void setExtension(String extension) {
        this.extension = extension;
    }

    public final void setConvertBusinessName(String convertBusinessName) {
        this.convertBusinessName = convertBusinessName;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public final void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public final void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public final void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public final void setSourceMsgFromUserName(String sourceMsgFromUserName) {
        this.sourceMsgFromUserName = sourceMsgFromUserName;
    }

    public final void setIsComment(String isComment) {
        this.isComment = isComment;
    }

    /**
     * 审批对象
     */
    public final static class Approval {

        /** 审批人ID */
        private String personId;
        /** 审批人姓名 */
        private String personName;

        /**
         * Both approver fields start null and are only changed through these setters.
         */
        public void setPersonId(String personId) {
            this.personId = personId;
        }

        public String getPersonId() {
            return personId;
        }

        public void setPersonName(String personName) {
            this.personName = personName;
        }

        public String getPersonName() {
            return personName;
        }
    }

    /**
     * 回复对象
     */
    public final static class Reply {

        /**
         * The reply's own ID; sender and recipient are kept as separate ID and name pairs, each
         * set on its own.
         */
        private String replyId;

        /** 回复人用户ID */
        private String fromUserId;

        /** 回复者 */
        private String fromUserName;

        /** 回复内容 */
        private String content;

        /** 被回复人用户ID */
        private String toUserId;

        /** 被回复人 */
        private String toUserName;

        /** 被回复人回复消息ID */
        private String toMsgId;

        // 状态
        private int localStatus;

        /**
         * Attachments of this reply only, separate from the enclosing message's lists.
         */
        private ArrayList<AttachmentEntity> attachments;

        /**
         * Independent of the enclosing message's localStatus, so isLocalStatusError never looks at
         * it.
         */
        public final void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public void setReplyId(String replyId) {
            this.replyId = replyId;
        }

        public String getReplyId() {
            return replyId;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public void setFromUserName(String fromUserName) {
            this.fromUserName = fromUserName;
        }

        public String getFromUserName() {
            return fromUserName;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setToUserId(String toUserId) {
            this.toUserId = toUserId;
        }

        public String getToUserId() {
            return toUserId;
        }

        public void setToUserName(String toUserName) {
            this.toUserName = toUserName;
        }

        public String getToUserName() {
            return toUserName;
        }

        public void setToMsgId(String toMsgId) {
            this.toMsgId = toMsgId;
        }

        public String getToMsgId() {
            return toMsgId;
        }

        public final void setAttachments(ArrayList<AttachmentEntity> attachments) {
            this.attachments = attachments;
        }

        public final ArrayList<AttachmentEntity> getAttachments() {
            return attachments;
        }
    }

    /**
     * 消息点赞
     */
    public final static class Praise {

        /** 点赞人用户ID */
        private String personId;

        /** 点赞人员 */
        private String personName;

        public void setPersonId(String personId) {
            this.personId = personId;
        }

        public String getPersonId() {
            return personId;
        }

        public void setPersonName(String personName) {
            this.personName = personName;
        }

        public String getPersonName() {
            return personName;
        }
    }

    /**
     * 消息日志元素
     */
    public final static class LogEntry {

        /**
         * Each entry carries its own msgId, time and localStatus, separate from the enclosing
         * message's fields.
         */
        private String title;

        private String content;

        private String msgId;

        /**
         * Time is kept as text, unlike the message's long createTime, so no conversion happens
         * here.
         */
        private String time;

        private String type;

        private int localStatus;

        /**
         * Like the message's parsedContent, set by the caller and not derived from content.
         */
        private CharSequence parsedContent;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getTime() {
            return time;
        }

        public void setLocalStatus(int localStatus) {
            this.localStatus = localStatus;
        }

        public int getLocalStatus() {
            return localStatus;
        }

        public void setParsedContent(CharSequence parsedContent) {
            this.parsedContent = parsedContent;
        }

        public CharSequence getParsedContent() {
            return parsedContent;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * 定位地址信息
     */
    public final static class Position {

        /** 地址名称 */
        private String name;
        /** 经度 */
        private String longitude;
        /** 纬度 */
        private String latitude;

        /**
         * Longitude and latitude are stored as Strings; callers parse them before any numeric use.
         */
        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLatitude() {
            return latitude;
        }
    }

    /**
     * 地址时间信息
     */
    public final static class AddressDate {

        /** 地址 */
        String address;
        /** 开始时间 */
        String startTime;
        /** 结束时间 */
        String endTime;
        /** 同步标题 */
        String syncTitle;

        /** 消息ID */
        String msgId;

        /**
         * The fields have package access, so code in this package can read or write them without
         * these accessors; start and end times are plain strings with no ordering check.
         */
        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setSyncTitle(String syncTitle) {
            this.syncTitle = syncTitle;
        }

        public String getSyncTitle() {
            return syncTitle;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

    }

    /**
     * msgType and type are separate fields with their own setters; neither is derived from the
     * other.
     */
    public String getMsgType() {
        return msgType;
    }

    /**
     * Returns the stored JSON text as is; it is not parsed into the other fields here.
     */
    public String getMsgJson() {
        return msgJson;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getType() {
        return type;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    /**
     * fromClientId is stored beside fromUserId; the two are set independently.
     */
    public String getFromClientId() {
        return fromClientId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSynthetizedContent() {
        return synthetizedContent;
    }

    public ArrayList<AttachmentEntity> getAttachments() {
        return attachments;
    }

    public ArrayList<AttachmentEntity> getAudios() {
        return audios;
    }

    public ArrayList<Praise> getPraises() {
        return praises;
    }

    public CharSequence getParsedContent() {
        return parsedContent;
    }

    public ArrayList<Reply> getReplies() {
        return replies;
    }

    public String getExtensionType() {
        return extensionType;
    }

    /**
     * The Category object and the categoryId and categoryName strings are set separately and are
     * not kept in step here.
     */
    public Category getCategory() {
        return category;
    }

    public String getExtension() {
        return extension;
    }

    public Approval getApproval() {
        return approval;
    }

    public ArrayList<Reply> getSysReplys() {
        return sysReplys;
    }

    public ArrayList<AttachmentEntity> getImages() {
        return images;
    }

    /**
     * repliesFlag and readed are plain ints; this class enforces no allowed values.
     */
    public int getRepliesFlag() {
        return repliesFlag;
    }

    /**
     * Returns the stored converted name; nothing here derives it from businessName.
     */
    public String getConvertBusinessName() {
        return convertBusinessName;
    }

    public int getReaded() {
        return readed;
    }

    public int getReadCount() {
        return readCount;
    }

    /**
     * likeCount is stored apart from praises, so it need not equal that list's size.
     */
    public int getLikeCount() {
        return likeCount;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Boxes the int field, so the result is never null even though the setter takes an Integer.
     */
    public Integer getReviewCount() {
        return reviewCount;
    }

    public int getScore() {
        return score;
    }

    public String getBehavior() {
        return behavior;
    }

    public List<Behavior> getBehaviorList() {
        return behaviorList;
    }

    /**
     * Name of the source message's sender, kept apart from fromUserName of this message.
     */
    public String getSourceMsgFromUserName() {
        return sourceMsgFromUserName;
    }

    public Position getPosition() {
        return position;
    }

    public ArrayList<LogEntry> getLogs() {
        return logs;
    }

    public ArrayList<LogEntry> getSynthetizedLogs() {
        return synthetizedLogs;
    }

    public ArrayList<MsgTimeRecord> getTimes() {
        return times;
    }

    public ArrayList<AddressDate> getAddressDates() {
        return addressDates;
    }

    /**
     * Returns the raw string set by setIsComment, or null if never set.
     */
    public String getIsComment() {
        return isComment;
    }

    public ArrayList<AttachmentEntity> getShowingImages() {
        return showingImages;
    }

    // 本地状态为 -12、-13 或 -14
    public boolean isLocalStatusError() {
        // True for exactly these three values: -13 gives true, while the default 0 or -11 gives
        // false.
        return (localStatus == -13 || localStatus == -12 || localStatus == -14);
    }



    /**
     * Written by setTimes and read by getTimes; null until set.
     */
    private ArrayList<MsgTimeRecord> times;

    /**
     * Written by setLocalStatus and tested by isLocalStatusError; starts at 0.
     */
    private int localStatus;
}

/*
 * Attachment record exchanged with the server: ids, name, URI, type, size, duration, thumbnail and
 * status text, plus a local file path kept on the device. Boxed numeric fields stay null when
 * absent. Several setters use names that differ from their fields.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 消息的附件
 */
public class Attachment {

    private Long id;
    private Long msgId;
    private String name;
    private String uri;
    private String fileType;
    private Long size;
    private Long duration;
    private String thumbnail;
    private String remark;
    private String description;
    private String status;
    private String createTime;
    private String modifyTime;
    /** 本地文件，不发送 */
    private transient String localPath;

    public Long getId() {
        return id;
    }

    /**
     * Writes the id field, which getId returns.
     */
    public void setFileId(Long id) {
        this.id = id;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    /**
     * Writes the name field, which getName returns.
     */
    public void setFileName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Writes the uri field, which getUri returns.
     */
    public void setFileUrl(String uri) {
        this.uri = uri;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * This takes a primitive, so it cannot reset duration to null.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getRemark() {
        return remark;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * The field is transient, so Java serialization and Gson under default settings skip it; a
     * parsed attachment has it null until this is called.
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}

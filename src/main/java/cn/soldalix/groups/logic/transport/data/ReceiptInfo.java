/*
 * Describes one recipient of a message and how far they have read it; every field is write-only
 * through setters, with no getters.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 消息的接收人及其阅读状态
 */
public class ReceiptInfo {

    private Long userId;
    private String userName;
    private String avatarUrl;
    private String role;
    private String readStatus;
    private Long readTime;
    private String type;

    /**
     * Takes a primitive long and boxes it, so userId is null only until this setter runs, and once
     * set it can never go back to null.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public void setReadTime(Long readTime) {
        this.readTime = readTime;
    }
}

/*
 * Group member read from JSON, with its type inherited from BaseEntity; only the name can be
 * changed after parsing.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.annotations.SerializedName;

/**
 * 群组成员
 */
public class GroupMember extends BaseEntity {

    /**
     * Reads the id from either "userId" or "id", and always writes it as "userId".
     */
    @SerializedName(value = "userId", alternate = {"id"})
    private String userId;
    private String name;
    private String avatar;
    private String groupId;
    private String groupNumber;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getAvatar() {
        return avatar;
    }
}

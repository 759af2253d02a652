package cn.soldalix.groups.logic.transport.data;

import com.google.gson.annotations.SerializedName;

/**
 * 群组成员
 */
public class GroupMember {

    @SerializedName(value = "userId", alternate = {"id"})
    private String userId;
    private String name;
    private String avatar;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}

/*
 * Holds a selection of group members. It also carries a reply's code, groups and text parts, which
 * only a JSON parser can fill because none of them has a setter.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import cn.soldalix.groups.utils.JsonUtils;

/**
 * 选中的群组成员
 */
public class GroupSelection {

    private int code;
    private List<GroupMember> members;
    private List<GroupMember> groups;
    private List<TextPart> textParts;

    /** 选择结果（成员的 JSON 数组），无法解析时为 null */
    public static GroupSelection parse(String json) {
        // Only members is filled, leaving code at 0 and the other lists null. Malformed JSON gives
        // null, while input that parses to JSON null gives a selection with null members.
        try {
            GroupSelection selection = new GroupSelection();
            selection.members = JsonUtils.getGson().fromJson(json, new TypeToken<List<GroupMember>>() {
            }.getType());
            return selection;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public int getCode() {
        return code;
    }

    /** 找到或创建的群组 */
    public List<GroupMember> getGroups() {
        return groups;
    }

    /** 群组的公告 */
    public List<TextPart> getTextParts() {
        return textParts;
    }
}

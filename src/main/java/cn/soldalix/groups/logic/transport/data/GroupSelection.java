package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import cn.soldalix.groups.utils.JsonUtils;

/**
 * 选中的群组成员
 */
public class GroupSelection {

    private List<GroupMember> members;

    /** 选择结果（成员的 JSON 数组），无法解析时为 null */
    public static GroupSelection parse(String json) {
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
}

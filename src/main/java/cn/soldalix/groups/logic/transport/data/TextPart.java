/*
 * One selected entry, a member or a group, with id, name, type and avatar; the fields are
 * read-only, and toJson writes the whole object back to JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.JsonUtils;

/**
 * 选中的一项（成员或群组）：id、名字和类型
 */
public class TextPart {

    private String id;
    private String name;
    private String type;
    private String avatar;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getType() {
        return type;
    }

    public String toJson() {
        // Uses the shared Gson, so the JSON keys are the field names id, name, type and avatar.
        return JsonUtils.getGson().toJson(this);
    }
}

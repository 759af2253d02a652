/*
 * Wraps one saved name, read from the per-user settings under the key "unit_" followed by the
 * message type.
 */
package cn.soldalix.groups.logic.db.entity;

import android.content.Context;

import cn.soldalix.groups.logic.db.DbUtils;

/**
 * 用户为某类信息保存的课程单元
 */
public final class Query {

    private final String name;

    private Query(String name) {
        this.name = name;
    }

    /** 用户为 messageType 类信息保存的单元，没有时为 null */
    public static Query load(Context context, String userId, String messageType) {
        // For messageType "notice" the key is "unit_notice", and "" is passed as the default
        // value.
        String name = DbUtils.Settings.getValue(context, userId, "unit_" + messageType, userId, "");
        return name == null ? null : new Query(name);
    }

    public String getName() {
        return name;
    }
}

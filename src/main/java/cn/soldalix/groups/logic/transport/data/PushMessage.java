/*
 * Read-only model of a pushed system message: fromJson fills id, title, content and url from a
 * JSON object, and the getters only read them back.
 */
package cn.soldalix.groups.logic.transport.data;

import com.google.gson.JsonObject;

import cn.soldalix.groups.utils.JsonUtils;

/**
 * 推送的系统消息
 */
public class PushMessage {

    private Long id;
    private String title;
    private String content;
    private String url;

    /**
     * Gson matches field names to JSON keys, so a key missing from the object leaves that field
     * null.
     */
    public static PushMessage fromJson(JsonObject json) {
        return JsonUtils.getGson().fromJson(json, PushMessage.class);
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}

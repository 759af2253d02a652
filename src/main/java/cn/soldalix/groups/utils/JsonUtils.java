/*
 * One shared Gson instance for the app; Gson is thread-safe, so it can be reused across threads.
 */
package cn.soldalix.groups.utils;

import com.google.gson.Gson;

/**
 * JSON 工具
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }
}

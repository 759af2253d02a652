/*
 * Parses an attachment's media metadata JSON and keeps only the pixel size, width and height; a
 * parse failure yields null instead of an exception.
 */
package cn.soldalix.groups.logic.transport.data.message.media;

import com.google.gson.JsonParseException;

import cn.soldalix.groups.utils.JsonUtils;

/**
 * 附件的媒体信息：图片的像素大小
 */
public class MediaMetadata {

    /** 像素大小 */
    public static class MediaSize {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Null when the JSON has no size object, so callers must check before reading width or height.
     */
    private MediaSize size;

    /** 无法解析时为 null */
    public static MediaMetadata fromJson(String json) {
        try {
            // Gson's syntax errors subclass JsonParseException, so malformed text also ends up in
            // the catch.
            return JsonUtils.getGson().fromJson(json, MediaMetadata.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public MediaSize getSize() {
        return size;
    }
}

package cn.soldalix.groups.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 缓存：按群组和 key 以 JSON 文件保存在缓存目录
 */
public final class DraftStore {

    private DraftStore() {
    }

    /**
     * 保存 obj 到 缓存目录/gNo/key
     */
    public static void saveCache(Context context, String gNo, String key, Object obj) {
        File dir = new File(context.getCacheDir(), String.valueOf(gNo));
        dir.mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, key)), "UTF-8");
            try {
                JsonUtils.getGson().toJson(obj, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            AppLog.error("DraftStore", "saveCache error", e);
        }
    }
}

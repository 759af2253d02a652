package cn.soldalix.groups.utils;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Message2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * 缓存和草稿：缓存按群组和 key、草稿按消息 id 以 JSON 文件保存
 */
public final class DraftStore {

    private DraftStore() {
    }

    /**
     * 保存 obj 到 缓存目录/gNo/key
     */
    public static void saveCache(Context context, String gNo, String key, Object obj) {
        write(new File(context.getCacheDir(), String.valueOf(gNo)), key, obj);
    }

    /** 用户的缓存目录 */
    public static File getUserCacheDir(Context context, String userId) {
        return new File(context.getCacheDir(), "user_" + userId);
    }

    /** 大小的文字，例如 1536 为 "1.5KB" */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.US, "%.1f%s", value, units[unit]);
    }

    private static File getDraftFile(String msgId) {
        return new File(new File(MGApp.getInstance().getFilesDir(), "drafts"), msgId);
    }

    /** 消息 msgId 有草稿 */
    public static boolean hasDraft(String msgId) {
        return msgId != null && getDraftFile(msgId).exists();
    }

    /** 保存消息的草稿，没有 msgId 时先分配一个 */
    public static void saveDraft(Message2 message) {
        if (message.getMsgId() == null) {
            message.setMsgId(MessageManager.newUuid());
        }
        write(getDraftFile(message.getMsgId()).getParentFile(), message.getMsgId(), message);
    }

    /** 消息 msgId 的草稿，没有时为 null */
    public static Message2 getDraft(String msgId) {
        try {
            Reader reader = new InputStreamReader(new FileInputStream(getDraftFile(msgId)), "UTF-8");
            try {
                return JsonUtils.getGson().fromJson(reader, Message2.class);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** 删除消息的草稿 */
    public static void clearDraft(Message2 message) {
        if (message.getMsgId() != null) {
            getDraftFile(message.getMsgId()).delete();
        }
    }

    private static void write(File dir, String name, Object obj) {
        dir.mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
            try {
                JsonUtils.getGson().toJson(obj, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            AppLog.error("DraftStore", "write error", e);
        }
    }
}

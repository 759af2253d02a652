/*
 * Saves objects as UTF-8 JSON files through the shared Gson. Cache entries go under the app cache
 * directory in one folder per group number. Message drafts go under a drafts folder in the files
 * directory, one file per message id. read and write do the file work for both, turning a missing
 * or unreadable file into null and logging write failures. Text helpers sit alongside: size
 * formatting, face codes shown as images, topic highlighting and digits-only input.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.view.FaceResources;
import cn.soldalix.groups.ui.view.TopicHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 缓存和草稿：缓存按群组和 key、草稿按消息 id 以 JSON 文件保存
 */
public final class DraftStore {

    /**
     * Matches one bracketed run with no inner brackets, such as [smile] in "hi [smile]"; in [a[b]]
     * only [b] matches.
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    private DraftStore() {
    }

    /**
     * 保存 obj 到 缓存目录/gNo/key
     */
    public static void saveCache(Context context, String gNo, String key, Object obj) {
        // String.valueOf turns a null gNo into a folder named "null".
        write(new File(context.getCacheDir(), String.valueOf(gNo)), key, obj);
    }

    /** 缓存目录/gNo/key 中保存的对象，没有时为 null */
    public static <T> T readCache(Context context, String gNo, String key, Class<T> type) {
        return read(new File(new File(context.getCacheDir(), String.valueOf(gNo)), key), type);
    }

    /** 用户的缓存目录 */
    public static File getUserCacheDir(Context context, String userId) {
        return new File(context.getCacheDir(), "user_" + userId);
    }

    /** 大小的文字，例如 1536 为 "1.5KB" */
    public static String formatSize(long size) {
        // Below 1024 the size is shown in bytes, so 1023 gives "1023B".
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is GB. For example, 1048576
        // gives 1024.0 KB, then 1.0 MB. Sizes beyond 1024 GB stay in GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(java.util.Locale.US, "%.1f%s", value, units[unit]);
    }

    private static File getDraftFile(String msgId) {
        return new File(new File(MGApp.getInstance().getFilesDir(), "drafts"), msgId);
    }

    /** 消息 msgId 有草稿 */
    public static boolean hasDraft(String msgId) {
        // A null id returns false without touching the file system.
        return msgId != null && getDraftFile(msgId).exists();
    }

    /** 保存消息的草稿，没有 msgId 时先分配一个 */
    public static void saveDraft(Message message) {
        // The new id is written into the message itself, so later saves, hasDraft and clearDraft
        // use the same file.
        if (message.getMsgId() == null) {
            message.setMsgId(MessageManager.newUuid());
        }
        // The parent is the drafts folder and the file name is the id, matching getDraftFile.
        write(getDraftFile(message.getMsgId()).getParentFile(), message.getMsgId(), message);
    }

    /** 消息 msgId 的草稿，没有时为 null */
    public static Message getDraft(String msgId) {
        return read(getDraftFile(msgId), Message.class);
    }

    private static <T> T read(File file, Class<T> type) {
        try {
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                return JsonUtils.getGson().fromJson(reader, type);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** 删除消息的草稿 */
    public static void clearDraft(Message message) {
        if (message.getMsgId() != null) {
            getDraftFile(message.getMsgId()).delete();
        }
    }

    /** 文字中的表情文字显示为 size 大小的图片 */
    public static SpannableString buildFaceText(Context context, String text, FaceResources.Size size) {
        SpannableString result = new SpannableString(text);
        Matcher matcher = FACE_PATTERN.matcher(text);
        while (matcher.find()) {
            int drawableId = FaceResources.getDrawable(matcher.group());
            // Codes FaceResources does not know give 0 and stay as plain text.
            if (drawableId != 0) {
                Drawable drawable = context.getResources().getDrawable(drawableId);
                // The drawable gets square bounds of size's pixel count, which sets how large
                // ImageSpan draws it.
                drawable.setBounds(0, 0, size.getPixels(), size.getPixels());
                result.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /** 文字中的话题显示为可点的链接；点击由视图 tag 中的监听处理，helper 即该监听 */
    public static CharSequence formatContent(Context context, CharSequence text, TopicHelper.TopicSpan.OnTopicClickListener helper) {
        // Returns what TopicHelper.highlightTopics builds from the text.
        return TopicHelper.highlightTopics(context, text);
    }

    /** 金额输入框：只可输入整数 */
    public static void setupInput(EditText input) {
        // TYPE_CLASS_NUMBER without the decimal or signed flag allows digits only.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private static void write(File dir, String name, Object obj) {
        // The folder is created first; an existing file of that name is overwritten.
        dir.mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
            try {
                JsonUtils.getGson().toJson(obj, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Write failures are only logged; callers get no signal.
            AppLog.error("DraftStore", "write error", e);
        }
    }
}

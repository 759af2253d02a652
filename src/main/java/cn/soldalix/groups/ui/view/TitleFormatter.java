/*
 * Handles mentions in three stages. formatMention writes the encoded form. MentionTextWatcher
 * turns each encoded mention in an input into a coloured "@name" that carries its id in a
 * MentionSpan. decodeMentions reads those ids back from the spans when sending. format and
 * toDisplayText strip the encoding from stored text that has no spans.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jalrovo.gz.zdhp.R;

/**
 * "@成员"：编码为 "[@id:名字]"，输入框中显示为带颜色的 "@名字"，发送时取出成员 id
 */
public final class TitleFormatter {

    private static final Pattern MENTION_PATTERN = Pattern.compile("\\[@([^:\\]]+):([^\\]]+)\\]");

    private TitleFormatter() {
    }

    /** 一个 @成员 的编码，quote 时后接空格 */
    public static String formatMention(String name, String id, boolean quote) {
        // Example: name Ann, id 42 and quote true give "[@42:Ann] ".
        return "[@" + id + ":" + name + "]" + (quote ? " " : "");
    }

    /** 输入框中的文字（@成员 为 "@名字"），并把成员 id 放入 outIds；没有 @成员 时为 null */
    public static String decodeMentions(CharSequence text, ArrayList<String> outIds) {
        if (!(text instanceof Spanned)) {
            return null;
        }
        final Spanned spanned = (Spanned) text;
        MentionSpan[] spans = spanned.getSpans(0, spanned.length(), MentionSpan.class);
        if (spans.length == 0) {
            return null;
        }
        // Sorted by start so ids are added in the order the mentions appear; a repeated id is kept
        // only once.
        Arrays.sort(spans, new Comparator<MentionSpan>() {
            @Override
            public int compare(MentionSpan a, MentionSpan b) {
                return spanned.getSpanStart(a) - spanned.getSpanStart(b);
            }
        });
        if (outIds != null) {
            for (MentionSpan span : spans) {
                if (!outIds.contains(span.id)) {
                    outIds.add(span.id);
                }
            }
        }
        return text.toString();
    }

    /** 编码的文字显示出来的样子 */
    public static CharSequence toDisplayText(Context context, String text) {
        // The context is not used; the result is the plain string from format.
        return format(text);
    }

    /** 把编码的 @成员 换为 "@名字" */
    public static String format(String text) {
        // "hi [@42:Ann]" becomes "hi @Ann".
        return MENTION_PATTERN.matcher(text).replaceAll("@$2");
    }

    private static final class MentionSpan extends ForegroundColorSpan {

        private final String id;

        MentionSpan(int color, String id) {
            super(color);
            this.id = id;
        }
    }

    /** 把输入框中编码的 @成员 换为 "@名字" 并记下其 id */
    public static final class MentionTextWatcher implements TextWatcher {

        private final int color;

        public MentionTextWatcher(Context context) {
            color = context.getResources().getColor(R.color.link_text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Matcher matcher = MENTION_PATTERN.matcher(s);
            if (matcher.find()) {
                String display = "@" + matcher.group(2);
                MentionSpan span = new MentionSpan(color, matcher.group(1));
                int start = matcher.start();
                // Only the first match is handled here. replace notifies the watchers again, and
                // that nested call converts the next match, which lies after this one, so start is
                // still valid for setSpan below.
                s.replace(start, matcher.end(), display);
                s.setSpan(span, start, start + display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}

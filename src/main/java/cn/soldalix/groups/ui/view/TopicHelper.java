/*
 * Finds topics written as #text#, colors them with clickable spans, extracts their texts, and
 * formats a topic back into that form. TopicSpan passes clicks to a listener stored as a view tag.
 * TopicTextWatcher re-runs highlighting on every edit after removing the old spans, so the spans
 * follow the current text.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.ipipa.android.framework.util.StringUtils;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TopicHelper {

    /**
     * Matches a non-empty run without '#' between two '#'; matches never overlap, so "#a#b#"
     * yields only "#a#".
     */
    public static final Pattern TOPIC_PATTERN = Pattern.compile("(#[^#]+#)");

    /**
     * Adds spans in place and returns content itself when it is Spannable; otherwise it returns a
     * new SpannableStringBuilder; with no match it returns content unchanged.
     */
    public static CharSequence highlightTopics(Context context, CharSequence content) {
        final Matcher matcher = TOPIC_PATTERN.matcher(content);
        boolean find = matcher.find();
        if (find) {
            Spannable str;
            if (content instanceof Spannable) {
                str = (Spannable) content;
            } else {
                str = new SpannableStringBuilder(content);
                content = str;
            }

            int color = context.getResources().getColor(R.color.link_text);

            while (find) {
                String topic = matcher.group();
                String text = topic.substring(1, topic.length() - 1);
                // 跳过包含换行的话题
                int index = text.indexOf('\n');
                if (index >= 0) {
                    find = matcher.find();
                    continue;
                }
                if (!StringUtils.isEmpty(text)) {
                    int start = matcher.start();
                    // Equals the match end, since the span covers the topic including both '#'
                    // marks.
                    int end = start + topic.length();
                    TopicSpan span = new TopicSpan(text, color);
                    str.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                find = matcher.find();
            }
        }

        return content;
    }

    /**
     * E.g. formatTopic("math", true) gives "#math# " and formatTopic("math", false) gives
     * "#math#".
     */
    public static String formatTopic(String topic, boolean quote) {
        return String.format("#%1$s#%2$s", topic, quote ? " " : "");
    }

    /**
     * Returns null, not an empty list, when nothing matches; duplicates are kept in text order,
     * and unlike highlightTopics, topics containing newlines are included.
     */
    public static ArrayList<String> extractTopics(CharSequence content) {
        final Matcher matcher = TOPIC_PATTERN.matcher(content);
        boolean find = matcher.find();
        ArrayList<String> topics = null;
        if (find) {
            topics = new ArrayList<String>();

            while (find) {
                String topic = matcher.group();
                String text = topic.substring(1, topic.length() - 1);
                if (!StringUtils.isEmpty(text)) {
                    topics.add(text);
                }

                find = matcher.find();
            }
        }
        return topics;
    }

    public static class TopicSpan extends ClickableSpan {

        private String topic;
        private int color;

        public TopicSpan(String topic, int color) {
            this.topic = topic;
            this.color = color;
        }

        @Override
        public void onClick(View v) {
            // The listener is read from the clicked view's tag, so a click does nothing unless
            // that tag was set.
            final OnTopicClickListener listener = (OnTopicClickListener) v.getTag(R.id.tag_on_topic_click_listener);
            if (listener != null) {
                listener.onTopicClick(topic, v);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }

        public interface OnTopicClickListener {

            void onTopicClick(String topic, View view);
        }
    }

    public static final class TopicTextWatcher implements TextWatcher {

        private Context context;

        public TopicTextWatcher(Context context) {
            this.context = context;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Old spans are removed first so that repeated highlighting does not stack duplicates;
            // this applies only to SpannableStringBuilder text such as an EditText's content.
            if (s instanceof SpannableStringBuilder) {
                SpannableStringBuilder ssb = (SpannableStringBuilder) s;

                TopicSpan[] spans = ssb.getSpans(0, s.length(), TopicSpan.class);
                if (spans != null && spans.length > 0) {
                    for (TopicSpan span : spans) {
                        ssb.removeSpan(span);
                    }
                }
            }
            // Edits the text in place when it is Spannable; otherwise the returned copy is
            // discarded and nothing changes.
            TopicHelper.highlightTopics(context, s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}

/*
 * Runs after the TextView has laid out its text. It limits the text to three lines plus an
 * ellipsis, applies emoji and draft formatting with the TeacherDesignView's helper, bolds the
 * prefix, and hands the result to both the log entry and the view. getLayout is read whenever
 * there are four or more lines, so layout must already have happened.
 */
package cn.soldalix.groups.ui.view;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.ChatMessage;
import cn.soldalix.groups.utils.DraftStore;

final class TeacherDesignTextRunnable implements Runnable {

    final TextView textView;
    final String prefix;
    final ChatMessage.LogEntry callback;
    final TeacherDesignView teacherDesignView;

    TeacherDesignTextRunnable(TeacherDesignView teacherDesignView, TextView textView, String prefix, ChatMessage.LogEntry callback) {
        this.teacherDesignView = teacherDesignView;
        this.textView = textView;
        this.prefix = prefix;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CharSequence showContent = textView.getText();
        if (textView.getLineCount() >= 4) {
            // 超过三行时截断并追加省略号
            int indexOfLastChar = textView.getLayout().getLineStart(3);
            // The String produced here drops any spans of the cut text; the formatting below
            // rebuilds them.
            showContent = showContent.subSequence(0, indexOfLastChar - 1) + "...";
        }

        CharSequence ss = EmojiFormatter.format(teacherDesignView.getContext(), showContent);
        // Draft formatting runs on the emoji-formatted text, using the view's formatHelper.
        ss = DraftStore.formatContent(teacherDesignView.getContext(), ss, teacherDesignView.formatHelper);

        CharSequence result;
        if (!StringUtils.isEmpty(prefix)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(ss);
            // The bold covers the prefix plus one character ("Plan" bolds 5), and the text must be
            // that long or setSpan throws.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = builder;
        } else {
            result = ss;
        }
        // The log entry keeps the same formatted text that the view shows.
        callback.setParsedContent(result);
        textView.setText(result);
    }
}

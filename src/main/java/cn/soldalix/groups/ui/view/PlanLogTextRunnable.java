/*
 * Runs after the TextView has laid out its text. It cuts the text to three lines plus an ellipsis,
 * applies emoji and draft formatting with the PlanLogView's helper, bolds the prefix, then stores
 * the result on the log entry and displays it. getLayout is read whenever there are four or more
 * lines, so it must not run before layout.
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

final class PlanLogTextRunnable implements Runnable {

    final TextView textView;
    final String prefix;
    final ChatMessage.LogEntry callback;
    final PlanLogView planLogView;

    PlanLogTextRunnable(PlanLogView planLogView, TextView textView, String prefix, ChatMessage.LogEntry callback) {
        this.planLogView = planLogView;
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
            // Concatenating with "..." yields a plain String, so any spans on the truncated text
            // are lost before the formatting below re-adds them.
            showContent = showContent.subSequence(0, indexOfLastChar - 1) + "...";
        }

        // Emoji formatting runs first, and its result is passed into the draft formatting with the
        // view's formatHelper.
        CharSequence ss = EmojiFormatter.format(planLogView.getContext(), showContent);
        ss = DraftStore.formatContent(planLogView.getContext(), ss, planLogView.formatHelper);

        CharSequence result;
        if (!StringUtils.isEmpty(prefix)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(ss);
            // The bold covers the prefix plus one following character: prefix "Plan" bolds the
            // first 5 chars. The text must be at least that long, or setSpan throws.
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = builder;
        } else {
            result = ss;
        }
        // The log entry receives the same formatted text that is shown in the view.
        callback.setParsedContent(result);
        textView.setText(result);
    }
}

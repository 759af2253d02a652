/*
 * Vertical list with one TextView per log entry. addLog fills each view at once with the prefix
 * plus raw content, then posts a formatter runnable to it. Subclasses replace that runnable by
 * overriding createFormatter.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.logic.model.ChatMessage;

/**
 * 信息的记录（LogEntry）：每条一行，以粗体的前缀开头，最多三行，表情和话题已格式化
 */
public class TeacherDesignView extends LinearLayout {

    /** 格式化内容时交给 DraftStore.formatContent 的话题点击监听，没有时为 null */
    TopicHelper.TopicSpan.OnTopicClickListener formatHelper;

    public TeacherDesignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** 添加一条记录，布局之后再格式化 */
    public void addLog(String prefix, ChatMessage.LogEntry entry) {
        TextView textView = new TextView(getContext());
        textView.setText(prefix + entry.getContent());
        addView(textView);
        textView.post(createFormatter(textView, prefix, entry));
    }

    /**
     * Hook for subclasses; PlanLogView returns its own runnable built from the same arguments.
     */
    protected Runnable createFormatter(TextView textView, String prefix, ChatMessage.LogEntry entry) {
        return new TeacherDesignTextRunnable(this, textView, prefix, entry);
    }
}

package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.model.ChatMessage;

/**
 * 信息的记录（LogEntry）：每条一行，以粗体的前缀开头，最多三行，表情和话题已格式化
 */
public class TeacherDesignView extends LinearLayout {

    /** 话题的点击监听，格式化内容时交给 DraftStore.formatContent */
    TopicHelper.TopicSpan.OnTopicClickListener formatHelper;

    public TeacherDesignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnTopicClickListener(TopicHelper.TopicSpan.OnTopicClickListener listener) {
        this.formatHelper = listener;
    }

    /** 添加一条记录，布局之后再格式化 */
    public void addLog(String prefix, ChatMessage.LogEntry entry) {
        TextView textView = new TextView(getContext());
        textView.setText(prefix + entry.getContent());
        textView.setTag(R.id.tag_on_topic_click_listener, formatHelper);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(textView);
        textView.post(createFormatter(textView, prefix, entry));
    }

    protected Runnable createFormatter(TextView textView, String prefix, ChatMessage.LogEntry entry) {
        return new TeacherDesignTextRunnable(this, textView, prefix, entry);
    }
}

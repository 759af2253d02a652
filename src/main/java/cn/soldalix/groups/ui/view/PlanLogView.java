/*
 * Lays out log entries exactly as TeacherDesignView does; only the runnable that addLog posts for
 * each line differs, being a PlanLogTextRunnable given the same arguments.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.logic.model.ChatMessage;

/**
 * 计划日志的记录，同 TeacherDesignView
 */
public class PlanLogView extends TeacherDesignView {

    public PlanLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Runnable createFormatter(TextView textView, String prefix, ChatMessage.LogEntry entry) {
        return new PlanLogTextRunnable(this, textView, prefix, entry);
    }
}

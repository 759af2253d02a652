/*
 * Lists audio clips one row each. setAudios clears the view and builds a row per model showing its
 * duration from DurationProvider. When deletable, each row also gets a delete button that hands
 * that model to OnAudioDeleteListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import cn.jalrovo.gz.zdhp.R;

/**
 * 消息中的录音：每段一行，显示时长，可删除时带删除按钮
 */
public class MessageAudiosView extends LinearLayout {

    public interface DurationProvider {
        long getDuration(Object model);
    }

    public interface OnAudioDeleteListener {
        void onAudioDelete(Object model);
    }

    private DurationProvider durationProvider;
    private OnAudioDeleteListener deleteListener;

    public MessageAudiosView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDurationProvider(DurationProvider provider) {
        this.durationProvider = provider;
    }

    public void setOnAudioDeleteListener(OnAudioDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setAudios(List<?> audios, boolean deletable) {
        // Each call rebuilds every row, so repeated calls never stack rows.
        removeAllViews();
        for (final Object audio : audios) {
            LinearLayout row = new LinearLayout(getContext());
            TextView duration = new TextView(getContext());
            // Milliseconds are rounded to whole seconds and followed by a double quote: 1499 gives
            // 1999 / 1000 = 1, and 1500 gives 2000 / 1000 = 2.
            duration.setText((durationProvider.getDuration(audio) + 500) / 1000 + "\"");
            row.addView(duration);
            if (deletable) {
                Button delete = new Button(getContext());
                delete.setText(R.string.delete);
                delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so one set after setAudios still
                        // receives the clicks.
                        if (deleteListener != null) {
                            deleteListener.onAudioDelete(audio);
                        }
                    }
                });
                row.addView(delete);
            }
            addView(row);
        }
    }
}

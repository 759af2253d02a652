/*
 * Records audio while pressed. ACTION_DOWN starts the AudioRecorder into MGApp's audio directory
 * and shows the volume view, and moves above the button's top edge switch the window between its
 * cancel prompts. ACTION_UP or ACTION_CANCEL stops recording, cancelling it when the finger was
 * outside. The button is handed to the recorder and relays onRecordFinished to the listener set by
 * setOnRecordListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.AudioRecorder;

/**
 * 按住录音、松开结束的按钮；上滑到按钮以外松开则取消。录音时 VolumeWindow 显示音量
 */
public class LongPressRecordImageButton extends Button implements AudioRecorder.OnRecordListener {

    private AudioRecorder recorder;
    private AudioRecorder.OnRecordListener listener;
    private VolumeWindow volumeWindow;
    private View volumeView;
    private boolean outside;

    public LongPressRecordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 找到同一面板中的音量窗口 */
    public void prepare() {
        // Needs a parent holding R.id.volume_window; onTouchEvent uses all three fields set here,
        // so this must run before any touch.
        View root = (View) getParent();
        volumeView = root.findViewById(R.id.volume_window);
        volumeWindow = VolumeWindow.create(volumeView);
        recorder = new AudioRecorder(this, volumeWindow);
    }

    public void setOnRecordListener(AudioRecorder.OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (recorder.start(MGApp.getAudioDir())) {
                    outside = false;
                    volumeView.setVisibility(VISIBLE);
                    volumeWindow.showRecording();
                    setPressed(true);
                }
                // Returned even when start fails, so the view still receives the rest of the
                // gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A negative y means the finger is above the button's top, and the window only
                // changes when the finger crosses that edge.
                boolean out = event.getY() < 0;
                if (recorder.isRecording() && out != outside) {
                    outside = out;
                    if (out) {
                        volumeWindow.showReleaseToCancel();
                    } else {
                        volumeWindow.showMoveUpToCancel();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                volumeView.setVisibility(INVISIBLE);
                // A system cancel discards the recording just as releasing outside does.
                recorder.stop(outside || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onRecordFinished(AudioRecorder r, String filePath, long duration, boolean cancel) {
        if (listener != null) {
            listener.onRecordFinished(r, filePath, duration, cancel);
        }
    }
}

/*
 * Drives a voice-recording overlay: either an alert view with tip text, or a recording view with
 * an eight-step volume bar whose tip toggles between move-up-to-cancel and release-to-cancel. As
 * an AudioRecorder.VolumeListener it receives volume levels and clamps them to 1 to 8. Instances
 * come only from create, and the root must contain the recording, alert, volume and tip views.
 */
package cn.soldalix.groups.ui.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.utils.AudioRecorder;
import cn.jalrovo.gz.zdhp.R;

public final class VolumeWindow implements AudioRecorder.VolumeListener {

    private View root;
    private View recordingView;
    private View alertView;
    private ProgressBar volumeBar;
    private TextView tipView;

    private VolumeWindow(View root) {
        this.root = root;
        this.recordingView = root.findViewById(R.id.recording);
        this.alertView = root.findViewById(R.id.alert);
        this.volumeBar = (ProgressBar) root.findViewById(R.id.volume);
        // The 0 to 8 scale matches the clamping in onVolumeChanged.
        this.volumeBar.setMax(8);
        this.tipView = (TextView) root.findViewById(R.id.tip);
    }

    public static VolumeWindow create(View root) {
        return new VolumeWindow(root);
    }

    public final void showTip(String tip) {
        this.alertView.setVisibility(View.VISIBLE);
        this.recordingView.setVisibility(View.GONE);
        this.tipView.setText(tip);
        // Clears the cancel-state background that showReleaseToCancel may have set.
        this.tipView.setBackgroundDrawable(null);
    }

    public final void showRecording() {
        this.alertView.setVisibility(View.GONE);
        this.recordingView.setVisibility(View.VISIBLE);
        // Starts at 1, the lowest level onVolumeChanged shows, so the bar is never empty while
        // recording.
        this.volumeBar.setProgress(1);
        this.showMoveUpToCancel();
    }

    public final void showMoveUpToCancel() {
        this.tipView.setText(R.string.volumn_win_move_up_to_cancel);
        this.tipView.setBackgroundDrawable(null);
    }

    public final void showReleaseToCancel() {
        this.tipView.setText(R.string.volumn_win_release_to_cancel);
        this.tipView.setBackgroundResource(R.drawable.bg_volume_win_cancel);
    }

    @Override
    public final void onVolumeChanged(int mVolume) {
        // E.g. 12 shows as 8, 0 or -3 as 1, and 5 stays 5.
        if (mVolume > 8) {
            mVolume = 8;
        } else if (mVolume <= 0) {
            mVolume = 1;
        }

        this.volumeBar.setProgress(mVolume);
    }
}

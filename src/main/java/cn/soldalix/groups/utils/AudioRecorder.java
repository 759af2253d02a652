/*
 * Records microphone audio to a new AMR-NB file and polls the sound level while recording. start
 * creates the file and the MediaRecorder and schedules run every 100 ms. run reports a volume
 * level and reschedules itself as long as the recorder field is non-null. stop halts polling,
 * releases the recorder, deletes the file on cancel and reports path and duration. The recorder
 * field doubles as the recording flag, so stop with nothing recording does nothing.
 */
package cn.soldalix.groups.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * 录音：录到 AMR 文件，录音中按音量通知 VolumeListener，结束时通知 OnRecordListener
 */
public final class AudioRecorder implements Runnable {

    public interface OnRecordListener {
        void onRecordFinished(AudioRecorder recorder, String filePath, long duration, boolean cancel);
    }

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }

    /**
     * Bound to the main looper, so volume callbacks from run arrive on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnRecordListener recordListener;
    private final VolumeListener volumeListener;
    private MediaRecorder recorder;
    private String filePath;
    private long startTime;

    public AudioRecorder(OnRecordListener recordListener, VolumeListener volumeListener) {
        this.recordListener = recordListener;
        this.volumeListener = volumeListener;
    }

    /** 在 dir 下开始录音 */
    public boolean start(File dir) {
        dir.mkdirs();
        // Named by the current time in milliseconds, so each start gets its own file.
        File file = new File(dir, System.currentTimeMillis() + ".amr");
        filePath = file.getPath();
        recorder = new MediaRecorder();
        try {
            file.createNewFile();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            AppLog.error("AudioRecorder", "start error", e);
            recorder.release();
            recorder = null;
            return false;
        }
        // Taken after recorder.start, so the reported duration counts from when recording really
        // began.
        startTime = System.currentTimeMillis();
        handler.postDelayed(this, 100);
        return true;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** 结束录音；取消时删除文件 */
    public void stop(boolean cancel) {
        if (recorder == null) {
            return;
        }
        // Removes the pending poll before the recorder is released.
        handler.removeCallbacks(this);
        try {
            // stop can throw a RuntimeException; it is logged, and release and the finish callback
            // still run.
            recorder.stop();
        } catch (RuntimeException e) {
            AppLog.error("AudioRecorder", "stop error", e);
        }
        recorder.release();
        recorder = null;
        if (cancel) {
            new File(filePath).delete();
        }
        recordListener.onRecordFinished(this, filePath, System.currentTimeMillis() - startTime, cancel);
    }

    /** 每 100 毫秒按最大振幅通知音量，1 到 8 级 */
    @Override
    public void run() {
        if (recorder != null) {
            // getMaxAmplitude is at most 32767, so dividing by 4096 and adding 1 gives 1 to 8; for
            // example, 10000 gives 2 + 1 = 3.
            volumeListener.onVolumeChanged(recorder.getMaxAmplitude() / 4096 + 1);
            handler.postDelayed(this, 100);
        }
    }
}

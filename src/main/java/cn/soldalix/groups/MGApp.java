package cn.soldalix.groups;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * 应用：共用的请求队列和数据目录
 */
public class MGApp extends Application {

    private static MGApp sInstance;
    private static RequestQueue sRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static MGApp getInstance() {
        return sInstance;
    }

    public static synchronized RequestQueue getRequestQueue() {
        if (sRequestQueue == null) {
            sRequestQueue = new RequestQueue(new DiskBasedCache(new File(sInstance.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            sRequestQueue.start();
        }
        return sRequestQueue;
    }

    private static File getDir(String name) {
        File dir = new File(sInstance.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    public static File getImageDir() {
        return getDir("image");
    }

    public static File getAudioDir() {
        return getDir("audio");
    }

    public static File getFileDir() {
        return getDir("file");
    }

    public static File getVideoDir() {
        return getDir("video");
    }

    public static File getTempDir() {
        return getDir("temp");
    }
}

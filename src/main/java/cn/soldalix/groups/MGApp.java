/*
 * Application object that stores itself in a static field when created, then starts the background
 * service if a user id is already stored. Its static helpers depend on that instance. They provide
 * one lazily built Volley queue for the whole process and one folder per file kind under the app's
 * external files directory. Every static method here therefore relies on onCreate having run
 * first.
 */
package cn.soldalix.groups;

import android.app.Application;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.services.CoreService;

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
        startCoreService();
    }

    /** 已登录时启动后台服务 */
    public void startCoreService() {
        if (UserInfo.getInstance().getUserId() != null) {
            startService(new Intent(this, CoreService.class));
        }
    }

    public static MGApp getInstance() {
        return sInstance;
    }

    public static synchronized RequestQueue getRequestQueue() {
        // Synchronized and built once, so later calls reuse the same started queue. Its disk cache
        // lives in a volley folder under the app cache dir.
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

/*
 * Wraps a Baidu LocationClient so that one location fix reaches a LocationCallback. configure()
 * registers this object as listener and sets the options, and start() launches the client plus a
 * 30-second timer. The first GPS or network result fills a shared LocationData, reports it and
 * calls stop(), which also cancels the timer. Otherwise the timer task posts message 0 to the
 * LocationHandler. release() stops everything and drops the callback, listener and cached data.
 */
package cn.soldalix.groups.logic.location;

import android.content.Context;
import android.os.Handler;

import cn.soldalix.groups.utils.AppLog;
import cn.soldalix.groups.logic.location.common.AddressRecorder;
import cn.soldalix.groups.logic.location.common.LocationCallback;
import cn.soldalix.groups.logic.location.common.LocationData;
import cn.soldalix.groups.logic.location.common.LocationListener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 客户端定位管理类
 */
public final class LocationHelper implements BDLocationListener {

	private Handler handler;

    /**
     * timer and timeoutTask are created together by startTimeout and cleared together by
     * cancelTimeout, both under this object's lock.
     */
    private Timer timer;

    private TimeoutTask timeoutTask;

    private Context context;

    LocationCallback callback;

    LocationListener addressListener;

    private LocationClient locationClient;

    private LocationClientOption locationOption;

    /**
     * Created on the first accepted fix and reused after that, so the callback gets the same
     * instance each time and later fixes overwrite it.
     */
    private LocationData locationData;

    public LocationHelper(Context context, LocationCallback callback) {

        handler = new LocationHandler(this);

        this.context = context;
        this.callback = callback;
        locationClient = new LocationClient(context.getApplicationContext());
        locationOption = new LocationClientOption();
    }

    /**
     * Cancels any pending timer first, so at most one timeout is scheduled; calling start twice
     * restarts the 30 s countdown.
     */
    private synchronized void startTimeout() {
        cancelTimeout();
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 30 * 1000);
    }

    private synchronized void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * 配置客户端选项
     */
    public void configure() {
        // Call before start() so this object is registered as listener and the options apply.
        locationClient.registerLocationListener(this);
        locationOption.setOpenGps(true);
        locationOption.setAddrType("all");
        locationOption.setCoorType("bd09ll");// 设置返回值的坐标类型。
        // With a 2000 ms scan span the client keeps reporting until stop(), which
        // onReceiveLocation calls after the first accepted fix.
        locationOption.setScanSpan(2 * 1000);// 设置发起定位请求的间隔时间为2000ms
        locationClient.setLocOption(locationOption);
    }

    /**
     * 启动客户端
     */
    public synchronized void start() {
        if (locationClient != null) {
            locationClient.start();
            locationClient.requestLocation();
        }
        startTimeout();
    }

    /**
     * 停止客户端
     */
    public synchronized void stop() {
        if (locationClient != null) {
            locationClient.stop();
        }
        cancelTimeout();
    }

    /**
     * 释放资源
     */
    public void release() {

        // stop() runs first so no timeout fires after the callback is cleared.
        stop();

        callback = null;
        addressListener = null;

        this.locationData = null;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location !=null){
            int locType = location.getLocType();
            AppLog.debug("MyLocationClient",String.format("onReceiveLocation locType: %d, latitude: %f, longitude: %f",
                    locType, location.getLatitude(), location.getLongitude()));
            if (locType == 61 || locType == 161) {
                // GPS定位结果 或者 网络定位结果
                double  latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // Read into a local so the null check and the call use the same reference even if
                // release() clears the field in between.
                LocationCallback locationCallback = callback;
                if (locationCallback != null) {
                    if (locationData == null) {
                        locationData = new LocationData();
                    }
                    locationData.setLongitude(longitude);
                    locationData.setLatitude(latitude);
                    locationData.setAddress(location.getAddrStr());
                    locationData.setGpsFlag(locType == 61 ? 1 : 0);
                    locationCallback.onLocationResult(1, locationData);
                }

                if (addressListener != null) {
                    new AddressRecorder().record(location.getAddrStr());
                }

                // A null location or any other locType leaves the client running and the timeout
                // pending.
                stop();
            }
        }
    }

    private final class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }
}

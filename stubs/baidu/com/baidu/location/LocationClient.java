/*
 * Stand-in for the Baidu location SDK, which can't be had (a device's positioning). The fix comes
 * from the system properties baidu.latitude, baidu.longitude and baidu.address; with none set there
 * is no fix, and the caller's timeout runs.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

    private BDLocationListener listener;
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Delivers the fix, if one is set, on the main thread. */
    public void requestLocation() {
        final String latitude = System.getProperty("baidu.latitude");
        final String longitude = System.getProperty("baidu.longitude");
        if (!started || listener == null || latitude == null || longitude == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    listener.onReceiveLocation(new BDLocation(161, Double.parseDouble(latitude),
                            Double.parseDouble(longitude), System.getProperty("baidu.address")));
                }
            }
        });
    }
}

/*
 * Runs on the main thread and treats any message it receives as a location timeout: it stops the
 * helper, then reports result code 0 with a null location to the helper's callback, if one is set.
 */
package cn.soldalix.groups.logic.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.soldalix.groups.logic.location.common.LocationCallback;

/**
 * 定位超时：停止定位，并告诉调用者没有结果
 */
final class LocationHandler extends Handler {

    private final LocationHelper helper;

    LocationHandler(LocationHelper helper) {
        super(Looper.getMainLooper());
        this.helper = helper;
    }

    @Override
    public void handleMessage(Message msg) {
        helper.stop();
        LocationCallback callback = helper.callback;
        if (callback != null) {
            callback.onLocationResult(0, null);
        }
    }
}

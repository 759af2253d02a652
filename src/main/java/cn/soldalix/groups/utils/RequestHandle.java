/*
 * Wraps a Volley request so callers can cancel it through this handle alone.
 */
package cn.soldalix.groups.utils;

import com.android.volley.Request;

/**
 * 请求句柄，可取消请求
 */
public final class RequestHandle {

    private final Request<?> request;

    public RequestHandle(Request<?> request) {
        this.request = request;
    }

    public void cancel() {
        request.cancel();
    }
}

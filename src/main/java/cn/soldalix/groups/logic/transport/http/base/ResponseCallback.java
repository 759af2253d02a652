/*
 * Adapts a BaseFragment to the ResponseListener interface so that request results reach that
 * fragment.
 */
package cn.soldalix.groups.logic.transport.http.base;

import cn.soldalix.groups.ui.base.BaseFragment;

/**
 * 把请求的应答交给发出请求的界面；界面已关闭时丢弃
 */
public class ResponseCallback implements NetEvent.ResponseListener {

    private final BaseFragment fragment;

    public ResponseCallback(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(NetEvent event) {
        // Forwards every event as it is; any filtering is left to the fragment's onResponse.
        fragment.onResponse(event);
    }
}

/*
 * Base for the app's fragments. Subclasses supply their view through createView and receive
 * network replies through handleResponse, which onResponse forwards only while the fragment is
 * attached. It owns at most one progress dialog at a time: showProgress replaces it, and
 * hideProgress and onDestroyView dismiss it. The finish helpers null-check the host activity, and
 * finishWithResult also sets RESULT_OK. Several hooks return fixed defaults for subclasses to
 * override.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.ipipa.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;

/**
 * 界面的基类：视图由 createView 创建，请求的应答经 ResponseCallback 交给 handleResponse
 */
public abstract class BaseFragment extends Fragment implements NetEvent.ResponseListener {

    /**
     * Holds the one open dialog, or null; hideProgress resets it to null.
     */
    private ProgressDialog progressDialog;

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    /** 请求的应答，子类处理；界面已关闭时不会调用 */
    protected void handleResponse(NetEvent event) {
    }

    @Override
    public void onResponse(NetEvent event) {
        // Replies that arrive after the fragment is detached are dropped, so subclasses never
        // touch a missing activity or view.
        if (isAdded()) {
            handleResponse(event);
        }
    }

    /** 发出请求之前：收起键盘 */
    public void prepareRequest() {
        KeyboardUtils.hideSoftInput(getActivity(), getView());
    }

    /** 有打开的面板 */
    public boolean isPanelShown() {
        return false;
    }

    /** 由宿主的分页切换到本页时调用 */
    public void onPageSelected(int position) {
    }

    public void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /** 界面还在时显示提示，否则什么也不做 */
    public void showToastOrNothing(int resId) {
        if (isAdded()) {
            showToast(resId);
        }
    }

    public void showProgress(String message, boolean cancelable) {
        // Dismisses any earlier dialog first, so two never stack.
        hideProgress();
        progressDialog = ProgressDialog.show(getActivity(), null, message, true, cancelable);
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even if the dialog was already dismissed, so a repeated call does nothing.
        progressDialog = null;
    }

    public void finish() {
        Activity activity = getActivity();
        // Does nothing when the fragment is detached and getActivity is null.
        if (activity != null) {
            activity.finish();
        }
    }

    /** 设置结果 RESULT_OK 和数据（可为 null）后关闭 */
    public void finishWithResult(Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /** 打开另一界面并关闭本界面，先后由 shouldFinishBeforeStart 决定 */
    public void startAndFinish(Intent intent) {
        // The default, false, starts the new screen before finishing this one; overriding it to
        // return true reverses the order.
        if (shouldFinishBeforeStart()) {
            finish();
            startActivity(intent);
        } else {
            startActivity(intent);
            finish();
        }
    }

    protected boolean shouldFinishBeforeStart() {
        return false;
    }

    protected boolean isTranslucentStatusBar() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the dialog together with the view, so it does not outlive the fragment's
        // window.
        hideProgress();
    }
}

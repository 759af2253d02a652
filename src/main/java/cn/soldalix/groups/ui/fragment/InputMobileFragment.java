/*
 * Registers a new account from a mobile number typed on this screen. newInstance puts the title in
 * the arguments, and onViewCreated shows it with back and OK buttons. OK checks the number and
 * sends register with this fragment as the callback. handleResponse then either logs in, starts
 * the core service and closes with a null result, or shows an error and stays open.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.LoginResult;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 注册：输入手机号，注册后即登录并关闭
 */
public final class InputMobileFragment extends BaseFragment implements View.OnClickListener {

    private EditText mobileInput;

    public static InputMobileFragment newInstance(String title) {
        InputMobileFragment f = new InputMobileFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.input_mobile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getArguments().getString("title"));
        DialogUtils.setupBackButton(view, this);
        DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        mobileInput = (EditText) view.findViewById(R.id.text);
    }

    @Override
    public void onClick(View v) {
        // Every click except the OK image button, in practice the back button, closes the screen
        // without registering.
        if (v.getId() != R.id.title_right_img_btn) {
            finish();
            return;
        }
        String mobile = mobileInput.getText().toString().trim();
        // matches needs the whole trimmed text to be 1 followed by ten digits, eleven in all; text
        // such as 12345, or a twelve-digit number, is rejected before any request.
        if (!mobile.matches("1\\d{10}")) {
            showToast(R.string.register_mobile_invalid);
            return;
        }
        prepareRequest();
        showProgress(getString(R.string.submitting_data), false);
        UserInfo.getInstance().register(mobile, new ResponseCallback(this));
    }

    @Override
    protected void handleResponse(NetEvent event) {
        hideProgress();
        LoginResult result = (LoginResult) event.getData();
        // Success needs a result with code 1; a missing result falls through to the generic
        // response error.
        if (result == null || result.getCode() != 1) {
            if (result != null && result.getMsg() != null) {
                Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
            } else {
                DialogUtils.showResponseError(this, getActivity(), event, 0);
            }
            return;
        }
        // The response's own data is cast to String and passed with the user id to login.
        UserInfo.getInstance().login(result.getUserId(), (String) event.getResponse().getData());
        MGApp.getInstance().startCoreService();
        finishWithResult(null);
    }
}

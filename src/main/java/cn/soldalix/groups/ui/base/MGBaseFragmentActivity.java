/*
 * Base activity that, on create, opens registration for a user with no user id unless a subclass
 * allows that case. It does not finish itself, so it stays beneath the registration screen and is
 * shown again afterwards. It also provides a short toast helper.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.Register;

/**
 * 界面的基类
 */
public class MGBaseFragmentActivity extends FragmentActivity {

    /** 未登录时先注册，注册后回到本界面 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!allowWithoutLogin() && UserInfo.getInstance().getUserId() == null) {
            startActivity(Register.newIntent(this));
        }
    }

    /** 未登录时也可打开 */
    protected boolean allowWithoutLogin() {
        return false;
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}

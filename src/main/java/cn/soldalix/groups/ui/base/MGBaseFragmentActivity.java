package cn.soldalix.groups.ui.base;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 界面的基类
 */
public class MGBaseFragmentActivity extends FragmentActivity {

    /** 未登录时也可打开 */
    protected boolean allowWithoutLogin() {
        return false;
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Hosts the first registration step in an InputMobileFragment whose title comes from a string
 * resource. It overrides allowWithoutLogin so this screen opens without a login.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.InputMobileFragment;
import cn.jalrovo.gz.zdhp.R;

/**
 * 注册界面
 */
public class Register extends MGBaseFragmentActivity {


    public static Intent newIntent(Context context) {
        return new Intent(context, Register.class);
    }

    /**
     * Returns true to the base activity's hook, and final stops any subclass from changing that
     * answer.
     */
    @Override
    protected final boolean allowWithoutLogin() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        getIntent();
        // Unlike the other hosts, the fragment gets only a title string, not the intent's extras.
        // It is added only when there is no saved state.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, InputMobileFragment.newInstance(getString(R.string.register_input_mobile_title))).commit();
        }
    }
}

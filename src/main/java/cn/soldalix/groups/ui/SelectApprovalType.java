/*
 * Hosts a SelectApprovalTypeFragment with the extras the caller supplied. There is no newIntent
 * helper.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectApprovalTypeFragment;
import cn.jalrovo.gz.zdhp.R;

/** 发送审批的类型 */
public class SelectApprovalType extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only when savedInstanceState is null.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SelectApprovalTypeFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * First screen, which only hosts GroupEntryFragment in the content frame.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupEntryFragment;

/** 创建或加入群组：应用的第一个界面 */
public class GroupEntry extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // After recreation the fragment manager restores the fragment itself, so adding it only on
        // a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, GroupEntryFragment.create()).commit();
        }
    }
}

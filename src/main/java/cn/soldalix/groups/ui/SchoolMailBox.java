/*
 * Hosts a SchoolMailBoxFragment and passes along whatever extras the caller put on the intent.
 * There is no newIntent helper.
 */
package cn.soldalix.groups.ui;

import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SchoolMailBoxFragment;
import cn.jalrovo.gz.zdhp.R;

public class SchoolMailBox extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SchoolMailBoxFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

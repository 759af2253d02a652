/*
 * Hosts a SchoolInfoFragment. newIntent stores a school's id and name, and onCreate forwards them.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SchoolInfoFragment;
import cn.jalrovo.gz.zdhp.R;

public class SchoolInfo extends MGBaseFragmentActivity {
    /**
     * schoolId goes under group_id and name under group_name, so the fragment reads them as group
     * fields.
     */
    public static Intent newIntent(Context context, String schoolId, String name) {
        Intent intent = new Intent(context, SchoolInfo.class);
        intent.putExtra("group_id", schoolId);
        intent.putExtra("group_name", name);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // This is skipped after recreation because the framework restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SchoolInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * Hosts CategoryFragment for picking a course unit, handing it the group id, number and name from
 * the intent as its arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CategoryFragment;

/** 选择课程单元，返回 category_id 和 category_name */
public class SelectCourseUnit extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = new Intent(context, SelectCourseUnit.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("bind_type", groupNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            // All intent extras become the fragment's arguments, so the fragment reads the keys
            // set in newIntent; adding only on a fresh start avoids a duplicate after recreation.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, CategoryFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

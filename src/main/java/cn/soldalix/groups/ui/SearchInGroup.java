/*
 * Hosts an in-group search screen. newIntent packs the group's id, number, name and type, and
 * onCreate hands them to a SearchInGroupFragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchInGroupFragment;
import cn.jalrovo.gz.zdhp.R;

/** 群内搜索 */
public class SearchInGroup extends MGBaseFragmentActivity {


    /**
     * Each putExtra returns the same intent, which lets all four extras be chained in one
     * expression.
     */
    public static Intent newIntent(Context context, String groupId,
                                   String groupNumber, String groupName, String groupType) {
        return new Intent(context, SearchInGroup.class).
                putExtra("group_id", groupId).
                putExtra("group_number", groupNumber).
                putExtra("group_name", groupName).
                putExtra("group_type", groupType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only without saved state, which avoids a duplicate after
        // recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SearchInGroupFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

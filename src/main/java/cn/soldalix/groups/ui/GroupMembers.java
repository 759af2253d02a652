/*
 * Hosts either a member picker or a plain member list, chosen by the select_mode extra, and passes
 * all of its extras to that fragment as arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.ui.fragment.MemberSelectFragment;

/** 群组成员；选择模式下返回选中的成员 */
public class GroupMembers extends MGBaseFragmentActivity {

    /**
     * multiSelect, selectedIds and filterIds are stored as given, null lists included, for the
     * fragment to read.
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName,
                                      boolean multiSelect, ArrayList<String> selectedIds, ArrayList<String> filterIds) {
        Intent intent = new Intent(context, GroupMembers.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("selected_ids_in", selectedIds);
        intent.putExtra("filter_ids", filterIds);
        return intent;
    }

    /**
     * Must be applied to the intent before it is started; without it onCreate shows
     * GroupMembersFragment.
     */
    public static void setSelectMode(Intent intent) {
        intent.putExtra("select_mode", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        Bundle args = getIntent().getExtras();
        // Skipped after recreation, when the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            // getBoolean returns false when select_mode is absent.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, args.getBoolean("select_mode")
                    ? MemberSelectFragment.newInstance(args) : GroupMembersFragment.newInstance(args)).commit();
        }
    }
}

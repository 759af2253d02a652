/*
 * Hosts MemberSelectFragment to pick the recipients of a notice, passing the group, the ids
 * already selected and whether the whole group is selected.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.MemberSelectFragment;

/** 选择通知的接收人：全群或部分成员 */
public class SelectNoticeGroup extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupId, String groupNumber,
                                   ArrayList<String> selectedIds, boolean selectAll) {
        Intent intent = new Intent(context, SelectNoticeGroup.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("selected_ids_in", selectedIds);
        intent.putExtra("select_all", selectAll);
        // Multi-select is always on here, unlike GroupMembers, where the caller chooses.
        intent.putExtra("multi_select", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            // The extras become the fragment's arguments, and the fragment is added only on a
            // fresh start so that recreation does not stack a second one.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, MemberSelectFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * Hosts a notification list screen. newIntent packs a group's id, number, name and type as extras,
 * and putShowOnlyNew can add a flag to that intent. onCreate then hands every extra to a
 * NotifyListFragment placed in the content frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.NotifyListFragment;
import cn.jalrovo.gz.zdhp.R;

/**
 * 收到的通知列表
 */
public class NotifyList extends MGBaseFragmentActivity {
    public static Intent newIntent(Context context, String groupId,
                                   String groupNumber, String groupName, String groupType) {
        return new Intent(context, NotifyList.class).
                putExtra("group_id", groupId).
                putExtra("group_number", groupNumber).
                putExtra("group_name", groupName).
                putExtra("group_type", groupType);
    }

    /**
     * Sets show_only_new to true on the given intent and returns that same Intent object, so the
     * call can be chained after newIntent.
     */
    public static Intent putShowOnlyNew(Intent intent) {
        return intent.putExtra("show_only_new", true);
    }

    @Override
    public void onBackPressed() {
        // When DialogUtils.handleBackPressed returns true, the back press counts as consumed and
        // the activity stays. Otherwise the inherited back handling runs.
        if (DialogUtils.handleBackPressed(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // On recreation the FragmentManager restores the earlier fragment itself, so adding here
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    NotifyListFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

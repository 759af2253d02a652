/*
 * Hosts a SelectColumnFragment. Two builders fill the extras differently, and onCreate forwards
 * whichever set was chosen.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectColumnFragment;
import cn.jalrovo.gz.zdhp.R;

public class SelectColumn extends MGBaseFragmentActivity {

    /**
     * Sets only group_number and a select flag of true.
     */
    public static Intent newIntent(Context context, String groupNumber) {
        Intent intent = new Intent(context, SelectColumn.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select", true);
        return intent;
    }

    /**
     * Sets no select flag. schoolId goes under group_id, groupId under group_number and schoolName
     * under group_name, so a fragment reading group_number receives groupId.
     */
    public static Intent newIntentWithType(Context context, String schoolId, String groupId, String groupType, String schoolName) {
        Intent intent = new Intent(context, SelectColumn.class);
        intent.putExtra("group_id", schoolId);
        intent.putExtra("group_number", groupId);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", schoolName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only without saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SelectColumnFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

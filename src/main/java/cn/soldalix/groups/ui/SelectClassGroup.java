/*
 * Hosts a SelectClassGroupFragment. newIntent packs sponsor and group details plus a message type,
 * and onCreate passes them on.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectClassGroupFragment;
import cn.jalrovo.gz.zdhp.R;

/** 选择班级群 */
public class SelectClassGroup extends MGBaseFragmentActivity {

    /**
     * sponsorId is stored as group_id and sponsorNumber as group_number. The final on messageType
     * only stops reassignment inside this method.
     */
    public static Intent newIntent(Context context, String sponsorId,
                                   String sponsorNumber, String groupName, final String messageType) {
        Intent intent = new Intent(context, SelectClassGroup.class);
        intent.putExtra("group_id", sponsorId);
        intent.putExtra("group_number", sponsorNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on first creation, because recreation restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SelectClassGroupFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

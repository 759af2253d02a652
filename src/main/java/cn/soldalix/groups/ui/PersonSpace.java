/*
 * Hosts a PersonSpaceFragment. newIntent gathers contact and group details into extras, and
 * onCreate forwards them all to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PersonSpaceFragment;
import cn.jalrovo.gz.zdhp.R;

public class PersonSpace extends MGBaseFragmentActivity {

    /**
     * Maps the arguments to keys: avatar goes to contact_avatar, type goes to group_type, and
     * title, groupNumber, groupId and groupName each go under their own keys.
     */
    public static Intent newIntent(Context context, String contactId, String groupNumber,
                                   String groupId, String groupName, String title, String avatar, String type) {
        Intent intent = new Intent(context, PersonSpace.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("contact_avatar", avatar);
        intent.putExtra("group_type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // This step is skipped when savedInstanceState is present, so the restored fragment is not
        // duplicated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PersonSpaceFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * Hosts a PersonInfoFragment in the content frame. newIntent builds the extras for it, and
 * onCreate forwards them unchanged.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.jalrovo.gz.zdhp.R;

public class PersonInfo extends MGBaseFragmentActivity {
    /**
     * Stores personId under contact_id and name under title. fromPersonSpace is a boolean extra,
     * so the fragment can tell which screen opened it.
     */
    public static Intent newIntent(Context context, String personId, String groupNumber, String name, boolean fromPersonSpace) {
        Intent intent = new Intent(context, PersonInfo.class);
        intent.putExtra("contact_id", personId);
        intent.putExtra("title", name);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // This runs only when savedInstanceState is null, so a restored activity keeps its
        // existing fragment rather than adding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PersonInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * Hosts a PersonMemoInfoFragment, passing it the single person_id extra that newIntent sets.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PersonMemoInfoFragment;
import cn.jalrovo.gz.zdhp.R;

public class PersonMemoInfo  extends MGBaseFragmentActivity {

    /**
     * The id is stored as person_id, not contact_id as in PersonInfo and PersonSpace.
     */
    public static Intent newIntent(Context context, String personId) {
        return new Intent(context, PersonMemoInfo.class).
                putExtra("person_id", personId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on a fresh start, because the framework restores it after
        // recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PersonMemoInfoFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

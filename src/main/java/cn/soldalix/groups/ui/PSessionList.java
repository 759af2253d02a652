/*
 * Hosts a PSessionListFragment. newIntent stores only a group number, and onCreate passes the
 * intent's extras to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PSessionListFragment;
import cn.jalrovo.gz.zdhp.R;

public class PSessionList extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String groupNumber) {
        Intent intent = new Intent(context, PSessionList.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on a fresh start; after recreation the restored one is reused
        // instead of being duplicated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PSessionListFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

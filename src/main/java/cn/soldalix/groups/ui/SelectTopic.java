/*
 * Hosts SelectTopicFragment for one group, passing the group id and number from createIntent as
 * the fragment's arguments.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectTopicFragment;

/** 选择话题，返回 text */
public class SelectTopic extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String groupId, String groupNumber) {
        return new Intent(context, SelectTopic.class).putExtra("group_id", groupId).putExtra("group_number", groupNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            // Added only when savedInstanceState is null; after recreation the fragment manager
            // restores the existing fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SelectTopicFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

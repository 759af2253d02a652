/*
 * Hosts a SearchSubscriberFragment and passes it the intent's extras.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchSubscriberFragment;
import cn.jalrovo.gz.zdhp.R;

/** 搜索订阅号 */
public class SearchSubscriber extends MGBaseFragmentActivity {

    /**
     * The intent carries no extras, so getExtras() hands null to the fragment when this builder is
     * used.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SearchSubscriber.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // This runs only without saved state, which keeps the restored fragment from being
        // duplicated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SearchSubscriberFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

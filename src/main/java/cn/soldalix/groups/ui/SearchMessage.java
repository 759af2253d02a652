/*
 * Hosts a message search screen. newIntent stores the search options as one JSON string, and
 * onCreate hands the extras to a SearchMessageFragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.jalrovo.gz.zdhp.R;

/**
 * 搜索界面。
 */
public class SearchMessage extends MGBaseFragmentActivity {

    /**
     * options.toJson() makes the options travel as a String extra. FLAG_ACTIVITY_CLEAR_TOP means
     * that if a SearchMessage already sits in the task, the activities above it are closed and
     * that instance is reused.
     */
    public static Intent newIntent(Context context,  SearchMessageFragment.SearchOptions options) {
        return new Intent(context, SearchMessage.class)
                .putExtra("options", options.toJson())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SearchMessageFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * Hosts a ReadMemberFragment. newIntent and putSubTitle set the extras, and onCreate passes all of
 * them to the fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ReadMemberFragment;
import cn.jalrovo.gz.zdhp.R;

public class ReadMember extends MGBaseFragmentActivity {

    /**
     * id is stored as msg_id and number as group_number. The title argument goes under the key
     * "type", not "title".
     */
    public static Intent newIntent(Context context, String id,
                                   String number, String title) {
        Intent intent = new Intent(context, ReadMember.class);
        intent.putExtra("msg_id", id);
        intent.putExtra("group_number", number);
        intent.putExtra("type", title);
        return intent;
    }

    /**
     * Adds sub_title to an existing intent in place. It must be called before the intent is
     * started.
     */
    public static void putSubTitle(Intent intent, String subTitle) {
        intent.putExtra("sub_title", subTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only without saved state, so recreation reuses the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, ReadMemberFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

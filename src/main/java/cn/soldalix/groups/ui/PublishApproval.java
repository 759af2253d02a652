/*
 * Hosts an approval-publishing screen. newIntent packs group details, a message type and a
 * category as extras, and onCreate hands them to a PublishApprovalFragment. Back presses go to
 * DialogUtils first.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PublishApprovalFragment;
import cn.jalrovo.gz.zdhp.R;

/**
 * 发布审批
 */
public class PublishApproval extends MGBaseFragmentActivity {

    /**
     * The group fields are set in a chained putExtra call. message_type, category_id and
     * category_name are then added as separate statements on the same intent.
     */
    public static Intent newIntent(Context context, String groupId,
                                   String groupNumber, String groupName, String messageType, String categoryId, String categoryName) {
        Intent intent = new Intent(context, PublishApproval.class).
                putExtra("group_id", groupId).putExtra("group_number", groupNumber).
                putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    @Override
    public void onBackPressed() {
        // A true result from DialogUtils.handleBackPressed consumes the press. Otherwise the
        // default back behaviour runs.
        if (DialogUtils.handleBackPressed(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only when there is no saved state, which avoids a second copy
        // after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PublishApprovalFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

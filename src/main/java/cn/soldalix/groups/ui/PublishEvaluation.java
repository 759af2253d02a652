/*
 * Hosts an evaluation-publishing screen. newIntent serialises a list of TextPart items to JSON
 * alongside the group extras, and onCreate gives all extras to a PublishEvaluationFragment. Back
 * presses are offered to DialogUtils first.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PublishEvaluationFragment;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;

/**
 * 发布评论信息
 */
public class PublishEvaluation extends MGBaseFragmentActivity {

    /**
     * groupName and groupNumber are passed in a different order than in most builders here, but
     * each is stored under its matching key.
     */
    public static Intent newIntent(Context context, String groupId, String groupName, String groupNumber,
                                   String messageType, ArrayList<TextPart> textParts) {
        Intent intent = new Intent(context, PublishEvaluation.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        // Gson turns the TextPart list into one JSON string, so it can travel as a plain String
        // extra. For example, an empty list is stored as "[]".
        intent.putExtra("text", JsonUtils.getGson().toJson(textParts));
        return intent;
    }

    @Override
    public void onBackPressed() {
        // DialogUtils gets the first chance to handle back, and returning early keeps the activity
        // open.
        if (DialogUtils.handleBackPressed(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Fragment creation is skipped after recreation, so the restored fragment is not added
        // twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PublishEvaluationFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

/*
 * Shows a found group's number as the title and its notice lines, and lets the user join. The join
 * button calls CategoryRepository.joinGroup with this activity as listener, and onResponse
 * finishes with the group id on success or shows a network error otherwise.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.JsonUtils;

/** 找到的群组：号码和公告；加入后返回 group_id */
public class GroupInfo extends MGBaseFragmentActivity implements View.OnClickListener, NetEvent.ResponseListener {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String noticeJson) {
        return new Intent(context, GroupInfo.class).putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber).putExtra("notice", noticeJson);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_info);
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("group_number"));
        StringBuilder notice = new StringBuilder();
        String json = getIntent().getStringExtra("notice");
        if (json != null) {
            // The notice extra is a JSON array of TextPart; only each part's name is shown, one
            // per line.
            ArrayList<TextPart> parts = JsonUtils.getGson().fromJson(json, new TypeToken<ArrayList<TextPart>>() {
            }.getType());
            for (TextPart part : parts) {
                notice.append(part.getName()).append('\n');
            }
        }
        ((TextView) findViewById(R.id.value)).setText(notice.toString().trim());
        findViewById(R.id.title_left_img_btn).setOnClickListener(this);
        findViewById(R.id.btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn) {
            // Joins by group number for the current user; the reply arrives later in onResponse.
            new CategoryRepository(getApplicationContext()).joinGroup(getIntent().getStringExtra("group_number"),
                    UserInfo.getInstance().getUserId(), this);
        } else {
            // The only other view with this listener is the title's left button, which closes the
            // screen.
            finish();
        }
    }

    @Override
    public void onResponse(NetEvent event) {
        GroupSelection joined = (GroupSelection) event.getData();
        // Success requires a non-null reply whose code is 1; a failed request or any other code
        // shows the toast and keeps the screen open.
        if (joined != null && joined.getCode() == 1) {
            // Returns the group_id this screen was opened with, not anything taken from the reply.
            setResult(RESULT_OK, new Intent().putExtra("group_id", getIntent().getStringExtra("group_id")));
            finish();
        } else {
            showToast(R.string.network_error);
        }
    }
}

/*
 * Publishes an evaluation addressed to chosen members. onCreate reads the members from the text
 * argument as JSON, and onViewCreated lists their names in the subtitle. buildMessage adds one cc
 * receipt per member to the message the base class builds.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReceiptInfo;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.JsonUtils;

/**
 * 评价选中的成员（text 中的成员列表），发给他们
 */
public final class PublishEvaluationFragment extends PublishMessageFragment {

    private ArrayList<TextPart> members;

    public static PublishEvaluationFragment newInstance(Bundle args) {
        PublishEvaluationFragment f = new PublishEvaluationFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "text" holds the members here, not text for the input.
        members = JsonUtils.getGson().fromJson(getArguments().getString("text"), new TypeToken<ArrayList<TextPart>>() {
        }.getType());
        // Runs after super.onCreate and after parsing, so the members are read once and the key is
        // absent for any later reads of the arguments.
        getArguments().remove("text");
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_evaluation_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StringBuilder names = new StringBuilder();
        for (TextPart member : members) {
            // Names are joined with 、 and have no leading separator: members A, B and C give
            // A、B、C.
            names.append(names.length() > 0 ? "、" : "").append(member.getName());
        }
        DialogUtils.setSubTitle(this, names.toString());
    }

    @Override
    protected Message buildMessage(boolean checkEmptyContent) {
        Message message = super.buildMessage(checkEmptyContent);
        if (message != null) {
            ArrayList<ReceiptInfo> receipts = new ArrayList<ReceiptInfo>();
            for (TextPart member : members) {
                ReceiptInfo receipt = new ReceiptInfo();
                // Each member id must be numeric, since parseLong throws on any other text;
                // receipts follow the order of the member list.
                receipt.setUserId(Long.parseLong(member.getId()));
                receipt.setUserName(member.getName());
                receipt.setType("cc");
                receipts.add(receipt);
            }
            message.setReceipts(receipts);
        }
        return message;
    }
}

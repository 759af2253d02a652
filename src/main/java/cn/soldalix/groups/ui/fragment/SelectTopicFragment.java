/*
 * Offers the topics already used in a group's messages, plus a field for a new one, and returns
 * the choice as text. onViewCreated reads the current user's messages in the group whose content
 * contains '#' and lets TopicHelper pull the topics out of each. The list is filled without
 * duplicates, in first-seen order. A row tap returns that topic, and the OK image returns the
 * trimmed input.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.TopicHelper;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 话题：群组中的信息用过的话题，或输入一个新话题；返回 text
 */
public final class SelectTopicFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText input;
    /**
     * Backs the list adapter directly, so positions in onItemClick index into it.
     */
    private final ArrayList<String> topics = new ArrayList<String>();

    public static SelectTopicFragment newInstance(Bundle args) {
        SelectTopicFragment f = new SelectTopicFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.select_topic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getString(R.string.select_topic_title));
        DialogUtils.setupBackButton(view, this);
        DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        input = (EditText) view.findViewById(R.id.text);
        for (String content : DbUtils.queryStrings(getActivity(),
                MessageManager.getMessageUri(getArguments().getString("group_number")), "content",
                "userId=? AND content LIKE '%#%'", new String[]{UserInfo.getInstance().getUserId()})) {
            ArrayList<String> found = TopicHelper.extractTopics(content);
            // A null result from extractTopics is treated as no topics.
            for (String topic : found != null ? found : new ArrayList<String>()) {
                // Keeps each topic once. For example, two messages yielding [a] and [a, b] produce
                // the rows a, b.
                if (!topics.contains(topic)) {
                    topics.add(topic);
                }
            }
        }
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, topics));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        finishWithResult(new Intent().putExtra("text", topics.get(position)));
    }

    @Override
    public void onClick(View v) {
        String topic = input.getText().toString().trim();
        // Blank input does nothing when the OK button is pressed, and the screen stays open.
        if (v.getId() == R.id.title_right_img_btn && topic.length() > 0) {
            finishWithResult(new Intent().putExtra("text", topic));
        } else if (v.getId() == R.id.title_left_img_btn) {
            finish();
        }
    }
}

/*
 * Collects a keyword and opens the message search for one group. The keyboard action and the
 * title-bar search text both call search(). search() trims the input and, if it is not empty,
 * packs the group's id, number, type and name from the arguments, plus the keyword, into
 * SearchOptions for SearchMessage. input is assigned in onViewCreated, so search() relies on the
 * view having been created.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 群内搜索：输入关键字后在 SearchMessage 中按关键字搜索本群的信息
 */
public final class SearchInGroupFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText input;

    public static SearchInGroupFragment newInstance(Bundle args) {
        SearchInGroupFragment f = new SearchInGroupFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.search_in_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getString(R.string.search_in_group_title));
        DialogUtils.setupBackButton(view, this);
        DialogUtils.setTitleRightText(view, R.string.search, this);
        input = (EditText) view.findViewById(R.id.text);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(this);
    }

    private void search() {
        String keyword = input.getText().toString().trim();
        if (keyword.length() > 0) {
            Bundle args = getArguments();
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(args.getString("group_id"),
                    args.getString("group_number"), args.getString("group_type"), args.getString("group_name"));
            options.setLabel(keyword);
            startActivity(SearchMessage.newIntent(getActivity(), options));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every editor action, not only IME_ACTION_SEARCH, so the
        // keyboard's default handling never runs. A blank keyword does nothing.
        search();
        return true;
    }

    @Override
    public void onClick(View v) {
        // The back button and the right title text share this listener. Any click other than the
        // right button closes the screen.
        if (v.getId() == R.id.title_right_btn) {
            search();
        } else {
            finish();
        }
    }
}

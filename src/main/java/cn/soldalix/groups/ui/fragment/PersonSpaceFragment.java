/*
 * Lists a member's space in a group for the current user: a person info row first, then the
 * content of each message in the group's message Uri whose fuId equals contact_id. Tapping row 0
 * opens PersonInfo for that member; message rows open nothing.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.ui.PersonInfo;

/**
 * 成员在群组中的空间：第一行是其资料，然后是其在群组中的信息
 */
public final class PersonSpaceFragment extends TextListFragment {

    public static PersonSpaceFragment newInstance(Bundle args) {
        PersonSpaceFragment f = new PersonSpaceFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected void show() {
        adapter.add(getString(R.string.person_info));
        adapter.addAll(DbUtils.queryStrings(getActivity(), MessageManager.getMessageUri(getArguments().getString("group_number")),
                "content", "userId=? AND fuId=?", new String[]{UserInfo.getInstance().getUserId(), getArguments().getString("contact_id")}));
    }

    @Override
    protected void onRowClick(int position) {
        // Message rows start at position 1 because the info row is always added before them.
        if (position == 0) {
            Bundle args = getArguments();
            startActivity(PersonInfo.newIntent(getActivity(), args.getString("contact_id"), args.getString("group_number"),
                    args.getString("title"), true));
        }
    }
}

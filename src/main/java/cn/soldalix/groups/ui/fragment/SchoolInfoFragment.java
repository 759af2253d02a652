/*
 * Lists the names of a school's child groups for the current user. show() asks SchoolManager to
 * load the group's info from the server, and ResponseCallback hands the result to handleResponse.
 * handleResponse ignores the event's data and reads the names back from the local Group table
 * instead. The group_id argument drives both the request and the query, and group_name becomes the
 * title.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.extend.school.logic.SchoolManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;

/**
 * 学校（group_id）的信息：取得后列出它的班级群
 */
public final class SchoolInfoFragment extends TextListFragment {

    public static SchoolInfoFragment newInstance(Bundle args) {
        SchoolInfoFragment f = new SchoolInfoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("group_name");
    }

    @Override
    protected void show() {
        new SchoolManager(getActivity().getApplicationContext()).loadGroupInfo(UserInfo.getInstance().getUserId(),
                getArguments().getString("group_id"), new ResponseCallback(this));
    }

    @Override
    protected void handleResponse(NetEvent event) {
        // Clearing first makes each response replace the rows instead of adding duplicates. The
        // query keeps rows whose pId is this group_id and whose userId is the current user.
        adapter.clear();
        adapter.addAll(DbUtils.queryStrings(getActivity(), MainUris.Group.CONTENT_URI, "name", "pId=? AND userId=?",
                new String[]{getArguments().getString("group_id"), UserInfo.getInstance().getUserId()}));
    }
}

/*
 * Shows who has read message msg_id in a group and who has not. show sends two requests at once,
 * one for the read status and one for the group's members, and both are answered through
 * handleResponse. Each answer is stored in its own field, and showReaders rebuilds the whole list
 * from whatever has arrived, so the replies may come in either order.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.QueryService;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupMembersResp;
import cn.soldalix.groups.logic.transport.data.QueryResult;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 信息 msg_id 的已读成员（服务器记录的回执）和群组中其余的未读成员
 */
public final class ReadMemberFragment extends TextListFragment {

    /**
     * Null until the read status answer arrives; nothing is shown before then.
     */
    private ArrayList<QueryResult.Member> readers;
    /**
     * Null until the members answer arrives, or when that answer has no data; the unread section
     * waits for it.
     */
    private List<TextPart> members;

    public static ReadMemberFragment newInstance(Bundle args) {
        ReadMemberFragment f = new ReadMemberFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("type");
    }

    @Override
    protected void show() {
        Bundle args = getArguments();
        if (args.getString("sub_title") != null) {
            DialogUtils.setSubTitle(this, args.getString("sub_title"));
        }
        String userId = UserInfo.getInstance().getUserId();
        String groupNumber = args.getString("group_number");
        new QueryService(getActivity().getApplicationContext()).fetchReadStatus(args.getString("msg_id"), groupNumber,
                userId, new ResponseCallback(this));
        new CategoryRepository(getActivity().getApplicationContext()).requestMembers(userId, groupNumber, 0,
                new ResponseCallback(this));
    }

    @Override
    protected void handleResponse(NetEvent event) {
        // Every response without the members request id is treated as the read status.
        if (event.getResponse().getRequestId() == CategoryRepository.REQUEST_MEMBERS) {
            GroupMembersResp resp = (GroupMembersResp) event.getData();
            members = resp != null ? resp.getMembers() : null;
        } else {
            QueryResult result = (QueryResult) event.getData();
            readers = result != null && result.getReadMembers() != null ? result.getReadMembers()
                    : new ArrayList<QueryResult.Member>();
        }
        showReaders();
    }

    /** 已读的一节，然后（成员已载入时）未读的一节 */
    private void showReaders() {
        if (readers == null) {
            return;
        }
        // Clearing first lets the second answer redraw the list without duplicate rows.
        adapter.clear();
        ArrayList<String> readIds = new ArrayList<String>();
        adapter.add(getString(R.string.read_members_fmt, readers.size()));
        for (QueryResult.Member reader : readers) {
            readIds.add(reader.getId());
            adapter.add(reader.getName());
        }
        if (members != null) {
            ArrayList<String> unread = new ArrayList<String>();
            for (TextPart member : members) {
                // A member counts as unread when their id is not among the reader ids: with five
                // members of whom two have read, the headers show 2 and 3.
                if (!readIds.contains(member.getId())) {
                    unread.add(member.getName());
                }
            }
            adapter.add(getString(R.string.unread_members_fmt, unread.size()));
            adapter.addAll(unread);
        }
    }
}

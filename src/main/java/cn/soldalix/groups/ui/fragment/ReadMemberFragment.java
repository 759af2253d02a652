package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 信息 msg_id 的已读成员（服务器记录的回执）和群组中其余的未读成员
 */
public final class ReadMemberFragment extends BaseFragment implements View.OnClickListener {

    private ArrayList<QueryResult.Member> readers;
    private List<TextPart> members;
    private ArrayAdapter<String> adapter;

    public static ReadMemberFragment newInstance(Bundle args) {
        ReadMemberFragment f = new ReadMemberFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.category_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        DialogUtils.setTitle(this, args.getString("type"));
        if (args.getString("sub_title") != null) {
            DialogUtils.setSubTitle(this, args.getString("sub_title"));
        }
        DialogUtils.setupBackButton(view, this);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        String userId = UserInfo.getInstance().getUserId();
        String groupNumber = args.getString("group_number");
        new QueryService(getActivity().getApplicationContext()).fetchReadStatus(args.getString("msg_id"), groupNumber,
                userId, new ResponseCallback(this));
        new CategoryRepository(getActivity().getApplicationContext()).requestMembers(userId, groupNumber, 0,
                new ResponseCallback(this));
    }

    @Override
    protected void handleResponse(NetEvent event) {
        if (event.getResponse().getRequestId() == CategoryRepository.REQUEST_MEMBERS) {
            GroupMembersResp resp = (GroupMembersResp) event.getData();
            members = resp != null ? resp.getMembers() : null;
        } else {
            QueryResult result = (QueryResult) event.getData();
            readers = result != null && result.getReadMembers() != null ? result.getReadMembers()
                    : new ArrayList<QueryResult.Member>();
        }
        show();
    }

    /** 已读的一节，然后（成员已载入时）未读的一节 */
    private void show() {
        if (readers == null) {
            return;
        }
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
                if (!readIds.contains(member.getId())) {
                    unread.add(member.getName());
                }
            }
            adapter.add(getString(R.string.unread_members_fmt, unread.size()));
            adapter.addAll(unread);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}

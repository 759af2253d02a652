/*
 * Searches subscription accounts as the user types. show() does not fill rows; it only adds a
 * SearchBar as a list header. Each query change adds a request to the app's Volley queue. The
 * Gson-parsed GroupMembersResp comes back through ResponseCallback to handleResponse, which
 * replaces the rows with the members' names.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import com.android.volley.GsonRequest;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.GroupMembersResp;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.ui.view.SearchBar;

/**
 * 搜索订阅号：输入时向服务器搜索，列出找到的订阅号
 */
public final class SearchSubscriberFragment extends TextListFragment implements SearchBar.OnSearchListener {

    public static SearchSubscriberFragment newInstance(Bundle args) {
        SearchSubscriberFragment f = new SearchSubscriberFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.search_subscriber_title);
    }

    @Override
    protected void show() {
        SearchBar bar = new SearchBar(getActivity(), null);
        bar.setId(R.id.search_bar);
        bar.setOnSearchListener(this);
        list.addHeaderView(bar);
    }

    @Override
    public void onQueryChanged(String query) {
        NetResponse response = new NetResponse();
        response.setRequestId(282);
        // The query is URI-encoded before it fills the keyword parameter, so spaces and non-ASCII
        // text reach the server intact. Every call sends its own request, tagged with request id
        // 282.
        MGApp.getRequestQueue().add(new GsonRequest(getActivity(), 0, TransportCodec.buildUrl("/rest/subscriber/search.json?keyword=%1$s",
                android.net.Uri.encode(query)), null, response, new ResponseListenerAdapter(null, new ResponseCallback(this)),
                GroupMembersResp.class));
    }

    @Override
    protected void handleResponse(NetEvent event) {
        GroupMembersResp found = (GroupMembersResp) event.getData();
        adapter.clear();
        // A null response or a null member list leaves the list empty, because the adapter was
        // cleared just before.
        if (found != null && found.getMembers() != null) {
            for (TextPart subscriber : found.getMembers()) {
                adapter.add(subscriber.getName());
            }
        }
    }
}

/*
 * Shows a group's members either as a grid or as a list, both built from the same member list.
 * When the activity is created, it first shows the copy cached under a key derived from the
 * members URL. It then requests the full list from timestamp 0. A successful reply overwrites the
 * cache and refreshes both adapters; a failure shows a toast and empties both views. Subclasses
 * hook in through filterMembers, getHeaderItems, addSelectAllHeader, the adapter factories and
 * toggleSelection, which receives member taps from either view.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupMembersResp;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGrid;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.RequestHandle;

/**
 * 群组的成员：网格（default_show 为 0）或列表（1）；先显示缓存的成员，再向服务器请求
 */
public class GroupMembersFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, MemberGrid.OnItemActionListener {

    protected String groupId;
    protected String groupNumber;
    protected String groupName;
    /**
     * The last list shown, or null after a failed reply.
     */
    private List<TextPart> members;
    private MemberGridExtGridView gridView;
    private ListView listView;
    private BaseGridAdapter gridAdapter;
    private BaseListAdapter listAdapter;
    /**
     * Built from the application context in onCreate, so it does not hold the activity.
     */
    private CategoryRepository memberManager;

    public static GroupMembersFragment newInstance(Bundle args) {
        GroupMembersFragment f = new GroupMembersFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        memberManager = new CategoryRepository(getActivity().getApplicationContext());
    }

    protected int getLayoutResId() {
        return R.layout.group_members;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (groupName != null) {
            DialogUtils.setTitle(this, groupName);
        }
        DialogUtils.setupBackButton(view, this);
        gridView = (MemberGridExtGridView) view.findViewById(R.id.grid);
        listView = (ListView) view.findViewById(R.id.list);
        // The adapters come from overridable factories, so subclasses can change how rows are
        // drawn before they are attached.
        gridAdapter = createGridAdapter();
        gridView.setGridAdapter(gridAdapter);
        gridView.setOnItemActionListener(this);
        // Runs before the list adapter is attached, so header views a subclass adds to the list
        // are in place before setAdapter.
        addSelectAllHeader();
        listAdapter = createListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // A missing key, or any value other than 1, shows the grid.
        boolean showList = getArguments().getInt("default_show", 0) == 1;
        gridView.setVisibility(showList ? View.GONE : View.VISIBLE);
        listView.setVisibility(showList ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached members appear at once, before the network reply; if there is no cache, nothing
        // is shown until the reply arrives.
        GroupMembersResp cached = DraftStore.readCache(getActivity(), groupNumber, cacheKey(), GroupMembersResp.class);
        if (cached != null) {
            onMembersLoaded(filterMembers(cached.getMembers()));
        }
        // Requested even when the cache was shown, so stale cached members are replaced once a
        // reply succeeds.
        requestMembers(0);
    }

    protected CategoryRepository getMemberManager() {
        return memberManager;
    }

    /** 请求成员（ts 之后的变化），应答交给 handleResponse */
    protected RequestHandle requestMembers(long ts) {
        return memberManager.requestMembers(UserInfo.getInstance().getUserId(), groupNumber, ts, new ResponseCallback(this));
    }

    /** 成员列表的地址，也是其缓存的 key */
    protected String getUrl() {
        return CategoryRepository.getMembersUrl(UserInfo.getInstance().getUserId(), groupNumber);
    }

    private String cacheKey() {
        // Every non-word character becomes an underscore, so "a/b?c=1" becomes "a_b_c_1".
        return getUrl().replaceAll("\\W", "_");
    }

    @Override
    protected void handleResponse(NetEvent r) {
        // Replies with other request ids are ignored.
        if (r.getResponse().getRequestId() == CategoryRepository.REQUEST_MEMBERS) {
            handleMembersResponse(r);
        }
    }

    /** 成员列表的应答：缓存并显示；失败时清空 */
    void handleMembersResponse(NetEvent r) {
        GroupMembersResp resp = (GroupMembersResp) r.getData();
        // Only code 1 counts as success; on failure, the cached list already on screen is cleared
        // as well.
        if (resp == null || resp.getCode() != 1) {
            onErrorMessage(getString(R.string.network_error));
            return;
        }
        // Saved before it is shown, so the next visit starts from this reply.
        DraftStore.saveCache(getActivity(), groupNumber, cacheKey(), resp);
        onMembersLoaded(filterMembers(resp.getMembers()));
    }

    protected void onErrorMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        members = null;
        onDataCleared();
    }

    protected List<TextPart> filterMembers(List<TextPart> s) {
        // Copies the list so subclasses can filter without changing the reply's list; null stays
        // null.
        return s == null ? null : new ArrayList<TextPart>(s);
    }

    protected void onMembersLoaded(List<TextPart> s) {
        members = s;
        gridAdapter.setItems(s);
        // The list gets the subclass header items ahead of the members, while the grid shows
        // members only.
        listAdapter.setItems(getHeaderItems(), s);
        gridView.refresh();
        listAdapter.notifyDataSetChanged();
    }

    /** 成员数据已清空 */
    protected void onDataCleared() {
        gridAdapter.setItems(null);
        listAdapter.setItems(getHeaderItems(), null);
        gridView.refresh();
        listAdapter.notifyDataSetChanged();
    }

    public List<TextPart> getMembers() {
        return members;
    }

    public MemberGridExtGridView getGridView() {
        return gridView;
    }

    public ListView getListView() {
        return listView;
    }

    protected void addSelectAllHeader() {
    }

    protected BaseGridAdapter createGridAdapter() {
        return new BaseGridAdapter(getActivity(), UserInfo.getInstance().getUserId());
    }

    protected BaseListAdapter createListAdapter() {
        return new BaseListAdapter(getActivity());
    }

    protected List<HeaderItem> getHeaderItems() {
        return null;
    }

    /** 点了一个成员 */
    protected void toggleSelection(TextPart item, View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows, whether list header views or adapter header items, are not TextPart and are
        // skipped.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof TextPart) {
            toggleSelection((TextPart) item, view);
        }
    }

    @Override
    public boolean onItemAction(MemberGrid grid, int position, int action, View view, Object item) {
        // Only action 2 is handled, and it returns true; any other action returns false to the
        // grid.
        if (action == 2) {
            toggleSelection((TextPart) item, view);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            finish();
        }
    }
}

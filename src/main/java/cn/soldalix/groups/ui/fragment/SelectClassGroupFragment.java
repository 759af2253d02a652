package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 发起群（group_id）下的班级群；选中后在该班级群中继续发布 message_type 类信息
 */
public final class SelectClassGroupFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<GroupListLoader.GroupItem>> {

    private final ArrayList<GroupListLoader.GroupItem> groups = new ArrayList<GroupListLoader.GroupItem>();
    private ArrayAdapter<String> adapter;

    public static SelectClassGroupFragment newInstance(Bundle args) {
        SelectClassGroupFragment f = new SelectClassGroupFragment();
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
        DialogUtils.setupBackButton(view, this);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<ArrayList<GroupListLoader.GroupItem>> onCreateLoader(int id, Bundle args) {
        return new GroupListLoader(getActivity(), UserInfo.getInstance().getUserId(), new String[]{"18"}) {
            @Override
            protected void prepareQuery() {
                selection = "MGroup.pId=? AND MGroup.userId=? AND MGroup.type=?";
                selectionArgs = new String[]{getArguments().getString("group_id"), userId, "18"};
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<GroupListLoader.GroupItem>> loader, ArrayList<GroupListLoader.GroupItem> data) {
        groups.clear();
        groups.addAll(data);
        adapter.clear();
        for (GroupListLoader.GroupItem item : data) {
            adapter.add(item.getName());
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<GroupListLoader.GroupItem>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupListLoader.GroupItem item = groups.get(position);
        startActivity(PublishMessage.newIntentWithType(getActivity(), item.getId(), item.getId(), item.getName(), "18",
                getArguments().getString("message_type")));
        finishWithResult(null);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}

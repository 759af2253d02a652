/*
 * Lists the class groups under one parent group and opens PublishMessage in the chosen one. show()
 * starts loader 1, and prepareQuery narrows its GroupListLoader to groups with this parent id, the
 * current user and type "18". onLoadFinished stores the items in groups and their names in the
 * adapter at matching positions. That lets onRowClick map a row index straight back to a
 * GroupItem.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.PublishMessage;

/**
 * 发起群（group_id）下的班级群；选中后在该班级群中继续发布 message_type 类信息
 */
public final class SelectClassGroupFragment extends TextListFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<GroupListLoader.GroupItem>> {

    /**
     * Kept in step with the adapter: index i here is row i of the list.
     */
    private final ArrayList<GroupListLoader.GroupItem> groups = new ArrayList<GroupListLoader.GroupItem>();

    public static SelectClassGroupFragment newInstance(Bundle args) {
        SelectClassGroupFragment f = new SelectClassGroupFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.select_class_group);
    }

    @Override
    protected void show() {
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<ArrayList<GroupListLoader.GroupItem>> onCreateLoader(int id, Bundle args) {
        return new GroupListLoader(getActivity(), UserInfo.getInstance().getUserId(), new String[]{"18"}) {
            @Override
            protected void prepareQuery() {
                selection = "MGroup.pId=? AND MGroup.userId=? AND MGroup.type=?";
                // userId is the loader's own field, filled from the constructor argument. The type
                // value repeats the one given to the constructor.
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
    protected void onRowClick(int position) {
        GroupListLoader.GroupItem item = groups.get(position);
        // The chosen group's id is passed for both the id and number parameters, together with
        // type "18" and this screen's message_type. finishWithResult(null) then closes this
        // picker.
        startActivity(PublishMessage.newIntentWithType(getActivity(), item.getId(), item.getId(), item.getName(), "18",
                getArguments().getString("message_type")));
        finishWithResult(null);
    }
}

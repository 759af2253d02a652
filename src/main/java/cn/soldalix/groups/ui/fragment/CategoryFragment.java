/*
 * Lists categories as text rows and returns the picked one to the caller. show picks one of three
 * queries depending on which argument is present. A successful reply fills both the categories
 * list and the adapter with names in the same order. A row tap maps its position back to the
 * category and finishes with category_id and category_name.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 类别列表：子类别（parent_id）、课程单元（bind_type）或群组的类别；选中后返回 category_id 和 category_name
 */
public class CategoryFragment extends TextListFragment {

    protected String groupId;
    protected String groupNumber;
    protected String groupName;
    protected String messageType;
    /**
     * Runs parallel to the adapter's rows, so index i in both is the same category; onRowClick
     * depends on this.
     */
    protected final ArrayList<CategoryData.Category> categories = new ArrayList<CategoryData.Category>();

    public static CategoryFragment newInstance(Bundle args) {
        CategoryFragment f = new CategoryFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Expects arguments to have been set, as newInstance does.
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        messageType = args.getString("message_type");
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    protected void show() {
        requestCategories(new CategoryRequests(getActivity().getApplicationContext()), UserInfo.getInstance().getUserId(),
                new ResponseCallback(this));
    }

    protected void requestCategories(CategoryRequests requests, String userId, ResponseCallback callback) {
        Bundle args = getArguments();
        // parent_id takes precedence over bind_type, and the group's own categories are the
        // fallback. Only the key's presence counts, so a null parent_id still selects the child
        // query.
        if (args.containsKey("parent_id")) {
            requests.queryChildCategories(groupNumber, 0, userId, args.getString("parent_id"), callback);
        } else if (args.containsKey("bind_type")) {
            requests.querySubjectUnits(groupNumber, 0, groupId, args.getString("bind_type"), callback);
        } else {
            requests.queryCategories(groupNumber, 0, userId, callback);
        }
    }

    @Override
    protected void handleResponse(NetEvent event) {
        CategoryData data = (CategoryData) event.getData();
        // Only code 1 counts as success; any other code shows the error and keeps the rows already
        // listed.
        if (data == null || data.getCode() != 1) {
            DialogUtils.showResponseError(this, getActivity(), event, 0);
            return;
        }
        categories.clear();
        // Both are cleared together so positions stay aligned; a null category list leaves the
        // list empty.
        adapter.clear();
        if (data.getCategories() != null) {
            categories.addAll(data.getCategories());
            for (CategoryData.Category c : categories) {
                adapter.add(c.getName());
            }
        }
    }

    @Override
    protected void onRowClick(int position) {
        onCategoryPicked(categories.get(position));
    }

    protected void onCategoryPicked(CategoryData.Category category) {
        // Returns RESULT_OK with the two extras and closes the host activity.
        finishWithResult(new Intent().putExtra("category_id", category.getId()).putExtra("category_name", category.getName()));
    }
}

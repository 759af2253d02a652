/*
 * Lists portal second-level categories. In select mode it returns the picked one to the caller;
 * outside select mode a pick does nothing. The select flag also decides which identifier the
 * request is made for.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;

/**
 * 栏目：选择时（select）返回 selected_id_out 和 text，浏览时列出学校（group_id）的栏目
 */
public final class SelectColumnFragment extends CategoryFragment {

    public static SelectColumnFragment newInstance(Bundle args) {
        SelectColumnFragment f = new SelectColumnFragment();
        f.setArguments(args);
        return f;
    }

    private boolean isSelect() {
        return getArguments().getBoolean("select");
    }

    @Override
    protected void requestCategories(CategoryRequests requests, String userId, ResponseCallback callback) {
        // Select mode queries by groupNumber and browse mode by groupId. For example, select=true
        // sends groupNumber in both places.
        requests.queryPortalSecondCategories(groupNumber, 0, isSelect() ? groupNumber : groupId, callback);
    }

    @Override
    protected void onCategoryPicked(CategoryData.Category category) {
        if (isSelect()) {
            finishWithResult(new Intent().putExtra("selected_id_out", category.getId()).putExtra("text", category.getName()));
        }
    }
}

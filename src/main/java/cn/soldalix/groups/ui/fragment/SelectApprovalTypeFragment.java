/*
 * Lists the child categories of messageType for approvals. Once one is picked, it opens
 * PublishApproval with that category's id and name and closes itself. groupId, groupNumber,
 * groupName and messageType are fields inherited from CategoryFragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.PublishApproval;

/**
 * 审批的类型（message_type 的子类别），选中后发布该类审批
 */
public final class SelectApprovalTypeFragment extends CategoryFragment {

    public static SelectApprovalTypeFragment newInstance(Bundle args) {
        SelectApprovalTypeFragment f = new SelectApprovalTypeFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void requestCategories(CategoryRequests requests, String userId, ResponseCallback callback) {
        // Asks for the children of messageType in this group for the current user. The answer goes
        // back through the given callback.
        requests.queryChildCategories(groupNumber, 0, userId, messageType, callback);
    }

    @Override
    protected void onCategoryPicked(CategoryData.Category category) {
        startAndFinish(PublishApproval.newIntent(getActivity(), groupId, groupNumber, groupName, messageType,
                category.getId(), category.getName()));
    }
}

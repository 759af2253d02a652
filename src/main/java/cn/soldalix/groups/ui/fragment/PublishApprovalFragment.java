/*
 * Publishes a message of the category named in the arguments, reusing PublishMessageFragment and
 * setting the title, category name and category id on the message it builds.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.transport.data.Message;

/**
 * 发布某类（category_id、category_name）审批
 */
public final class PublishApprovalFragment extends PublishMessageFragment {

    public static PublishApprovalFragment newInstance(Bundle args) {
        PublishApprovalFragment f = new PublishApprovalFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getArguments().getString("category_name");
    }

    @Override
    protected Message buildMessage(boolean checkEmptyContent) {
        Message message = super.buildMessage(checkEmptyContent);
        if (message != null) {
            message.setTitle(getTitle());
            // category_id must be a decimal string; any other text throws NumberFormatException
            // here. A null message from the base class passes through unchanged.
            message.setCategoryId(Long.valueOf(getArguments().getString("category_id")));
            message.setCategoryName(getTitle());
        }
        return message;
    }
}

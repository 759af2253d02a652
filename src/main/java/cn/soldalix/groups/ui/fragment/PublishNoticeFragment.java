/*
 * Builds a notice with a title, a recipient choice and a comment switch on top of the base publish
 * form. onViewCreated binds the shared publish_school_notice layout and hides the face and @
 * buttons. onActivityCreated then loads the saved comment flag for this group, message type and
 * user. Tapping the recipient row opens SelectNoticeGroup with request code 1, and its result sets
 * selectedMembers and selectAll. buildMessage reads that state and adds the title, the comment
 * flag and, when not everyone is chosen, one receipt per member.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReceiptInfo;
import cn.soldalix.groups.ui.SelectNoticeGroup;
import cn.ipipa.android.framework.util.StringUtils;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;
import java.util.List;

public final class PublishNoticeFragment extends PublishMessageFragment implements
        CompoundButton.OnCheckedChangeListener {

    private EditText titleInput;
    private TextView valueView;

    /**
     * Null until the picker returns; afterwards it holds the members from the parsed
     * GroupSelection, which also seed the picker's preselection.
     */
    private List<GroupMember> selectedMembers;
    private CheckBox commentBox;

    /**
     * Starts true, so a notice goes to everyone until the picker returns select_all false; only
     * then does buildMessage attach receipts.
     */
    private boolean selectAll = true;

    /**
     * Kept in step with the checkbox by onCheckedChanged and sent as "1" or "0".
     */
    private boolean commentEnabled = true;

    public static PublishNoticeFragment newInstance(Bundle args) {
        PublishNoticeFragment f = new PublishNoticeFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_school_notice;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_school_notice_title);
    }

    @Override
    protected boolean isPlainFragment() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean checkContent) {
        // The title is checked before super.buildMessage, so an empty or blank title shows its own
        // toast and returns null before any base checks run.
        String title = titleInput.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            showToast(R.string.publish_notice_err_empty_title);
            return null;
        }

        Message message = super.buildMessage(checkContent);
        if (message != null) {
            message.setTitle(title);
            message.setCommentEnabled(commentEnabled ? "1" : "0");
            // With a partial selection, each selected member becomes a "cc" receipt and the
            // message is marked selectAll "0"; with everyone selected, no receipts are set.
            if (!selectAll) {
                List<ReceiptInfo> receipts = new ArrayList<ReceiptInfo>();
                for (GroupMember member : selectedMembers) {
                    ReceiptInfo info = new ReceiptInfo();
                    receipts.add(info);
                    // Member user ids must be numeric strings; Long.parseLong throws
                    // NumberFormatException otherwise, and nothing here catches it.
                    info.setUserId(Long.parseLong(member.getUserId()));
                    info.setUserName(member.getName());
                    info.setType("cc");
                    info.setAvatarUrl(member.getAvatar());
                }
                message.setReceipts(receipts);
                message.setSelectAll("0");
            }
        }
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ClassDetail detail = ClassDetail.query(getActivity(),
                MessageManager.getGroupKey(getGroupNumber()),
                getMessageType(), UserInfo.getInstance().getUserId());
        if (detail != null) {
            // Any flag other than "0", null included, enables comments: "1" gives true, "0" gives
            // false. commentBox already exists because onViewCreated runs before
            // onActivityCreated.
            commentEnabled = !"0".equals(detail.getCommentFlag());
            commentBox.setChecked(commentEnabled);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    String returnData = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(returnData)) {
                        GroupSelection groups = GroupSelection.parse(returnData);
                        if (groups != null) {
                            selectedMembers = groups.getMembers();
                            // A missing select_all extra counts as false, so the result is then
                            // treated as a partial selection.
                            selectAll = data.getBooleanExtra("select_all", false);
                            // The row reads "all" for everyone, blank for an empty selection, and
                            // otherwise the count, e.g. three members fill the format with 3.
                            if (selectAll) {
                                valueView.setText(R.string.all);
                            } else {
                                if (selectedMembers == null || selectedMembers.isEmpty()) {
                                    valueView.setText("");
                                } else {
                                    valueView.setText(getString(R.string.publish_school_notice_members_fmt, selectedMembers.size()));
                                }
                            }
                        }
                    }
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        commentEnabled = isChecked;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // Stays null when nothing has been picked yet, so the picker gets no preselected ids;
            // repeated user ids are added once.
            ArrayList<String> ids = null;
            if (selectedMembers != null) {
                ids = new ArrayList<String>();
                for (GroupMember m : selectedMembers) {
                    String id1 = m.getUserId();
                    if (!ids.contains(id1)) {
                        ids.add(id1);
                    }
                }
            }
            // Request code 1 is the one handled by the case 1 branch of onActivityResult.
            startActivityForResult(SelectNoticeGroup.newIntent(getActivity(), getGroupId(), getGroupNumber(), ids, selectAll), 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // remove face and @
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);

        view.findViewById(R.id.item).setOnClickListener(this);

        titleInput = (EditText) view.findViewById(R.id.title);
        titleInput.setHint(R.string.publish_notice_hint_title);

        ((TextView) view.findViewById(R.id.key)).setText(R.string.publish_notice_members);
        valueView = (TextView) view.findViewById(R.id.value);
        valueView.setText(R.string.all);

        commentBox = (CheckBox) view.findViewById(R.id.chk_is_comment_on);
        // The saved state is set before the listener is attached, so this initial setChecked does
        // not call onCheckedChanged.
        commentBox.setChecked(commentEnabled);
        commentBox.setOnCheckedChangeListener(this);
    }
}

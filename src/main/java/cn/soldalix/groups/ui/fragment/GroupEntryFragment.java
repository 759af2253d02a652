/*
 * Screen with two actions: create a group by name, or look up a group by its numeric id. Each
 * button checks its input, hides the keyboard, calls prepareRequest and starts a
 * CategoryRepository request whose ResponseCallback delivers the result to handleResponse. A
 * successful search opens GroupInfo for the first returned group with request code 1. An OK result
 * from that screen ends this one and passes its data along. A successful creation ends the screen
 * with the new group id, and other outcomes of either request show a response error dialog.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.ipipa.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.BaseEntity;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.GroupInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.utils.RequestHandle;
import cn.jalrovo.gz.zdhp.R;

import java.util.List;

/**
 * 加入/创建群组入口
 */
public final class GroupEntryFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameInput;
    /**
     * Used only for the search; the create path uses showProgress and hideProgress instead.
     */
    private ProgressDialog progressDialog;
    private EditText joinIdInput;

    /**
     * 创建一个新的 实例
     * @return 实例
     */
    public static GroupEntryFragment create() {
        return new GroupEntryFragment();
    }

    /** 
     * {@inheritDoc} 
     */ 
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_group_entry, container, false);
    }

    /** 
     * {@inheritDoc} 
     */ 
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DialogUtils.setTitle(this, getString(R.string.add_group_entry_title));

        DialogUtils.setupBackButton(view, this);

        View create = view.findViewById(R.id.create);
        nameInput = (EditText) create.findViewById(R.id.text);
        nameInput.setHint(R.string.add_group_entry_hint_create_group_name);
        Button createBtn = (Button) create.findViewById(R.id.btn);
        createBtn.setText(R.string.add_group_entry_act_create);
        createBtn.setOnClickListener(this);
        DialogUtils.setBackground(create, R.drawable.bg_input_line_divider);

        View join = view.findViewById(R.id.join);
        joinIdInput = (EditText) join.findViewById(R.id.text);
        joinIdInput.setHint(R.string.add_group_entry_hint_join_group_id);
        joinIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        DialogUtils.setBackground(join, R.drawable.bg_input_line_divider_none);
        ImageButton joinBtn =(ImageButton) join.findViewById(R.id.img_btn);
        joinBtn.setOnClickListener(this);
        joinBtn.setImageResource(R.drawable.ic_search_now);

        view.findViewById(R.id.tip).setOnClickListener(this);
    }
    /**
     * 处理创建群组与查找群组的响应
     * @param response 响应对象
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void handleResponse(NetEvent response) {
        super.handleResponse(response);
        // A response that arrives after the fragment is detached is dropped before it touches the
        // activity or dialogs.
        if (!isAdded()) {
            return;
        }
        // Ids other than the group search and creation return through default, so no error dialog is
        // shown for them.
        int requestId = response.getResponse().getRequestId();
        switch (requestId) {
            case CategoryRepository.REQUEST_SEARCH_GROUP: {
                // Dismissed first, so the dialog closes whether or not the search found a group.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                GroupSelection groupSelection = (GroupSelection) response.getData();
                // Code 1 is handled as success and only the first group is used. Any path that
                // does not reach the return below breaks out to the error dialog, for example code
                // 1 with an empty group list.
                if (groupSelection != null && groupSelection.getCode() == 1) {
                    List<GroupMember>  groupMember = groupSelection.getGroups();
                    if(null != groupMember && !groupMember.isEmpty()) {
                        GroupMember gm = groupMember.get(0);
                        List<TextPart> textParts = groupSelection.getTextParts();

                        // Stays null when there are no text parts; otherwise the parts are
                        // serialized with the shared Gson and passed to GroupInfo as one JSON
                        // string.
                        String notice = null;
                        if (textParts != null && !textParts.isEmpty()) {
                            notice = JsonUtils.getGson().toJson(textParts);
                        }

                        if (null != gm) {
                            startActivityForResult(GroupInfo.newIntent(getActivity(), CategoryRepository.getGroupId(gm), gm
                                            .getGroupNumber(),
                                    notice), 1);
                            return;
                        }
                    }
                }
            } break;
            // With code 1 the screen always finishes: with a group_id extra when a first group
            // exists, or with a null result otherwise. Only a failed creation hides the progress
            // and falls through to the error dialog.
            case CategoryRepository.REQUEST_CREATE_GROUP: {
                GroupSelection groupSelection = (GroupSelection) response.getData();
                if (groupSelection != null && groupSelection.getCode() == 1) {
                    showToast(R.string.add_group_entry_add_successful);
                    List<GroupMember> listGm = groupSelection.getGroups();
                    if(null != listGm && !listGm.isEmpty()){
                        GroupMember gm=listGm.get(0); 
                        if(null != gm){
                            Intent data = new Intent();
                            data.putExtra("group_id", CategoryRepository.getGroupId(gm));
                            finishWithResult(data);
                            return;
                        }
                    }
                    finishWithResult(null);
                    return;
                }
                hideProgress();
            } break;

            default:
                return;
        }
        DialogUtils.showResponseError(this, getActivity(), response, 0);
    }

    /** 
     * {@inheritDoc} 
     */ 
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title bar's back button acts like the system back key.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.btn) {
            if (nameInput != null) {
                // Trimmed, so a name of only spaces counts as empty.
                String groupName = nameInput.getText().toString().trim();
                if (groupName.length() <= 0) {
                    showToast(R.string.add_group_entry_err_empty_create_group_name);
                    return;
                }

                KeyboardUtils.hideSoftInput(getActivity(), getView());

                prepareRequest();
                GroupMember member = new GroupMember();
                member.setName(groupName);
                ((BaseEntity) member).setType("1");
                CategoryRepository repository = new CategoryRepository(getActivity().getApplicationContext());
                // The request is made for the current user, and its result returns through
                // handleResponse under REQUEST_CREATE_GROUP.
                repository.createGroup(member, UserInfo.getInstance().getUserId(),
                        new ResponseCallback(this));
                showProgress(getString(R.string.add_group_entry_adding), false);
            }
        } else if (id == R.id.img_btn) {
            if (joinIdInput != null) {
                // The numeric input type limits the keyboard, but the text is still checked only
                // for emptiness after trimming.
                String groupId = joinIdInput.getText().toString().trim();
                if (groupId.length() <= 0) {
                    showToast(R.string.add_group_entry_err_empty_join_group_id);
                    return;
                }

                KeyboardUtils.hideSoftInput(getActivity(), getView());

                prepareRequest();
                CategoryRepository repository = new CategoryRepository(getActivity().getApplicationContext());
                RequestHandle handle = repository.searchGroup(groupId, new ResponseCallback(this));
                // A new dialog is made for each search and kept in the field, so the group search
                // branch can dismiss it.
                progressDialog = DialogUtils.createProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.add_group_entry_searching));
                // Cancelling the dialog hands the search's request handle to DialogCancelListener.
                progressDialog.setOnCancelListener(new DialogCancelListener(this, handle));
                progressDialog.show();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-OK results go to the base class, so backing out of GroupInfo leaves this screen
        // open.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);  
            return;
        }

        switch (requestCode) {
            // Request code 1 is the GroupInfo screen started from a search, and its result data is
            // passed on unchanged as this screen's result.
            case 1: {
                finishWithResult(data);
            } break;
            default:
                break;
        }
    }
}

/*
 * Builds a school notice with a title, a category and a comment switch, reusing the
 * publish_school_notice layout. Tapping the category row opens SelectColumn with request code 1;
 * the returned id and name are stored, and the name is shown in the row. onActivityCreated applies
 * the saved comment flag from ClassDetail to the checkbox. buildMessage adds the title, the
 * comment flag as "1" or "0" and the category id as a long.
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
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.SelectColumn;
import cn.ipipa.android.framework.util.StringUtils;
import cn.jalrovo.gz.zdhp.R;

public final class PublishSchoolNoticeFragment extends PublishMessageFragment implements
        CompoundButton.OnCheckedChangeListener {

    private EditText titleInput;
    private TextView categoryValue;

    /**
     * Kept as the string from the picker and converted to a long only when the message is built.
     */
    private String categoryId;
    private String categoryName;
    private CheckBox commentBox;

    private boolean commentEnabled = true;

    public static PublishSchoolNoticeFragment newInstance(Bundle args) {
        PublishSchoolNoticeFragment f = new PublishSchoolNoticeFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_school_notice;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_school_dll_title);
    }


    @Override
    protected Message buildMessage(boolean checkContent) {
        // Checked before super.buildMessage, so an empty title toasts and returns null without
        // running the base checks.
        String title = titleInput.getText().toString().trim();
        if (StringUtils.isEmpty(title)) {
            showToast(R.string.publish_school_dll_err_empty_title);
            return null;
        }

        Message message = super.buildMessage(checkContent);
        if (message != null) {
            message.setTitle(title);
            message.setCommentEnabled(commentEnabled ? "1" : "0");
            // A category id that does not parse as a number is dropped silently and the message
            // goes out without a category; "12" becomes 12L.
            if (!StringUtils.isEmpty(categoryId)) {
                try {
                    message.setCategoryId(Long.valueOf(categoryId));
                } catch (NumberFormatException e) {
                    // ignore
                }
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
            // Only a flag of exactly "0" turns comments off; with no saved detail the default true
            // is kept.
            commentEnabled = !"0".equals(detail.getCommentFlag());
        }
        // The checkbox is set here in every case, because onViewCreated only attaches the listener
        // and never sets an initial state.
        commentBox.setChecked(commentEnabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    String categoryId = data.getStringExtra("selected_id_out");
                    String name = data.getStringExtra("text");
                    // A result with an empty id is ignored, so the earlier category stays; a null
                    // name shows as empty text.
                    if (!StringUtils.isEmpty(categoryId)) {
                        this.categoryId = categoryId;
                        this.categoryName = name;
                        categoryValue.setText(StringUtils.nullToEmpty(name));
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
            // Request code 1 is the one handled by the case 1 branch of onActivityResult.
            startActivityForResult(
                    SelectColumn.newIntent(getActivity(), getGroupNumber()),
                    1);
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
        titleInput.setHint(R.string.publish_school_dll_hint_title);

        ((TextView) view.findViewById(R.id.key)).setText(R.string.publish_school_dll_sync_category);
        categoryValue = (TextView) view.findViewById(R.id.value);
        categoryValue.setText(R.string.publish_school_dll_sync_category_def);

        commentBox = (CheckBox) view.findViewById(R.id.chk_is_comment_on);
        // The listener is attached before onActivityCreated calls setChecked, so that call also
        // updates commentEnabled through onCheckedChanged.
        commentBox.setOnCheckedChangeListener(this);
    }
}

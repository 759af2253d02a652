/*
 * Edits the current user's memo about the person given by person_id. onViewCreated fills the text
 * box with the first stored memo for that user and person pair. The OK button writes the trimmed
 * text back through an update on the pmi Uri and closes. Any other click, such as back, closes
 * without saving.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 对一个人（person_id）的备注，保存在 PersonMemoInfo 表
 */
public final class PersonMemoInfoFragment extends BaseFragment implements View.OnClickListener {

    private static final Uri MEMO_URI = Uri.withAppendedPath(MainUris.BASE_URI, "pmi");
    private EditText memoInput;

    public static PersonMemoInfoFragment newInstance(Bundle args) {
        PersonMemoInfoFragment f = new PersonMemoInfoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.search_in_group, container, false);
    }

    /**
     * Built fresh on each call from the current user id and person_id; the load and the save both
     * use it as selection arguments, and the save also writes it as the key columns.
     */
    private String[] keys() {
        return new String[]{UserInfo.getInstance().getUserId(), getArguments().getString("person_id")};
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getString(R.string.person_memo));
        DialogUtils.setupBackButton(view, this);
        DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        memoInput = (EditText) view.findViewById(R.id.text);
        memoInput.setHint(R.string.person_memo);
        ArrayList<String> memo = DbUtils.queryStrings(getActivity(), MEMO_URI, "memo", "userId=? AND pId=?", keys());
        // With no stored memo the box stays empty and shows only the hint.
        if (!memo.isEmpty()) {
            memoInput.setText(memo.get(0));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_img_btn) {
            // The provider inserts the row when the update finds none.
            ContentValues values = new ContentValues();
            values.put("userId", keys()[0]);
            values.put("pId", keys()[1]);
            // Trimmed, so input of only spaces is saved as an empty memo rather than skipped.
            values.put("memo", memoInput.getText().toString().trim());
            getActivity().getContentResolver().update(MEMO_URI, values, "userId=? AND pId=?", keys());
        }
        finish();
    }
}

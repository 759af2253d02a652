/*
 * Lists the group's course units and lets the user pick one, or several when select_mode is 2. In
 * single mode a pick goes through CategoryFragment's row handling. In multi mode the list switches
 * to multiple choice, and the ids in selected_ids_in are checked after each response. The OK image
 * in the title bar then returns the checked courses.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.utils.DialogUtils;

/**
 * 课程：选一门（返回 category_id、category_name），或 select_mode 为 2 时选多门（返回 selected_ids_out 和名字 text）；
 * selected_ids_in 为已选的课程
 */
public final class SelectCourseFragment extends CategoryFragment {

    public static SelectCourseFragment newInstance(Bundle args) {
        SelectCourseFragment f = new SelectCourseFragment();
        f.setArguments(args);
        return f;
    }

    private boolean isMultiSelect() {
        return getArguments().getInt("select_mode") == 2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An explicit title wins over category_name. If both are missing, the default course title
        // is used.
        String title = getArguments().getString("title", getArguments().getString("category_name"));
        DialogUtils.setTitle(this, title != null ? title : getString(R.string.select_course_title));
        if (isMultiSelect()) {
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        }
    }

    @Override
    protected void requestCategories(CategoryRequests requests, String userId, ResponseCallback callback) {
        requests.querySubjectUnits(groupNumber, 0, groupId, "course", callback);
    }

    @Override
    protected void handleResponse(NetEvent event) {
        super.handleResponse(event);
        ArrayList<String> selected = getArguments().getStringArrayList("selected_ids_in");
        // Every row is set explicitly, so rows not in selected_ids_in end up unchecked, and a
        // missing list unchecks them all. Rows match categories by index.
        for (int i = 0; i < categories.size(); i++) {
            list.setItemChecked(i, selected != null && selected.contains(categories.get(i).getId()));
        }
    }

    @Override
    protected void onRowClick(int position) {
        // In multi mode the list toggles the check mark on its own, so the base single pick is
        // skipped.
        if (!isMultiSelect()) {
            super.onRowClick(position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.title_right_img_btn) {
            super.onClick(v);
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if (list.isItemChecked(i)) {
                CategoryData.Category course = categories.get(i);
                ids.add(course.getId());
                // Names are joined with "、"; for example, checking Math and Art gives "Math、Art".
                // With nothing checked the result is an empty id list and empty text.
                names.append(names.length() > 0 ? "、" : "").append(course.getName());
            }
        }
        finishWithResult(new Intent().putStringArrayListExtra("selected_ids_out", ids).putExtra("text", names.toString()));
    }
}

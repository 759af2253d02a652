/*
 * Screen for publishing a course message tied to a chapter, held as a category id and name. Both
 * come from the fragment arguments in onCreate, or from SelectCourseUnit through onActivityResult
 * with RequestCodeSelectCourse, and are shown in the chapter row. A Query loaded for the user and
 * message type can supply a unit name for the title. send requires a chapter and stamps it onto
 * the message built by the base class. It then stores the message like the other publish screens
 * and closes with a null result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.db.entity.Query;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.SelectCourseUnit;
import cn.soldalix.groups.utils.DraftStore;
import cn.jalrovo.gz.zdhp.R;

/**
 * 发布课程消息的界面
 *
 */
public final class CoursePublishFragment extends PublishMessageFragment {

    private TextView categoryView;
    private Query unitQuery;

    /**
     * Kept as text and parsed with Long.valueOf in send, so it must hold a decimal number.
     */
    private String categoryId;
    private String categoryName;

    /**
     * Matched in onActivityResult to recognise the chapter-selection result.
     */
    protected final int RequestCodeSelectCourse = 6;

    /**
     * 创建一个新的 实例
     * @param data 参数
     * @return 实例
     */
    public static CoursePublishFragment create(Bundle data) {
        CoursePublishFragment f = new CoursePublishFragment();
        f.setArguments(data);
        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        return R.layout.publish_course_message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTitle() {

        // The formatted title is used only when the query loaded and its name is non-empty;
        // otherwise the base title applies.
        if (unitQuery != null) {
            String unitName = unitQuery.getName();
            if (!StringUtils.isEmpty(unitName)) {
                return getString(R.string.publish_week_plan_title_fmt, unitName);
            }
        }

        return super.getTitle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is read only if present, so a missing key leaves its field null.
        Bundle data = getArguments();
        if (data.containsKey("category_id")) {
            categoryId = data.getString("category_id");
        }
        if (data.containsKey("category_name")) {
            categoryName = data.getString("category_name");
        }

        // Loaded for the current user and message type. It may be null, which getTitle allows
        // for.
        unitQuery = Query.load(getActivity(), UserInfo.getInstance()
                .getUserId(), getMessageType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasContent() {

        // A chosen chapter counts as content even when the base class finds none.
        if (StringUtils.isEmpty(categoryId)) {
            return super.hasContent();
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void send() {

        // Without a chapter nothing is built or saved.
        if (StringUtils.isEmpty(categoryId)) {
            showToast(R.string.course_message_select_chapter_title);
            return;
        }

        Message mm = buildMessage(true);
        if (mm != null) {

            // The chapter name serves both as the message title and as its category name.
            mm.setTitle(categoryName);
            mm.setCategoryId(Long.valueOf(categoryId));
            mm.setCategoryName(categoryName);
            mm.setGroupNo(getGroupNumber());

            DraftStore.saveDraft(mm);
            fillGroupInfo(mm);
            final MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
            String userId = UserInfo.getInstance().getUserId();
            ClassDetail localMessageId = manager.saveLocalMessage(mm, userId);

            // On a null local copy nothing is sent and the screen stays open; otherwise the
            // attachment check picks background or direct sending.
            if (localMessageId != null) {
                if (mm.getAttachments() != null && !mm.getAttachments().isEmpty()) {
                    SendMessageProcess.getInstance(getActivity())
                            .sendAsync(localMessageId.getId(), localMessageId.getGroupNumber(), userId);
                } else {
                    submitMessage(manager, mm, userId);
                }
                finishWithResult(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any non-OK result, whatever its request code, goes to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case RequestCodeSelectCourse: {
                // A null intent keeps the previous chapter, while a missing extra sets the field
                // to null and the row shows empty text through nullToEmpty.
                if (data != null) {
                    categoryId = data.getStringExtra("category_id");
                    categoryName = data.getStringExtra("category_name");
                    categoryView.setText(StringUtils.nullToEmpty(categoryName));
                }
            } break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chapter_item) {
            // The selection screen is opened for this fragment's group, and its result arrives
            // under RequestCodeSelectCourse.
            startActivityForResult(SelectCourseUnit.newIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName()),
                    RequestCodeSelectCourse);
        } else {
            super.onClick(v);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.chapter_item).setOnClickListener(this);
        categoryView = (TextView) view.findViewById(R.id.chapter);
        // onCreate has already filled categoryName from the arguments, so a preset chapter shows
        // as soon as the view exists.
        if (!StringUtils.isEmpty(categoryName))  {
            categoryView.setText(categoryName);
        }
    }
}

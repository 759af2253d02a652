/*
 * Picks and hosts a publishing fragment chosen by the message_type extra. The static helpers build
 * the intent: newIntent sets group extras, newIntentWithType adds the type, and the put helpers
 * add optional extras in place. onCreate either refuses two types with a toast or adds one
 * fragment tagged "state". A later recreation finds that tag and adds nothing new. Back presses
 * are offered to DialogUtils first.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CompactPublishFragment;
import cn.soldalix.groups.ui.fragment.CoursePublishFragment;
import cn.soldalix.groups.ui.fragment.EncourageSelectFragment;
import cn.soldalix.groups.ui.fragment.PublishMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishSchoolNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishSignMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishTrackSummaryFragment;
import cn.soldalix.groups.ui.fragment.PublishType1002Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1004Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1006Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1007Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1019Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1020Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1034Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1040Fragment;
import cn.soldalix.groups.ui.fragment.PublishType1041Fragment;
import cn.soldalix.groups.ui.fragment.SelectApprovalTypeFragment;
import cn.soldalix.groups.ui.fragment.WeekLogFragment;
import cn.jalrovo.gz.zdhp.R;

/**
 * 发布信息
 */
public class PublishMessage extends MGBaseFragmentActivity {

    /**
     * Without a message_type extra, onCreate falls through to PublishMessageFragment.
     */
    public static Intent newIntent(Context context, String groupId,
                                   String groupNumber, String groupName, String group_type) {
        return new Intent(context, PublishMessage.class).
                putExtra("group_id", groupId).putExtra("group_number", groupNumber).
                putExtra("group_name", groupName).putExtra("group_type", group_type);
    }


    /**
     * Builds on newIntent and adds message_type, which is the value onCreate branches on.
     */
    public static Intent newIntentWithType(Context context, String groupId,
                                           String groupNumber, String groupName, String group_type, String type) {
        Intent intent = newIntent(context, groupId, groupNumber, groupName, group_type);
        intent.putExtra("message_type", type);
        return intent;
    }

    /**
     * This helper and the put helpers below change the intent in place and return nothing. They
     * must be called before the intent is started, because onCreate forwards only the extras
     * present at that point.
     */
    public static void putShowAppsPanelOnStart(Intent intent) {
        intent.putExtra("show_apps_panel_on_start", true);
    }

    public static void putText(Intent intent, String text) {
        intent.putExtra("text", text);
    }

    public static void putImages(Intent intent, String[] images) {
        intent.putExtra("images", images);
    }

    public static void putTitle(Intent intent, String title) {
        intent.putExtra("title", title);
    }

    /**
     * data and msg_id are passed through to the chosen fragment unread by this activity.
     */
    public static void putData(Intent intent, String data) {
        intent.putExtra("data", data);
    }

    public static void putMsgId(Intent intent, String msgId) {
        intent.putExtra("msg_id", msgId);
    }

    @Override
    public void onBackPressed() {
        // If DialogUtils.handleBackPressed returns true the press is consumed; otherwise the
        // default back behaviour runs.
        if (DialogUtils.handleBackPressed(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
            final FragmentManager fm = getSupportFragmentManager();
            // This lookup takes the place of a savedInstanceState check. A fragment restored after
            // recreation keeps the "state" tag, so fg is non-null and no second fragment is added.
            Fragment fg = fm.findFragmentByTag("state");
            String messageType = getIntent().getStringExtra("message_type");
            // For types 1031 and 1013 a toast is shown and finish() is called, and no fragment is
            // added. finish() does not end onCreate early, but the skipped else branch leaves
            // nothing more to run.
            if ("1031".equals(messageType) || "1013".equals(messageType)) {
                showToast(R.string.course_new_msg_toast);
                finish();
            }
            else {
                if (fg == null) {
                    Intent intent = getIntent();
                    // This reads the same extra as messageType above, so both hold the same value.
                    String type = intent.getStringExtra("message_type");
                    BaseFragment fragment;
                    // Each test calls equals on the literal, so a null type matches nothing and
                    // reaches the final else. For example, "1005" selects EncourageSelectFragment,
                    // and both "1001" and "1039" select SelectApprovalTypeFragment.
                    if ("1002".equals(type)) {
                        fragment = PublishType1002Fragment.newInstance(intent.getExtras());
                    }
                    else if ("1004".equals(type)) {
                        fragment = PublishType1004Fragment.newInstance(intent.getExtras());
                    }
                    else if ("1006".equals(type)) {
                        fragment = PublishType1006Fragment.newInstance(intent.getExtras());
                    }
                    else if ("1005".equals(type)) {
                        fragment = EncourageSelectFragment.newInstance(intent.getExtras());
                    } else if ("1001".equals(type) || "1039".equals(type)) {
                        fragment = SelectApprovalTypeFragment.newInstance(intent.getExtras());
                    } else if ("1007".equals(type)) {
                        fragment = PublishType1007Fragment.newInstance(intent.getExtras());
                    } else if ("1019".equals(type)) {
                        fragment =  PublishType1019Fragment.newInstance(intent.getExtras());
                    } else if ("1016".equals(type)) {
                        fragment = PublishNoticeFragment.newInstance(intent.getExtras());
                    } else if ("1020".equals(type)) {
                        fragment = PublishType1020Fragment.newInstance(intent.getExtras());
                    } else if ("1011".equals(type)) {
                        fragment = PublishSchoolNoticeFragment.newInstance(intent.getExtras());
                    } else if ("1033".equals(type)) {
                        fragment = PublishSignMessageFragment.newInstance(intent.getExtras());
                    } else if ("1034".equals(type)) {
                        fragment = PublishType1034Fragment.newInstance(intent.getExtras());
                    } else if ("1035".equals(type)) {
                        fragment = WeekLogFragment.newInstance(intent.getExtras());
                    } else if ("1036".equals(type)) {
                        fragment = PublishTrackSummaryFragment.newInstance(intent.getExtras());
                    } else if ("1037".equals(type)) {
                        // CompactPublishFragment and CoursePublishFragment are built with create
                        // rather than newInstance, but they receive the same extras bundle.
                        fragment = CompactPublishFragment.create(intent.getExtras());
                    } else if ("1040".equals(type)) {
                        fragment = PublishType1040Fragment.newInstance(intent.getExtras());
                    } else if ("1041".equals(type)) {
                        fragment = PublishType1041Fragment.newInstance(intent.getExtras());
                    } else if ("1012".equals(type) || "1029".equals(type) || "1030".equals(type) || "1043".equals(type)) {
                        fragment = CoursePublishFragment.create(intent.getExtras());
                    }
                    else {
                        // Any type not listed above, including a missing one, gets the general
                        // PublishMessageFragment.
                        fragment = PublishMessageFragment.newInstance(intent.getExtras());
                    }
                    // The "state" tag is what the findFragmentByTag call looks for on a later
                    // recreation.
                    fm.beginTransaction().add(R.id.content_frame, fragment, "state").commit();
                }
            }

    }
}

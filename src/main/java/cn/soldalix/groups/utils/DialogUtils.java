/*
 * Shared screen helpers: route the back key to the current fragment, and build progress and
 * confirm dialogs. Others fill title bar views found by id under a root view or a fragment's view,
 * and show toasts for failed requests or unusable groups. The title helpers expect the layout to
 * contain the title_* views they look up.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;

/**
 * 标题栏、对话框和返回键的共用方法
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** 返回键先交给 content_frame 中实现了 BackPressHandler 的界面，它已处理时返回 true */
    public static boolean handleBackPressed(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Returns false when the frame holds no fragment, or one that does not implement
        // BackPressHandler, so the caller knows the key is still unhandled.
        return fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPressed();
    }

    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        // Cancelable, so the back key closes it.
        dialog.setCancelable(true);
        return dialog;
    }

    public static ConfirmDialog createDialog(Activity activity) {
        return new ConfirmDialog(activity);
    }

    /** 放弃编辑的确认框，确定时交给 listener */
    public static ConfirmDialog createExitConfirmDialog(Activity activity, DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = createDialog(activity);
        dialog.setMessage(activity.getString(R.string.exit_confirm_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), listener);
        // The cancel button has no listener; it only closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                null);
        return dialog;
    }

    public static void setTitle(Fragment fragment, String title) {
        ((TextView) fragment.getView().findViewById(R.id.title_text)).setText(title);
    }

    public static void setSubTitle(Fragment fragment, String subTitle) {
        TextView view = (TextView) fragment.getView().findViewById(R.id.title_sub_text);
        view.setText(subTitle);
        // Each call shows the view; nothing here hides it again.
        view.setVisibility(View.VISIBLE);
    }

    public static void setupBackButton(View root, View.OnClickListener listener) {
        root.findViewById(R.id.title_left_img_btn).setOnClickListener(listener);
    }

    /** 显示标题栏右边的按钮 */
    public static void setTitleRightImage(View root, int drawableRes, View.OnClickListener listener) {
        TextView button = (TextView) root.findViewById(R.id.title_right_img_btn);
        // The text is always set to the OK string, and the image is drawn to its left.
        button.setText(R.string.ok);
        button.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /** 显示标题栏右边的文字按钮 */
    public static void setTitleRightText(View root, int textRes, View.OnClickListener listener) {
        TextView button = (TextView) root.findViewById(R.id.title_right_btn);
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /** 请求失败的提示：没有应答时为网络错误，否则为 resId（0 时为操作失败） */
    public static void showResponseError(Fragment fragment, Activity activity, NetEvent event, int resId) {
        // Nothing is shown once the fragment is detached or the activity is gone.
        if (activity == null || !fragment.isAdded()) {
            return;
        }
        // A null event or null data means no answer and shows network_error. Otherwise resId is
        // shown, or action_failed when resId is 0. For example, an event with data and resId 0
        // shows action_failed.
        int message = event == null || event.getData() == null ? R.string.network_error
                : resId != 0 ? resId : R.string.action_failed;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public static void setBackground(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    /** 群组的错误：群组已不可用 */
    public static void showGroupError(Fragment fragment, String groupName) {
        if (fragment.isAdded()) {
            // The group name fills the format string group_error_fmt.
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.group_error_fmt, groupName),
                    Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Shows the soft keyboard for whichever view inside a PublishMessageFragment has focus. Because it
 * runs later as a Runnable, it first returns quietly if the fragment has lost its view or
 * activity, or if nothing has focus.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 为获得焦点的输入框显示软键盘
 */
final class ShowSoftInputRunnable implements Runnable {

    private final PublishMessageFragment fragment;

    ShowSoftInputRunnable(PublishMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        View view = fragment.getView();
        if (view == null || fragment.getActivity() == null) {
            return;
        }
        View focus = view.findFocus();
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}

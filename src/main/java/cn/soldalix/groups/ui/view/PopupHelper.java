/*
 * Tracks one PopupWindow, treating a missing window as not showing. Dismissal happens only while
 * the window is showing, and close does the same as dismissPopup.
 */
package cn.soldalix.groups.ui.view;

import android.widget.PopupWindow;

public final class PopupHelper {

    private PopupWindow popupWindow;

    public final boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public final void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public final void close() {
        dismissPopup();
    }
}

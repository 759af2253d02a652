/*
 * Callbacks for the soft keyboard opening or closing; newState is STATE_SHOWN or STATE_HIDDEN.
 */
package cn.soldalix.groups.ui.view;

/**
 * 软键盘打开或关闭
 */
public interface OnKeyboardChangeListener {

    int STATE_HIDDEN = 0;

    int STATE_SHOWN = 1;

    void onKeyboardStateChanged(int newState);

    void onKeyboardLayout(boolean open, int keyboardHeight, int left, int top, int right);
}

package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 由高度的变化得知软键盘打开或关闭的窗口
 */
public class DetectKeyboardRelativeLayout extends RelativeLayout {

    private OnKeyboardChangeListener listener;

    public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a translucent status bar the window resizes for the keyboard only when it fits
        // the system windows.
        setFitsSystemWindows(true);
    }

    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        this.listener = listener;
    }

    public void disableTranslucentFix() {
        setFitsSystemWindows(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change of more than a quarter of the height is the keyboard opening or closing.
        if (listener == null || oldh == 0 || w != oldw || Math.abs(h - oldh) < oldh / 4) {
            return;
        }
        boolean open = h < oldh;
        listener.onKeyboardStateChanged(open ? OnKeyboardChangeListener.STATE_SHOWN : OnKeyboardChangeListener.STATE_HIDDEN);
        listener.onKeyboardLayout(open, Math.abs(h - oldh), getLeft(), getTop() + h, getRight());
    }
}

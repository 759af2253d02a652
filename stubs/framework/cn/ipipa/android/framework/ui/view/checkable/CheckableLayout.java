/*
 * Stand-in for the cn.ipipa Android framework's CheckableLayout, which can't be had: a small working
 * replacement with only the members this app calls. A list or grid item whose check state drives
 * the checkable child view given to it.
 */
package cn.ipipa.android.framework.ui.view.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableLayout extends FrameLayout implements Checkable {

    private Checkable checkableView;
    private boolean checked;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckableView(Checkable view) {
        checkableView = view;
        if (view != null) {
            view.setChecked(checked);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checkableView != null) {
            checkableView.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}

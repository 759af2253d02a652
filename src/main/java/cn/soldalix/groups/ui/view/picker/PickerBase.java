/*
 * Holds one pick listener for picker layouts; subclasses read it through getOnPickListener to
 * report a choice or ask to be hidden.
 */
package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 选择器：选定后通知 OnPickListener
 */
public class PickerBase extends LinearLayout {

    public interface OnPickListener {
        void onDatePicked();

        void hidePicker();
    }

    /**
     * Null until setOnPickListener is called, so subclasses must check it before use.
     */
    private OnPickListener listener;

    public PickerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPickListener(OnPickListener listener) {
        this.listener = listener;
    }

    protected OnPickListener getOnPickListener() {
        return listener;
    }
}

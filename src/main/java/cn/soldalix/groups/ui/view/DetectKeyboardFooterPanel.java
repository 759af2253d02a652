/*
 * Holds up to three panels below an input field, indexed 0 to 2 in STUB_IDS order. Each panel is
 * inflated from its ViewStub the first time showPanel asks for it, then cached in panels. The
 * owner forwards keyboard events: notifyKeyboardLayout records the keyboard height when it opens,
 * which later sizes shown panels, and notifyKeyboardState hides the panels once the keyboard is
 * shown. A PanelFilter can veto a show, and listeners hear of inflation, showing and hiding.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import cn.jalrovo.gz.zdhp.R;

/**
 * 输入框下方的面板（0 表情、1 应用、2 录音），首次显示时由 ViewStub 创建；软键盘打开时收起，高度与软键盘相同
 */
public class DetectKeyboardFooterPanel extends FrameLayout {

    public interface OnPanelInflatedListener {
        void onPanelInflated(View child, int stubId);
    }

    public interface PanelFilter {
        boolean canShowPanel(int panelId);
    }

    public interface OnPanelChangeListener {
        void onPanelShown(View panel, int panelId);

        void onPanelHidden(int panelId);
    }

    /**
     * Panel index i uses STUB_IDS[i]; panels has the same length, so both arrays share indexes.
     */
    private static final int[] STUB_IDS = {R.id.face_panel_stub, R.id.apps_entry_panel_stub, R.id.record_panel_stub};

    private final View[] panels = new View[STUB_IDS.length];
    private OnPanelInflatedListener inflatedListener;
    private OnPanelChangeListener changeListener;
    private PanelFilter filter;
    private DetectKeyboardRelativeLayout keyboardLayout;
    private int keyboardHeight;

    public DetectKeyboardFooterPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPanelInflatedListener(OnPanelInflatedListener listener) {
        this.inflatedListener = listener;
    }

    public void setOnPanelChangeListener(OnPanelChangeListener listener) {
        this.changeListener = listener;
    }

    public void setPanelFilter(PanelFilter filter) {
        this.filter = filter;
    }

    public void bindKeyboardLayout(DetectKeyboardRelativeLayout layout) {
        this.keyboardLayout = layout;
    }

    /** 该面板在布局中存在 */
    public boolean isPanelEnabled(int id) {
        // After inflation the ViewStub leaves the hierarchy and findViewById no longer finds it,
        // so the cached panel is checked first to keep answering true.
        return panels[id] != null || findViewById(STUB_IDS[id]) != null;
    }

    public void showPanel(int id) {
        if (filter != null && !filter.canShowPanel(id)) {
            return;
        }
        View panel = panels[id];
        if (panel == null) {
            // The first show inflates the stub; the listener then receives the stub id, not the
            // index passed in.
            panel = ((ViewStub) findViewById(STUB_IDS[id])).inflate();
            panels[id] = panel;
            if (inflatedListener != null) {
                inflatedListener.onPanelInflated(panel, STUB_IDS[id]);
            }
        }
        // Stays 0 until the keyboard has opened once; until then the panel keeps its layout
        // height.
        if (keyboardHeight > 0) {
            panel.getLayoutParams().height = keyboardHeight;
        }
        panel.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        if (keyboardLayout != null) {
            // Lays out the bound root again so the new footer height takes effect.
            keyboardLayout.requestLayout();
        }
        if (changeListener != null) {
            changeListener.onPanelShown(panel, id);
        }
    }

    /** 收起所有面板，有面板被收起时返回 true */
    public boolean hideAllPanels() {
        boolean hidden = false;
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] != null && panels[i].getVisibility() == VISIBLE) {
                panels[i].setVisibility(GONE);
                hidden = true;
                if (changeListener != null) {
                    changeListener.onPanelHidden(i);
                }
            }
        }
        // The footer itself is hidden even when no panel was visible; the return value only
        // reports whether one was.
        setVisibility(GONE);
        return hidden;
    }

    public boolean hasVisiblePanel() {
        for (View panel : panels) {
            if (panel != null && panel.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public void notifyKeyboardState(int state) {
        if (state == OnKeyboardChangeListener.STATE_SHOWN) {
            hideAllPanels();
        }
    }

    public void notifyKeyboardLayout(boolean open, int height, int left, int top, int right) {
        if (open) {
            keyboardHeight = height;
        }
    }
}

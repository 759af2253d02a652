/*
 * Draws a vertical bar of letters on the right and a large centred letter that stays hidden until
 * touched. Every touch event maps its y position to a section. While the finger is down, the
 * overlay shows that section and OnSectionListener is told. On release a SectionIndexRunnable
 * given the overlay is posted to run after 500 ms.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 字母索引：按住一个字母时在中间显示它，并通知 OnSectionListener；松开半秒后隐藏
 */
public class SectionIndexerView extends FrameLayout {

    /** 选中了一个字母 */
    public interface OnSectionListener {
        void onSectionSelected(String section);
    }

    /** 中间显示的字母 */
    static final class IndexOverlay {

        private final TextView view;

        IndexOverlay(TextView view) {
            this.view = view;
        }

        void show(String section) {
            view.setText(section);
            view.setVisibility(VISIBLE);
        }

        void hide() {
            view.setVisibility(GONE);
        }
    }

    private static final String[] SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("");

    private final LinearLayout bar;
    private final IndexOverlay overlay;
    private Runnable hider;
    private OnSectionListener listener;

    public SectionIndexerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        for (String section : SECTIONS) {
            TextView letter = new TextView(context);
            letter.setText(section);
            bar.addView(letter);
        }
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        TextView center = new TextView(context);
        center.setTextSize(48);
        center.setVisibility(GONE);
        addView(center, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        overlay = new IndexOverlay(center);
    }

    public void setOnSectionListener(OnSectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view's height is split into SECTIONS.length equal bands; the divisor is at least 1,
        // so an unmeasured view still gives a finite index.
        int index = (int) (event.getY() * SECTIONS.length / Math.max(getHeight(), 1));
        // Clamped, so dragging above the top or below the bottom selects the first or last
        // section.
        String section = SECTIONS[Math.max(0, Math.min(SECTIONS.length - 1, index))];
        // Cancels any pending hide, so touching again within the delay keeps the overlay up.
        removeCallbacks(hider);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The section is ignored on release; only the delayed runnable is scheduled.
            hider = new SectionIndexRunnable(overlay);
            postDelayed(hider, 500);
        } else {
            overlay.show(section);
            if (listener != null) {
                listener.onSectionSelected(section);
            }
        }
        return true;
    }
}

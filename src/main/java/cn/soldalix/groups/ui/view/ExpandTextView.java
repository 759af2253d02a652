/*
 * Each measure stores its width MeasureSpec in one static field shared by all instances, readable
 * through getMaxWidthSpec.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 信息内容的文字：记下最近一次量得的宽度，文字中的图片不宽于它
 */
public class ExpandTextView extends TextView {

    private static int maxWidthSpec = -1;

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 最近一次的宽度 MeasureSpec，没有时为 -1 */
    public static int getMaxWidthSpec() {
        return maxWidthSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is a packed mode and size, not a pixel width, and the instance measured last wins.
        maxWidthSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

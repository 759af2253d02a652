/*
 * A frame holding a progress spinner that starts hidden, so its owner must make it visible while
 * loading.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 列表顶部的载入中提示
 */
public class HeaderView extends FrameLayout {

    public HeaderView(Context context) {
        super(context);
        addView(new ProgressBar(context));
        setVisibility(GONE);
    }
}

/*
 * Wraps the entry grid with id pager and passes category lists to it. A null list is treated as
 * empty, so the grid is cleared rather than left showing old entries.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.db.DbUtils;

/**
 * 应用面板
 */
public class AppsEntryPanel extends FrameLayout {

    public AppsEntryPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsEntryViewPager getPager() {
        return (AppsEntryViewPager) findViewById(R.id.pager);
    }

    public void setEntries(ArrayList<DbUtils.CategoryInfo> entries) {
        getPager().setEntries(entries != null ? entries : new ArrayList<DbUtils.CategoryInfo>());
    }
}

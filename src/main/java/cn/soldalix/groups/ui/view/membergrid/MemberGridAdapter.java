/*
 * Abstract data for MemberGridExtGridView. setGridAdapter calls attach; after that getGridMode
 * reports that grid's mode, and before it returns 0.
 */
package cn.soldalix.groups.ui.view.membergrid;

import android.view.View;
import android.view.ViewGroup;

/**
 * MemberGridExtGridView 的数据
 */
public abstract class MemberGridAdapter {

    private MemberGrid grid;

    public abstract int getItemCount();

    public abstract Object getItemAt(int position);

    public abstract View createItemView(View convertView, ViewGroup parent, int position);

    void attach(MemberGrid grid) {
        this.grid = grid;
    }

    /** 所在网格的模式 */
    public int getGridMode() {
        return grid != null ? grid.getMode() : 0;
    }
}

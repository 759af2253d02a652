package cn.soldalix.groups.ui.view.membergrid;

import android.view.View;

/**
 * 成员（或图片）的网格。模式位：1 显示“添加”格，2 显示“删除”格，4 删除状态
 */
public interface MemberGrid {

    /** 动作：0 添加，1 进入删除状态，2 点击一项 */
    interface OnItemActionListener {
        boolean onItemAction(MemberGrid grid, int position, int action, View view, Object item);
    }

    int getMode();

    void setMode(int mode);

    void refresh();
}

/*
 * Abstract data that MembersGridView's inner adapter forwards to; its getView takes convertView
 * before position.
 */
package cn.soldalix.groups.ui.view.membergrid;

import android.view.View;
import android.view.ViewGroup;

/**
 * MembersGridView 的数据
 */
public abstract class MemberGridBaseAdapter {

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract View getView(View convertView, ViewGroup parent, int position);
}

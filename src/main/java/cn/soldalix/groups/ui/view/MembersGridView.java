/*
 * Four-column grid whose inner BaseAdapter forwards count, items and views to a
 * MemberGridBaseAdapter set with setMemberAdapter. initView attaches the adapter, and refresh
 * redraws after the data changes.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.soldalix.groups.ui.view.membergrid.MemberGridBaseAdapter;

/**
 * 成员（或群组）的网格
 */
public class MembersGridView extends GridView {

    private MemberGridBaseAdapter memberAdapter;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // With no member adapter set the grid shows no cells, so getItem and getView are not
            // reached.
            return memberAdapter != null ? memberAdapter.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return memberAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return memberAdapter.getView(convertView, parent, position);
        }
    };

    public MembersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 每行四格 */
    public void initView() {
        setNumColumns(4);
        setAdapter(adapter);
    }

    public void setMemberAdapter(MemberGridBaseAdapter memberAdapter) {
        // Does not redraw by itself; call refresh after setting a new adapter.
        this.memberAdapter = memberAdapter;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }
}

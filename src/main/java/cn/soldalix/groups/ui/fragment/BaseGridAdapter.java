/*
 * Adapts a list of TextPart members for the member grid. The grid asks for counts, items and views
 * through the MemberGridAdapter overrides, which delegate to getItem and getView here. Each cell
 * shows the member's name and an avatar loaded through the image cache, with the selection
 * checkbox hidden.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.transport.data.TextPart;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.ImageCacheHolder;

/**
 * 成员网格：每格头像和名字
 */
public class BaseGridAdapter extends MemberGridAdapter {

    /** 一格的视图 */
    public static class ViewHolder {
        public ImageView icon;
        public TextView name;
    }

    private final LayoutInflater inflater;
    private final String userId;
    private List<TextPart> items;

    public BaseGridAdapter(Context context, String userId) {
        this.inflater = LayoutInflater.from(context);
        this.userId = userId;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setItems(List<TextPart> items) {
        this.items = items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list, before setItems or after it is set to null, reads as an empty grid instead
        // of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public View createItemView(View convertView, ViewGroup parent, int position) {
        return getView(convertView, parent, position);
    }

    public View getView(View convertView, ViewGroup parent, int position) {
        // Reuses the given cell when there is one; otherwise it inflates a new cell without
        // attaching it to the parent.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.grid_item_select, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.name = (TextView) view.findViewById(R.id.name);
        // The cell layout contains a checkbox, and this grid always hides it, including on reused
        // cells.
        view.findViewById(R.id.checkbox).setVisibility(View.GONE);
        // getItem reads the list directly, so this relies on the grid asking only for positions
        // below getItemCount.
        TextPart item = (TextPart) getItem(position);
        holder.name.setText(item.getName());
        ImageCacheHolder.loadAvatar(holder.icon, item.getAvatar());
        return view;
    }
}

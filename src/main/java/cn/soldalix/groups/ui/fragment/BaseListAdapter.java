/*
 * Backs a ListView with header rows first and member rows after them, in one flat list that
 * setItems rebuilds. The view type depends only on class: any TextPart is a member row (type 1)
 * and anything else is a header row (type 0). Only member rows are enabled unless a subclass
 * overrides isItemSelectable. Member rows reuse their views through a ViewHolder tag and then call
 * bindItem, so subclasses can fill in the checkbox.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.transport.data.TextPart;

/**
 * 成员列表：先是标题行（类型 0），然后每个成员一行（类型 1）
 */
public class BaseListAdapter extends BaseAdapter {

    /** 成员行的视图 */
    public static class ViewHolder {
        public TextView name;
        public CheckBox checkBox;
    }

    private final LayoutInflater inflater;
    /**
     * Holds mixed element types, always headers first and then members, in the order setItems adds
     * them.
     */
    private final List<Object> items = new ArrayList<Object>();
    /**
     * Only stored here; subclasses read it through isMultiSelect.
     */
    private boolean multiSelect;

    public BaseListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<HeaderItem> headers, List<TextPart> members) {
        // Clearing first makes each call replace the whole list; a null argument simply leaves
        // that part out.
        items.clear();
        if (headers != null) {
            items.addAll(headers);
        }
        if (members != null) {
            items.addAll(members);
        }
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values from getItemViewType, so ListView recycles header and member
        // views in separate pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof TextPart ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return isItemSelectable(position, getItemViewType(position));
    }

    protected boolean isItemSelectable(int position, int itemViewType) {
        return itemViewType == 1;
    }

    /** 成员行显示之后，子类可再设置 */
    protected void bindItem(TextPart item, ViewHolder holder) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            // Header rows are plain TextViews showing the item's toString; a recycled convertView
            // here is always a header view because recycling is per type.
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(String.valueOf(getItem(position)));
            return view;
        }
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_member, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            view.setTag(holder);
        } else {
            // Recycled member rows keep the holder set when they were inflated, so findViewById
            // runs only once per row view.
            holder = (ViewHolder) view.getTag();
        }
        TextPart item = (TextPart) getItem(position);
        holder.name.setText(item.getName());
        bindItem(item, holder);
        return view;
    }
}

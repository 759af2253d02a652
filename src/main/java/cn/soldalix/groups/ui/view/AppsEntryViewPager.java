/*
 * Grid of entries, each drawn as a centered TextView with an icon above its name. Entries are
 * plain objects: a PagerItemProvider set beforehand supplies each one's name and icon resource. A
 * tap hands the raw entry to the OnEntryClickListener, if one is set.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 应用入口：每个入口一格，显示图标和名字
 */
public class AppsEntryViewPager extends GridView implements AdapterView.OnItemClickListener {

    public interface OnEntryClickListener {
        void onEntryClick(Object info);
    }

    /** 入口的 id、名字和图标 */
    public interface PagerItemProvider {
        String getItemId(Object item);

        String getItemName(Object item);

        String getItemIconUrl(Object item);

        int getItemIconResId(Object item);
    }

    private PagerItemProvider provider;
    private OnEntryClickListener listener;

    public AppsEntryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    /**
     * Must be set before the grid draws, because getView calls the provider without a null check.
     */
    public void setEntryAdapter(PagerItemProvider provider) {
        this.provider = provider;
    }

    public void setOnEntryClickListener(OnEntryClickListener listener) {
        this.listener = listener;
    }

    public void setEntries(ArrayList<?> entries) {
        // The entries are copied into a new list, so later changes to the caller's list don't
        // reach the grid. Resource id 0 is never inflated, because getView builds its own views.
        setAdapter(new ArrayAdapter<Object>(getContext(), 0, new ArrayList<Object>(entries)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
                Object item = getItem(position);
                view.setGravity(Gravity.CENTER);
                view.setText(provider.getItemName(item));
                // The icon resource goes in the top slot, which places it above the text.
                view.setCompoundDrawablesWithIntrinsicBounds(0, provider.getItemIconResId(item), 0, 0);
                return view;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onEntryClick(parent.getItemAtPosition(position));
        }
    }
}

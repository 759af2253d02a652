/*
 * Forwards adapter item clicks to an ItemClickListener, passing the item at the clicked position
 * together with the tag fixed at construction. Clicks are ignored when no listener was given.
 */
package cn.soldalix.groups.ui.view;

import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.widget.AdapterView;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {

    private SparseArrayCompat<ClickItem> itemCache;
    private ItemClickListener itemClickListener;
    private Object callbackTag;

    public ItemClickHandler(ItemClickListener itemClickListener, Object callbackTag) {
        this.itemClickListener = itemClickListener;
        this.callbackTag = callbackTag;
    }

    public final void clearCache() {
        // Guarded because the cache may never have been created; clearing then does nothing.
        if (itemCache != null) {
            itemCache.clear();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemClickListener != null) {

            // The adapter's items must be ClickItem instances, or this cast throws
            // ClassCastException.
            ClickItem item = (ClickItem) parent.getItemAtPosition(position);

            itemClickListener.onItemChosen(item, callbackTag);
        }
    }

    public static final class ClickItem {

        private int position;

        public final int getPosition() {
            return this.position;
        }
    }

    public interface ItemClickListener {
        void onItemChosen(ClickItem item, Object callbackTag);
    }
}

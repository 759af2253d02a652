/*
 * Builds category items for built-in app entries that carry a drawable resource ID, and adapts any
 * CategoryInfo for a pager through PagerItemProvider.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.logic.db.DbUtils.CategoryInfo;
import cn.soldalix.groups.ui.view.AppsEntryViewPager.PagerItemProvider;

public final class AppEntry extends CategoryInfo {

    private int iconResId;

    /**
     * The id doubles as the value getEntryType returns, and resName becomes the display name.
     */
    public static AppEntry create(String id, String resName, int iconResId) {
        final AppEntry e = new AppEntry();
        e.setId(id);
        e.setName(resName);
        e.iconResId = iconResId;
        return e;
    }

    /** 入口的类型：create 时给的 id */
    public String getEntryType() {
        return getId();
    }

    public int getIconResId() {
        return iconResId;
    }

    public static final class AppEntryPagerAdapter implements PagerItemProvider {

        @Override
        public String getItemId(Object item) {
            return ((CategoryInfo)item).getId();
        }

        @Override
        public String getItemName(Object item) {
            return ((CategoryInfo)item).getName();
        }

        @Override
        public String getItemIconUrl(Object item) {
            return ((CategoryInfo)item).getIconUrl();
        }

        @Override
        public int getItemIconResId(Object item) {
            // Items that are not CategoryInfo throw ClassCastException here and in the other
            // getters; a plain CategoryInfo gives 0, an AppEntry its stored resource ID.
            final CategoryInfo info = (CategoryInfo) item;
            if (info instanceof AppEntry) {
                return ((AppEntry)info).getIconResId();
            }
            return 0;
        }
    }

}

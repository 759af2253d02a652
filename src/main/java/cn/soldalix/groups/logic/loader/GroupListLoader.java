/*
 * Loads, off the main thread, one user's groups whose type is in a given list, returning number,
 * name and avatar in ascending _id order. onStartLoading registers a content observer on the group
 * Uri and forces a load. A change reported under that Uri makes the observer request a fresh load,
 * and onReset unregisters it. loadInBackground calls prepareQuery before each query, so a subclass
 * can override it to change the filter.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;

import cn.soldalix.groups.logic.db.MainUris;

/**
 * 用户的某些类型的群组（MGroup 表），表变化时重新载入
 */
public class GroupListLoader extends AsyncTaskLoader<ArrayList<GroupListLoader.GroupItem>> {

    /** 一个群组 */
    public static final class GroupItem {

        private final String id;
        private final String name;
        private final String avatar;

        GroupItem(String id, String name, String avatar) {
            this.id = id;
            this.name = name;
            this.avatar = avatar;
        }

        /** 群组的号码 */
        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    /**
     * userId and types are fixed at construction; selection and selectionArgs are rebuilt from
     * them by prepareQuery.
     */
    protected final String userId;
    protected final String[] types;
    protected String selection;
    protected String[] selectionArgs;
    /**
     * ForceLoadContentObserver calls onContentChanged, which triggers a reload while the loader is
     * started.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public GroupListLoader(Context context, String userId, String[] types) {
        super(context);
        this.userId = userId;
        this.types = types;
    }

    /** 查询之前设置 selection 和 selectionArgs */
    protected void prepareQuery() {
        // This builds one placeholder per type. For example, types {"a","b"} give "MGroup.userId=?
        // AND MGroup.type IN (?,?)" with args {userId, "a", "b"}.
        selection = "MGroup.userId=? AND MGroup.type IN (" + TextUtils.join(",", java.util.Collections.nCopies(types.length, "?")) + ")";
        // One extra slot is reserved so that userId binds to the first placeholder, ahead of the
        // copied types.
        selectionArgs = new String[types.length + 1];
        selectionArgs[0] = userId;
        System.arraycopy(types, 0, selectionArgs, 1, types.length);
    }

    @Override
    public ArrayList<GroupItem> loadInBackground() {
        prepareQuery();
        ArrayList<GroupItem> items = new ArrayList<GroupItem>();
        Cursor c = getContext().getContentResolver().query(MainUris.Group.CONTENT_URI,
                new String[]{"number", "name", "avatar"}, selection, selectionArgs, "_id ASC");
        // A null cursor leaves the list empty rather than returning null.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    items.add(new GroupItem(c.getString(0), c.getString(1), c.getString(2)));
                }
            } finally {
                c.close();
            }
        }
        return items;
    }

    @Override
    protected void onStartLoading() {
        // notifyForDescendants is true, so changes reported on paths below the group Uri also
        // trigger a reload.
        getContext().getContentResolver().registerContentObserver(MainUris.Group.CONTENT_URI, true, observer);
        forceLoad();
    }

    @Override
    protected void onReset() {
        // Unregisters the observer, so content changes no longer trigger loads after reset.
        getContext().getContentResolver().unregisterContentObserver(observer);
    }
}

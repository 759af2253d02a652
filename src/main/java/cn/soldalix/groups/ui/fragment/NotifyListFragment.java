/*
 * Lists a group's notifications for the current user from its tip Uri, newest cTime first. Each
 * row is the title and content joined by a full-width colon, or the content alone when the title
 * is null. After listing, every unread row for the user is marked read, so a show_only_new view
 * opened again shows none of them.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;

/**
 * 群组中收到的通知，新的在前；show_only_new 时只有未读的
 */
public final class NotifyListFragment extends TextListFragment {

    public static NotifyListFragment newInstance(Bundle args) {
        NotifyListFragment f = new NotifyListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.notify_list_title);
    }

    @Override
    protected void show() {
        String selection = getArguments().getBoolean("show_only_new") ? "userId=? AND st=0" : "userId=?";
        Uri uri = MessageManager.getMessageTipUri(getArguments().getString("group_number"));
        String[] userId = new String[]{UserInfo.getInstance().getUserId()};
        Cursor c = getActivity().getContentResolver().query(uri, new String[]{"title", "content"}, selection, userId, "cTime DESC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    adapter.add(c.getString(0) != null ? c.getString(0) + "：" + c.getString(1) : c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        // 列出的通知已不再是新的
        ContentValues seen = new ContentValues(1);
        seen.put("st", 1);
        // Runs in both modes, and also when the query returned no cursor.
        getActivity().getContentResolver().update(uri, seen, "userId=? AND st=0", userId);
    }
}

/*
 * Lists the current user's sessions of one type, newest mTime first, each shown as the session
 * name, a full-width colon and the last message content. group_number, when present, limits the
 * list to that group. Subclasses can change the Uri and the type through getSessionUri and
 * getSessionType.
 */
package cn.soldalix.groups.ui.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.MainUris;

/**
 * 群组中的单聊会话，各带最后一条信息
 */
public class PSessionListFragment extends TextListFragment {

    public static PSessionListFragment newInstance(Bundle args) {
        PSessionListFragment f = new PSessionListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.session_list_title);
    }

    /** 会话和最后一条信息的地址 */
    protected Uri getSessionUri() {
        return Uri.withAppendedPath(MainUris.BASE_URI, "is/join_last_msg");
    }

    /** 列出的会话类型：单聊 1009 */
    protected String getSessionType() {
        return "1009";
    }

    @Override
    protected void show() {
        String userId = UserInfo.getInstance().getUserId();
        // A missing arguments Bundle or group_number drops the gno condition and the fourth
        // selection argument; the user id is passed twice in both cases.
        String groupNumber = getArguments() != null ? getArguments().getString("group_number") : null;
        // The first argument binds the user id in the provider's joined subquery.
        Cursor c = getActivity().getContentResolver().query(getSessionUri(),
                new String[]{"IMSession.name", "IMMsg.content"},
                groupNumber != null ? "IMSession.userId=? AND IMSession.type=? AND IMSession.gno=?" : "IMSession.userId=? AND IMSession.type=?",
                groupNumber != null ? new String[]{userId, userId, getSessionType(), groupNumber} : new String[]{userId, userId, getSessionType()},
                "IMSession.mTime DESC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Concatenation would print null for a session with no last message, so an
                    // empty string is used instead.
                    adapter.add(c.getString(0) + "：" + (c.getString(1) != null ? c.getString(1) : ""));
                }
            } finally {
                c.close();
            }
        }
    }
}

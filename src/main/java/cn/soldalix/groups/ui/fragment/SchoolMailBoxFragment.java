/*
 * Configures the shared session list for the mail box. It supplies a title, a path under
 * MainUris.BASE_URI that joins each session with its last mail, and the session type string
 * "1038".
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.db.MainUris;

/**
 * 校长信箱：信箱中的会话，各带最后一封信
 */
public final class SchoolMailBoxFragment extends PSessionListFragment {

    public static SchoolMailBoxFragment newInstance(Bundle args) {
        SchoolMailBoxFragment f = new SchoolMailBoxFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.school_mail_box_title);
    }

    @Override
    protected Uri getSessionUri() {
        return Uri.withAppendedPath(MainUris.BASE_URI, "is/join_last_mb");
    }

    @Override
    protected String getSessionType() {
        return "1038";
    }
}

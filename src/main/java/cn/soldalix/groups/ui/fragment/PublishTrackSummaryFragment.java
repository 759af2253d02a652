/*
 * Publishes a track summary using the base publish form, and only supplies its own title, hint and
 * empty-content error strings.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;

public final class PublishTrackSummaryFragment extends PublishMessageFragment {

    public static PublishTrackSummaryFragment newInstance(Bundle args) {
        PublishTrackSummaryFragment f = new PublishTrackSummaryFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_track_summary_title);
    }

    @Override
    protected int getHintRes() {
        return R.string.summary_content_hint;
    }

    @Override
    protected int getEmptyErrorRes() {
        return R.string.summary_content_empty_toast;
    }
}

/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1019 类信息
 */
public final class PublishType1019Fragment extends PublishMessageFragment {

    public static PublishType1019Fragment newInstance(Bundle args) {
        PublishType1019Fragment f = new PublishType1019Fragment();
        f.setArguments(args);
        return f;
    }
}

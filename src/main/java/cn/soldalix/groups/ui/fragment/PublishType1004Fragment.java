/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1004 类信息
 */
public final class PublishType1004Fragment extends PublishMessageFragment {

    public static PublishType1004Fragment newInstance(Bundle args) {
        PublishType1004Fragment f = new PublishType1004Fragment();
        f.setArguments(args);
        return f;
    }
}

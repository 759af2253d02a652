/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1020 类信息
 */
public final class PublishType1020Fragment extends PublishMessageFragment {

    public static PublishType1020Fragment newInstance(Bundle args) {
        PublishType1020Fragment f = new PublishType1020Fragment();
        f.setArguments(args);
        return f;
    }
}

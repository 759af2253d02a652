/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1006 类信息
 */
public final class PublishType1006Fragment extends PublishMessageFragment {

    public static PublishType1006Fragment newInstance(Bundle args) {
        PublishType1006Fragment f = new PublishType1006Fragment();
        f.setArguments(args);
        return f;
    }
}

/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1041 类信息
 */
public final class PublishType1041Fragment extends PublishMessageFragment {

    public static PublishType1041Fragment newInstance(Bundle args) {
        PublishType1041Fragment f = new PublishType1041Fragment();
        f.setArguments(args);
        return f;
    }
}

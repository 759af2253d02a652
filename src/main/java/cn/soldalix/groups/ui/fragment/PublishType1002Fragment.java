/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1002 类信息
 */
public final class PublishType1002Fragment extends PublishMessageFragment {

    public static PublishType1002Fragment newInstance(Bundle args) {
        PublishType1002Fragment f = new PublishType1002Fragment();
        f.setArguments(args);
        return f;
    }
}

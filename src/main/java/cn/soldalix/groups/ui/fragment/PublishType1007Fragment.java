/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1007 类信息
 */
public final class PublishType1007Fragment extends PublishMessageFragment {

    public static PublishType1007Fragment newInstance(Bundle args) {
        PublishType1007Fragment f = new PublishType1007Fragment();
        f.setArguments(args);
        return f;
    }
}

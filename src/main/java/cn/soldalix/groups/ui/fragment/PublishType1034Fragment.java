/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1034 类信息
 */
public final class PublishType1034Fragment extends PublishMessageFragment {

    public static PublishType1034Fragment newInstance(Bundle args) {
        PublishType1034Fragment f = new PublishType1034Fragment();
        f.setArguments(args);
        return f;
    }
}

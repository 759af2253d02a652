/*
 * Publishes through PublishMessageFragment with nothing overridden; newInstance only attaches the
 * given arguments Bundle to a new instance.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

/**
 * 发布 1040 类信息
 */
public final class PublishType1040Fragment extends PublishMessageFragment {

    public static PublishType1040Fragment newInstance(Bundle args) {
        PublishType1040Fragment f = new PublishType1040Fragment();
        f.setArguments(args);
        return f;
    }
}

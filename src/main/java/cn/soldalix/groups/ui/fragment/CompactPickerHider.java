/*
 * Runnable that hides the contract screen's date picker if it is showing. CompactPublishFragment
 * posts it to the picker when a page is selected, so it runs later on the picker's message queue.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

/**
 * 隐藏合同发布界面中正在显示的日期选择器
 */
final class CompactPickerHider implements Runnable
{
    final CompactPublishFragment fragment;

    CompactPickerHider(CompactPublishFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        if (fragment.datePicker != null && fragment.datePicker.getVisibility() == View.VISIBLE) {
            fragment.datePicker.setVisibility(View.GONE);
        }
    }
}

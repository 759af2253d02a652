/*
 * Cancels a pending request when its dialog is cancelled, by calling cancel on the RequestHandle
 * given at construction; the GroupEntryFragment reference is stored alongside it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

import cn.soldalix.groups.utils.RequestHandle;

/**
 * {@link android.content.DialogInterface.OnCancelListener} 的实现类
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final GroupEntryFragment fragment;
    final RequestHandle handle;

    DialogCancelListener(GroupEntryFragment groupEntryFragment, RequestHandle handle) {
        this.fragment = groupEntryFragment;
        this.handle = handle;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        handle.cancel();
    }
}

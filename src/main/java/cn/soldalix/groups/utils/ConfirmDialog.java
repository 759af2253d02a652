package cn.soldalix.groups.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 确认对话框
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }
}

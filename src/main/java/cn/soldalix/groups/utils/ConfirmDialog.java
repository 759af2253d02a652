/*
 * A plain dialog with a message line over a row of buttons. Each setButton call appends one button
 * whose click calls the given listener, when present, with this dialog and its which value, then
 * dismisses the dialog.
 */
package cn.soldalix.groups.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 确认对话框：一段文字和几个按钮（id 同 AlertDialog 的 button1 到 button3），按下按钮时通知它的监听者（可为 null）并关闭
 */
public class ConfirmDialog extends Dialog {

    private final TextView messageView;
    private final LinearLayout buttons;

    public ConfirmDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(context);
        buttons = new LinearLayout(context);
        content.addView(messageView);
        content.addView(buttons);
        setContentView(content);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setButton(final int which, String text, final DialogInterface.OnClickListener listener) {
        Button button = new Button(getContext());
        // which is a DialogInterface.BUTTON_* value: -1 yields button1's id, -2 one more, and -3
        // two more.
        button.setId(android.R.id.button1 - 1 - which);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(ConfirmDialog.this, which);
                }
                // Dismissal happens even without a listener, so every button closes the dialog.
                dismiss();
            }
        });
        buttons.addView(button);
    }
}

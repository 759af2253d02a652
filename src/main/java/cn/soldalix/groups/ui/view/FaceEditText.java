/*
 * Edit field whose watcher, once enableFaceInput registers it, redraws face expressions as image
 * spans after each change and reports a typed '@' or '#' to OnSpecialCharListener. onTextChanged
 * records where a single character was typed, and afterTextChanged consumes that position. The
 * static helpers edit the text at the cursor and treat a face image as one unit when deleting.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.soldalix.groups.utils.DraftStore;

/**
 * 可输入表情的输入框：表情文字显示为图片，输入 "@" 或 "#" 时通知 OnSpecialCharListener
 */
public class FaceEditText extends EditText implements TextWatcher {

    public interface OnSpecialCharListener {
        void onAtInput(int position);

        void onTopicInput(int position);
    }

    private FaceResources.Size faceSize;
    private OnSpecialCharListener specialCharListener;
    /**
     * Index of the character typed in the current change, or -1 when the change was not a single
     * insertion.
     */
    private int typedPosition = -1;

    public FaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFaceSize(FaceResources.Size faceSize) {
        this.faceSize = faceSize;
    }

    public void enableFaceInput() {
        addTextChangedListener(this);
    }

    public void setOnSpecialCharListener(OnSpecialCharListener listener) {
        this.specialCharListener = listener;
    }

    /** 删除光标前的一个字或一个表情 */
    public static void deleteBackward(FaceEditText edit) {
        Editable text = edit.getText();
        int end = edit.getSelectionStart();
        if (end <= 0) {
            return;
        }
        int start = end - 1;
        // A face is one ImageSpan over its whole expression, and if one ends at the cursor the
        // delete widens to its start: with a four-character face at 2..6 and the cursor at 6, all
        // of 2..6 is removed.
        for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
            if (text.getSpanEnd(span) == end) {
                start = Math.min(start, text.getSpanStart(span));
            }
        }
        text.delete(start, end);
    }

    /** 在光标处插入表情 */
    public static void insertFace(FaceEditText edit, String expression) {
        int start = Math.max(edit.getSelectionStart(), 0);
        int end = Math.max(edit.getSelectionEnd(), 0);
        // The selection can run backwards and is -1 when absent, so both ends are clamped to 0 and
        // ordered before replacing.
        edit.getText().replace(Math.min(start, end), Math.max(start, end), expression);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only a single typed character opens a picker, not pasted or inserted text.
        typedPosition = before == 0 && count == 1 ? start : -1;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // All old image spans are removed first; then the spans from the rebuilt face text are set
        // at the same offsets in s.
        if (faceSize != null) {
            for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
                s.removeSpan(span);
            }
            SpannableString faces = DraftStore.buildFaceText(getContext(), s.toString(), faceSize);
            for (ImageSpan span : faces.getSpans(0, faces.length(), ImageSpan.class)) {
                s.setSpan(span, faces.getSpanStart(span), faces.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        int position = typedPosition;
        // Cleared before the listener runs, so a typed character is reported at most once.
        typedPosition = -1;
        if (position >= 0 && position < s.length() && specialCharListener != null) {
            if (s.charAt(position) == '@') {
                specialCharListener.onAtInput(position);
            } else if (s.charAt(position) == '#') {
                specialCharListener.onTopicInput(position);
            }
        }
    }
}

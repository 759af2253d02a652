/*
 * Frame holding a single EditText built in the constructor; the bar watches its own field and
 * passes the trimmed text to OnSearchListener after every change.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.jalrovo.gz.zdhp.R;

/**
 * 搜索框：文字变化时通知 OnSearchListener
 */
public class SearchBar extends FrameLayout implements TextWatcher {

    public interface OnSearchListener {
        void onQueryChanged(String query);
    }

    private final EditText editText;
    private OnSearchListener listener;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setHint(R.string.search);
        editText.addTextChangedListener(this);
        addView(editText);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            // Fires for typed and programmatic changes alike. Whitespace-only input arrives as an
            // empty query, and nothing is sent while no listener is set.
            listener.onQueryChanged(s.toString().trim());
        }
    }
}

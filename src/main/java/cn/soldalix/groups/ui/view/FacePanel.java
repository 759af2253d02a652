/*
 * Grid of every expression in FaceResources.EXPRESSIONS followed by one delete cell, filled only
 * when loadFaces is called. The adapter draws each cell as an ImageView. onItemClick maps a
 * position back to an expression for OnFaceClickListener or, for the last cell, calls
 * OnFaceDeleteListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.jalrovo.gz.zdhp.R;

/**
 * 表情面板：每个表情一格，最后一格删除
 */
public class FacePanel extends GridView implements AdapterView.OnItemClickListener {

    public interface OnFaceDeleteListener {
        void onFaceDelete();
    }

    public interface OnFaceClickListener {
        void onFaceClick(String expression);
    }

    private OnFaceDeleteListener deleteListener;
    private OnFaceClickListener clickListener;

    public FacePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadFaces() {
        // One slot longer than the expression list; the extra last slot stays null and marks the
        // delete cell.
        String[] items = new String[FaceResources.EXPRESSIONS.length + 1];
        System.arraycopy(FaceResources.EXPRESSIONS, 0, items, 0, FaceResources.EXPRESSIONS.length);
        // Resource id 0 is never inflated, because getView is overridden and builds or reuses an
        // ImageView itself.
        setAdapter(new ArrayAdapter<String>(getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                String item = getItem(position);
                view.setImageResource(item != null ? FaceResources.getDrawable(item) : R.drawable.ic_del);
                view.setContentDescription(item != null ? item : getContext().getString(R.string.delete));
                return view;
            }
        });
        setOnItemClickListener(this);
    }

    public void setOnFaceDeleteListener(OnFaceDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setOnFaceClickListener(OnFaceClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the expression count are faces; the only other position is the trailing
        // delete cell.
        if (position < FaceResources.EXPRESSIONS.length) {
            if (clickListener != null) {
                clickListener.onFaceClick(FaceResources.EXPRESSIONS[position]);
            }
        } else if (deleteListener != null) {
            deleteListener.onFaceDelete();
        }
    }
}

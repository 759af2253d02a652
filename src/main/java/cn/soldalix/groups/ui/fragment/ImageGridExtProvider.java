/*
 * Supplies the extra cells of the image grid in PublishMessageFragment: createExtView builds a
 * centred TextView that reads add in MODE_ADD and delete in any other mode, at least one grid_cell
 * high.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;

/**
 * 发布信息的图片网格中的“添加”和“删除”格
 */
final class ImageGridExtProvider implements MemberGridExtGridView.ExtProvider {

    private final PublishMessageFragment fragment;

    ImageGridExtProvider(PublishMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View createExtView(int mode, ViewGroup parent) {
        // Uses the fragment's activity as context, so the fragment must be attached when cells are
        // built.
        TextView view = new TextView(fragment.getActivity());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(parent.getResources().getDimensionPixelSize(R.dimen.grid_cell));
        view.setText(mode == MemberGridExtGridView.MODE_ADD ? R.string.add : R.string.delete);
        return view;
    }
}

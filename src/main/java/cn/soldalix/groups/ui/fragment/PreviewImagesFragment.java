/*
 * Previews chosen images one per page and lets the user change the selection. onCreate loads
 * selected_paths and pre-selects up to max_count of them. onViewCreated builds a ViewPager over
 * all the paths and keeps selectBox in step with the current page through onPageSelected. Clicking
 * the box toggles the current path in the selected list, and OK returns that list with the
 * original flag.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.ImageCacheHolder;

/**
 * 逐张预览选中的图片，可取消或重新选中每一张（最多 max_count 张），可选“原图”；返回 selected_paths 和 select_original
 */
public final class PreviewImagesFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private String[] paths;
    /**
     * Paths currently chosen, in the order they were chosen; never more than maxCount.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private int maxCount;
    private ViewPager pager;
    private CheckBox selectBox;
    private CheckBox originalBox;

    public static PreviewImagesFragment newInstance(Bundle args) {
        PreviewImagesFragment f = new PreviewImagesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = getArguments().getStringArray("selected_paths");
        maxCount = getArguments().getInt("max_count");
        for (String path : paths) {
            // Only the first maxCount paths start selected: with five paths and max_count 3, the
            // last two show unchecked but still appear as pages.
            if (selected.size() < maxCount) {
                selected.add(path);
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.preview_images, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getString(R.string.preview_images_title));
        DialogUtils.setupBackButton(view, this);
        DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        selectBox = (CheckBox) view.findViewById(R.id.checkbox);
        selectBox.setOnClickListener(this);
        originalBox = (CheckBox) view.findViewById(R.id.original);
        // When original_enable is false the box is hidden but keeps its checked state, and that
        // state is still returned on OK.
        originalBox.setVisibility(getArguments().getBoolean("original_enable") ? View.VISIBLE : View.GONE);
        originalBox.setChecked(getArguments().getBoolean("select_original"));
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                // Each page gets a new ImageView that destroyItem removes again, so a page holds
                // no state beyond its path.
                ImageCacheHolder.displayLocalImage(image, paths[position]);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(this);
        // Called here because the listener is not told about the page shown first.
        onPageSelected(0);
    }

    @Override
    public void onPageSelected(int position) {
        selectBox.setChecked(selected.contains(paths[position]));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.checkbox) {
            String path = paths[pager.getCurrentItem()];
            // A path that is deselected and then chosen again goes to the end, so the returned
            // order follows the taps.
            if (selected.contains(path)) {
                selected.remove(path);
            } else if (selected.size() < maxCount) {
                selected.add(path);
            } else {
                showToast(R.string.select_images_too_many);
            }
            // The CheckBox has already flipped itself on the click; this resets it from selected,
            // so an add that was refused shows unchecked again.
            onPageSelected(pager.getCurrentItem());
        } else if (id == R.id.title_right_img_btn) {
            // Only the paths still in selected are returned; unchecked ones are dropped.
            finishWithResult(new Intent().putExtra("selected_paths", selected.toArray(new String[selected.size()]))
                    .putExtra("select_original", originalBox.isChecked()));
        } else {
            finish();
        }
    }
}

/*
 * Stacks the images from the images argument vertically in a scroll view, then scrolls to the one
 * at index position. Each Image uses its local uri when set; otherwise TransportCodec builds a
 * download URL from its key.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.Serializable;
import java.util.ArrayList;

import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.ImageCacheHolder;

/**
 * 依次显示图片，从第 position 张开始
 */
public class ViewImagesFragment extends BaseFragment {

    /** 要显示的一张图片 */
    public static class Image implements Serializable {

        private String uri;
        private String key;

        public void setUri(String uri) {
            this.uri = uri;
        }

        /** 服务器上的图片 */
        public void setKey(String key) {
            this.key = key;
        }

        /** 要显示的地址：本地的图片，或服务器上图片的下载地址 */
        String getShownUri() {
            // uri takes precedence: when both are set, key is ignored.
            return uri != null ? uri : TransportCodec.toFileUrl(key);
        }
    }

    public static ViewImagesFragment newInstance(Bundle args) {
        ViewImagesFragment f = new ViewImagesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final ScrollView scroll = new ScrollView(getActivity());
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        ArrayList<Image> images = (ArrayList<Image>) getArguments().getSerializable("images");
        for (Image image : images) {
            ImageView view = new ImageView(getActivity());
            // Lets each image keep its aspect ratio at the width it is given.
            view.setAdjustViewBounds(true);
            ImageCacheHolder.displayLocalImage(view, image.getShownUri());
            list.addView(view);
        }
        // position indexes the images list; for example, 2 scrolls to the third image.
        final View first = list.getChildAt(getArguments().getInt("position"));
        // Scrolling is posted because a child's top is only known after layout. Run at once,
        // getTop would still be 0.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(0, first.getTop());
            }
        });
        return scroll;
    }
}

/*
 * Hosts an image preview screen. newIntent packs the chosen paths, two original-image flags and a
 * selection limit as extras, and onCreate hands them to a PreviewImagesFragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.PreviewImagesFragment;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;

/**
 * 图片预览
 */
public class PreviewImages extends MGBaseFragmentActivity {


    /**
     * selectList is copied into a String[] under selected_paths, so an empty list becomes an empty
     * array and a null list throws a NullPointerException here. maxCount is stored as an int.
     */
    public static Intent newIntent(Context context, ArrayList<String> selectList, boolean selectOriginal, boolean originalEnable, int maxCount) {
        Intent intent = new Intent(context, PreviewImages.class);
        intent.putExtra("selected_paths", selectList.toArray(new String[selectList.size()]));
        intent.putExtra("select_original", selectOriginal);
        intent.putExtra("original_enable", originalEnable);
        intent.putExtra("max_count", maxCount);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on first creation; after recreation the framework has already
        // restored it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, PreviewImagesFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;

/** 查看图片 */
public class ViewImages extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, ArrayList<ViewImagesFragment.Image> images, int position) {
        return new Intent(context, ViewImages.class).putExtra("images", images).putExtra("position", position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, ViewImagesFragment.newInstance(getIntent().getExtras())).commit();
    }
}

/*
 * Shows a list of images, starting at a given position, through ViewImagesFragment; helpers add a
 * full-screen option and a new-task flag to the intent before it is started.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;

/** 查看图片 */
public class ViewImages extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, ArrayList<ViewImagesFragment.Image> images, int position) {
        // The list travels as a Serializable extra, so each Image in it must be serializable.
        return new Intent(context, ViewImages.class).putExtra("images", images).putExtra("position", position);
    }

    /** fullScreen 时全屏显示 */
    public static Intent setOption(Intent intent, boolean fullScreen) {
        return intent.putExtra("full_screen", fullScreen);
    }

    /** 可从任何 Context 打开 */
    public static Intent withDefaults(Intent intent) {
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before setContentView so that the window is full screen from the first
        // layout.
        if (getIntent().getBooleanExtra("full_screen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, ViewImagesFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

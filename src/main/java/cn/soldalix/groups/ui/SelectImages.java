/*
 * Hosts SelectImagesFragment and forwards the intent extras to it: the paths already selected and,
 * if setShowCamera was applied, the camera option.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectImagesFragment;

/** 选择图片或拍照：返回 selected_paths，或拍照的 capture_path */
public class SelectImages extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String[] selectedPaths) {
        // The array goes in as a String[] extra; null is accepted and stored as null.
        return new Intent(context, SelectImages.class).putExtra("selected_paths", selectedPaths);
    }

    /**
     * Call on the intent from createIntent before starting it; the flag reaches the fragment
     * through the forwarded extras.
     */
    public static void setShowCamera(Intent intent) {
        intent.putExtra("show_camera", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SelectImagesFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}

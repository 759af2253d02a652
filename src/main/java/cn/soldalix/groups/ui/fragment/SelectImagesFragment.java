/*
 * Shows the device's images in a grid, with an optional camera cell first, and lets the user check
 * some of them. selected holds the check state: it starts from the selected_paths argument, each
 * tap toggles membership, getView reads it to draw checkboxes, and the preview screen can replace
 * it. The OK button returns the list as selected_paths. A photo taken with the camera is instead
 * returned alone as capture_path, and the screen closes.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.ui.PreviewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.ImageCacheHolder;

/**
 * 从设备的图片中选择（最多 MAX_COUNT 张），或拍一张照片（show_camera）；返回 selected_paths 或 capture_path
 */
public final class SelectImagesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Also passed to PreviewImages as its limit.
     */
    private static final int MAX_COUNT = 9;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PREVIEW = 2;
    /**
     * Marker item for the camera cell. Each place that handles a path compares against it with
     * equals.
     */
    private static final String CAMERA = "camera";

    /**
     * Paths in the order they were picked; the OK button and the preview receive them in this
     * order.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    /**
     * The file the camera app is told to write. onActivityResult reads it back for REQUEST_CAMERA.
     */
    private File capture;

    public static SelectImagesFragment newInstance(Bundle args) {
        SelectImagesFragment f = new SelectImagesFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] paths = getArguments().getStringArray("selected_paths");
        // Paths passed in are kept even when they are not in the grid, so OK returns them again.
        if (paths != null) {
            selected.addAll(Arrays.asList(paths));
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.select_images, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DialogUtils.setTitle(this, getString(R.string.select_images_title));
        DialogUtils.setupBackButton(view, this);
        DialogUtils.setTitleRightImage(view, R.drawable.ic_ok, this);
        view.findViewById(R.id.preview).setOnClickListener(this);
        // Resource id 0 is never inflated, because getView is overridden and inflates
        // grid_item_select itself.
        adapter = new ArrayAdapter<String>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.grid_item_select, parent, false);
                String path = getItem(position);
                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                CheckBox check = (CheckBox) v.findViewById(R.id.checkbox);
                // The checkbox is not clickable, so taps reach the grid's item click, which
                // updates selected.
                check.setClickable(false);
                if (CAMERA.equals(path)) {
                    icon.setImageResource(R.drawable.ic_camera);
                    check.setVisibility(View.GONE);
                } else {
                    ImageCacheHolder.displayLocalImage(icon, path);
                    check.setVisibility(View.VISIBLE);
                    // Check state comes from selected rather than from the recycled view, so it
                    // stays correct after notifyDataSetChanged.
                    check.setChecked(selected.contains(path));
                }
                return v;
            }
        };
        // Added before the images, so the camera cell is position 0.
        if (getArguments().getBoolean("show_camera")) {
            adapter.add(CAMERA);
        }
        adapter.addAll(queryImages());
        GridView grid = (GridView) view.findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    /** 设备上的图片，新的在前 */
    private ArrayList<String> queryImages() {
        ArrayList<String> paths = new ArrayList<String>();
        // Only the DATA column is read. A null cursor gives an empty list.
        Cursor c = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    paths.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return paths;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = adapter.getItem(position);
        if (CAMERA.equals(path)) {
            // The file is named from the current time in milliseconds, inside the app image
            // directory. FileProvider turns it into a content URI, and the write grant lets the
            // camera app save there.
            capture = new File(MGApp.getImageDir(), System.currentTimeMillis() + ".jpg");
            Uri output = FileProvider.getUriForFile(getActivity(), "cn.jalrovo.gz.zdhp.files", capture);
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA);
        } else if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < MAX_COUNT) {
            selected.add(path);
        } else {
            showToast(R.string.select_images_too_many);
        }
        // Redraws every cell so the checkboxes follow selected.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            finishWithResult(new Intent().putExtra("selected_paths", selected.toArray(new String[selected.size()])));
        } else if (id == R.id.preview && !selected.isEmpty()) {
            startActivityForResult(PreviewImages.newIntent(getActivity(), selected, false, false, MAX_COUNT), REQUEST_PREVIEW);
        } else if (id == R.id.title_left_img_btn) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or preview leaves everything unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            finishWithResult(new Intent().putExtra("capture_path", capture.getPath()));
        } else if (requestCode == REQUEST_PREVIEW) {
            // The preview's selected_paths replaces the selection entirely, so images unchecked
            // there are dropped here too.
            selected.clear();
            selected.addAll(Arrays.asList(data.getStringArrayExtra("selected_paths")));
            adapter.notifyDataSetChanged();
        }
    }
}

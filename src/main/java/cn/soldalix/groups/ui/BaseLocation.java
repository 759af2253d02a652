/*
 * Screen that shows the current address and returns a location. onCreate may seed the result from
 * a location passed in, then starts LocationHelper, whose callback replaces that result with each
 * new fix. The confirm button hands the latest result back, and onDestroy releases the helper.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.common.LocationCallback;
import cn.soldalix.groups.logic.location.common.LocationData;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.DialogUtils;

/** 当前位置：定位（或给定的位置）确认后返回 longitude、latitude 和 address */
public class BaseLocation extends MGBaseFragmentActivity implements LocationCallback, View.OnClickListener {

    private LocationHelper locator;
    private TextView addressView;
    private Intent result;

    public static Intent newIntent(Context context) {
        return new Intent(context, BaseLocation.class);
    }

    /**
     * Supplying coordinates makes onCreate treat them as a ready result even before any fix
     * arrives.
     */
    public static Intent newIntent(Context context, double latitude, double longitude, String address) {
        return newIntent(context).putExtra("latitude", latitude).putExtra("longitude", longitude).putExtra("address", address);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_location);
        View root = findViewById(R.id.window);
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
        DialogUtils.setupBackButton(root, this);
        DialogUtils.setTitleRightImage(root, R.drawable.ic_ok, this);
        addressView = (TextView) findViewById(R.id.address_value);
        if (getIntent().hasExtra("latitude")) {
            // Copies the whole incoming intent, so until a fix replaces it the caller gets back
            // every extra it sent, including title.
            result = new Intent(getIntent());
            addressView.setText(getIntent().getStringExtra("address"));
        }
        // Location runs even with a preset location, so the first fix with data overwrites it.
        locator = new LocationHelper(this, this);
        locator.configure();
        locator.start();
    }

    @Override
    public void onLocationResult(int resultCode, LocationData location) {
        // A null location leaves the previous result and the address text unchanged.
        if (location != null) {
            result = new Intent().putExtra("latitude", location.getLatitude())
                    .putExtra("longitude", location.getLongitude()).putExtra("address", location.getAddress());
            addressView.setText(location.getAddress());
        }
    }

    @Override
    public void onClick(View v) {
        // Any other click, or confirm with no result yet, finishes without setResult, so the
        // caller sees RESULT_CANCELED.
        if (v.getId() == R.id.title_right_img_btn && result != null) {
            setResult(RESULT_OK, result);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locator.release();
    }
}

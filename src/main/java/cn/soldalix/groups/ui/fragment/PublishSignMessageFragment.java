/*
 * Publishes a sign message that needs both a sign type and a location before it can be sent. The
 * sign type comes either from the saved ClassDetail for type "1033" or from SelectSignType
 * (request 32768). The location comes either from the LocationHelper started when the view is
 * created, through onLocationResult, or from the BaseLocation picker (request 32769). Both sources
 * write the same LocationInfo, so the latest one wins. send checks both values, saves a draft and
 * a local copy, then submits directly or hands the message to SendMessageProcess, and closes
 * without waiting for the network.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.provider.model.ClassDetail;
import cn.soldalix.groups.logic.location.common.LocationCallback;
import cn.soldalix.groups.logic.location.common.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.transport.data.LocationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.BaseLocation;
import cn.soldalix.groups.ui.SelectSignType;
import cn.soldalix.groups.utils.DraftStore;
import cn.ipipa.android.framework.util.StringUtils;
import cn.jalrovo.gz.zdhp.R;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.search.geocode.GeoCoder;

public final class PublishSignMessageFragment extends PublishMessageFragment implements LocationCallback {

    private TextView signTypeView;
    private TextView addressView;

    /**
     * Must be numeric when set, since send converts it with Long.valueOf.
     */
    private String signTypeId;
    private String signTypeName;

    /**
     * Created in onViewCreated and released in onDestroyView, so it lives only as long as the
     * view.
     */
    protected LocationHelper locator;
    protected GeoCoder geoCoder;
    protected BaiduMap baiduMap;
    private MapView mapView;
    /**
     * Null until a lookup or the picker returns; coordinates are kept as strings and parsed back
     * with Double.parseDouble when the picker is reopened.
     */
    private LocationInfo location;

    public static PublishSignMessageFragment newInstance(Bundle args) {
        PublishSignMessageFragment f = new PublishSignMessageFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_sign_message;
    }

    /**
     * A failed lookup (no location) changes nothing. Each result overwrites the coordinates and
     * address, and reuses the existing LocationInfo.
     */
    @Override
    public void onLocationResult(int resultCode, LocationData location) {
        if (location == null) {
            return;
        }
        if (this.location == null) {
            this.location = new LocationInfo();
        }
        // Coordinates are stored as decimal strings, e.g. 23.12 becomes "23.12", to match what the
        // picker result path writes.
        this.location.setLatitude(String.valueOf(location.getLatitude()));
        this.location.setLongitude(String.valueOf(location.getLongitude()));
        this.location.setAddress(location.getAddress());
        addressView.setText(StringUtils.nullToEmpty(this.location.getAddress()));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.new_sign_message_title);
    }

    @Override
    protected int getHintRes() {
        return R.string.sign_content_title;
    }

    @Override
    protected int getEmptyErrorRes() {
        return R.string.please_input_sign_content;
    }

    @Override
    protected boolean hasContent() {
        // A chosen sign type name or a known location counts as content even when the text is
        // empty; only when both are absent does the base check decide.
        if (StringUtils.isEmpty(signTypeName) && location == null) {
            return super.hasContent();
        } else {
            return true;
        }
    }

    @Override
    protected boolean isEmptySendAllowed() {
        return true;
    }

    @Override
    protected final void send() {
        // Sign type is checked before location, and each missing value shows its own toast and
        // stops the send before any message is built.
        if (StringUtils.isEmpty(signTypeId)) {
            showToast(R.string.please_select_sign_type);
            return;
        }

        if (location == null) {
            showToast(R.string.please_select_sign_address);
            return;
        }

        Message message = buildMessage(true);
        if (message != null) {
            message.setTitle(signTypeName);
            // The category id is the sign type id as a long, and the title and sign type name both
            // take the chosen name.
            message.setCategoryId(Long.valueOf(signTypeId));
            message.setSignTypeName(signTypeName);
            message.setLocation(location);
            message.setGroupNo(getGroupNumber());
            // The draft is saved before fillGroupInfo and the local save.
            DraftStore.saveDraft(message);
            fillGroupInfo(message);
            MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
            String userId = UserInfo.getInstance().getUserId();
            // If the local save returns null, nothing is sent and the screen stays open.
            ClassDetail classDetail = messageManager.saveLocalMessage(message, userId);
            if (classDetail != null) {
                // Messages without attachments are submitted directly; otherwise
                // SendMessageProcess sends the saved local record, identified by its id and group
                // number, in the background.
                if (message.getAttachments() == null || message.getAttachments().isEmpty()) {
                    submitMessage(messageManager, message, userId);
                } else {
                    SendMessageProcess.getInstance(getActivity()).sendAsync(classDetail.getId(),
                            classDetail.getGroupNumber(), userId);
                }
                // Runs right after the send is handed off, so the screen closes without waiting
                // for the network result.
                finishWithResult(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ClassDetail detail = ClassDetail.query(getActivity(),
                MessageManager.getGroupKey(getGroupNumber()),
                "1033", UserInfo.getInstance().getUserId());
        if (detail != null) {
            signTypeId = detail.getSignTypeId();
            signTypeName = detail.getSignTypeName();
            signTypeView.setText(StringUtils.nullToEmpty(signTypeName));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // 32768 and 32769 match the request codes used in onClick.
                case 32768:
                    signTypeId = data.getStringExtra("category_id");
                    signTypeName = data.getStringExtra("category_name");
                    signTypeView.setText(StringUtils.nullToEmpty(signTypeName));
                    break;
                case 32769:
                    // Missing coordinate extras default to 0.0 and are stored as "0.0".
                    double longitude = data.getDoubleExtra("longitude", 0.0);
                    double latitude = data.getDoubleExtra("latitude", 0.0);
                    String address = data.getStringExtra("address");
                    addressView.setText(StringUtils.nullToEmpty(address));
                    if (location == null) {
                        location = new LocationInfo();
                    }
                    location.setLongitude(String.valueOf(longitude));
                    location.setLatitude(String.valueOf(latitude));
                    location.setAddress(address);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_type_item) {
            startActivityForResult(SelectSignType.newIntent(getActivity(), getGroupNumber(),
                    signTypeId, signTypeName), 32768);
        } else if (id == R.id.sign_address_item) {
            // With no location yet the picker opens empty; otherwise it opens on the current
            // coordinates and address.
            if (location == null) {
                Intent intent = BaseLocation.newIntent(getActivity());
                intent.putExtra("title", getString(R.string.sign_address_title));
                startActivityForResult(intent, 32769);
            } else {
                Intent intent = BaseLocation.newIntent(getActivity(),
                        Double.parseDouble(location.getLatitude()),
                        Double.parseDouble(location.getLongitude()),
                        location.getAddress());
                startActivityForResult(intent, 32769);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu map SDK is initialised in onCreate, before onViewCreated obtains the MapView
        // and its map.
        SDKInitializer.initialize(getActivity().getApplicationContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            // The map view is destroyed together with the fragment's view.
            mapView.onDestroy();
        }
        // The location lookup and the geocoder are made again with the next view.
        if (locator != null) {
            locator.release();
        }
        if (geoCoder != null) {
            geoCoder.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.sign_type_item).setOnClickListener(this);
        view.findViewById(R.id.sign_address_item).setOnClickListener(this);

        signTypeView = (TextView) view.findViewById(R.id.sign_type_value);
        addressView = (TextView) view.findViewById(R.id.address_value);

        mapView = (MapView) view.findViewById(R.id.map);

        geoCoder = GeoCoder.newInstance();
        baiduMap = mapView.getMap();
        // Starts at zoom 18, with zooming limited to the range 3 to 19.
        MapStatusUpdate u4 = MapStatusUpdateFactory.zoomTo(18.0F);
        baiduMap.setMapStatus(u4);
        baiduMap.setMaxAndMinZoomLevel(19.0F, 3.0F);
        baiduMap.setBuildingsEnabled(false);
        UiSettings setting = baiduMap.getUiSettings();
        setting.setScrollGesturesEnabled(true);
        baiduMap.clear();
        // 定位自己
        locator = new LocationHelper(getActivity(), this);
        // The helper is configured before start; its results come back through onLocationResult.
        locator.configure();
        locator.start();
    }
}

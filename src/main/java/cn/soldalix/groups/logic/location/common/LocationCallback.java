package cn.soldalix.groups.logic.location.common;

/**
 * 定位结果：resultCode 为 1 时成功，否则 location 为 null
 */
public interface LocationCallback {

    void onLocationResult(int resultCode, LocationData location);
}

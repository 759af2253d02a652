/*
 * Mutable holder for a located position: latitude, longitude, a readable address and a GPS flag.
 * Coordinates that were never set read as 0.0, and an unset address reads as null.
 */
package cn.soldalix.groups.logic.location.common;

/**
 * 定位得到的位置
 */
public class LocationData {

    private double latitude;
    private double longitude;
    private String address;
    private int gpsFlag;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** 1 为 GPS 定位 */
    public void setGpsFlag(int gpsFlag) {
        this.gpsFlag = gpsFlag;
    }
}

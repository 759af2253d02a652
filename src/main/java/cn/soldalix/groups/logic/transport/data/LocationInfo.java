/*
 * Exposes the inherited position as text: the setters parse with Double.valueOf and the getters
 * format with String.valueOf. Example: "31.2" is stored as 31.2 and read back as "31.2"; an unset
 * coordinate reads as "null".
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 签到的位置，经纬度以文字读写
 */
public class LocationInfo extends LocationData {

    public void setLatitude(String latitude) {
        setLatitude(Double.valueOf(latitude));
    }

    public void setLongitude(String longitude) {
        setLongitude(Double.valueOf(longitude));
    }

    public String getLatitude() {
        return String.valueOf(latitude);
    }

    public String getLongitude() {
        return String.valueOf(longitude);
    }

    public String getAddress() {
        return address;
    }
}

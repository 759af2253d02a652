/*
 * Position sent with a message; this class has setters only. Coordinates are boxed Doubles, so
 * unset ones stay null, and three fields are protected so LocationInfo can read them.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 消息所带的位置
 */
public class LocationData {

    protected String address;
    protected Double longitude;
    protected Double latitude;
    private String detail;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}

/*
 * Stand-in for the Baidu map SDK, which can't be had (a map renderer): the map's settings, with no drawing.
 */
package com.baidu.mapapi.map;

public class BaiduMap {

    private final UiSettings uiSettings = new UiSettings();

    public void setMapStatus(MapStatusUpdate update) {
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
    }
}

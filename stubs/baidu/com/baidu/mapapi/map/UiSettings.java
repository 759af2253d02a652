/*
 * Stand-in for the Baidu map SDK, which can't be had (a map renderer): gesture settings.
 */
package com.baidu.mapapi.map;

public class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}

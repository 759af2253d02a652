/*
 * Stand-in for the Baidu map SDK's geocoder, which can't be had.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCoder {

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void destroy() {
    }
}

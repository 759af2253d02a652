/*
 * Saves the given address under key "address" in the app's private "location" preferences; apply
 * writes in the background and replaces any earlier value.
 */
package cn.soldalix.groups.logic.location.common;

import android.content.Context;

import cn.soldalix.groups.MGApp;

/**
 * 记下最后定位到的地址
 */
public final class AddressRecorder {

    public void record(String address) {
        MGApp.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("address", address).apply();
    }
}

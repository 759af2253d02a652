package cn.soldalix.groups.logic;

import android.content.SharedPreferences;

import cn.soldalix.groups.MGApp;

/**
 * 登录的用户，保存在 SharedPreferences 中
 */
public final class UserInfo {

    private static UserInfo sInstance;

    private final SharedPreferences prefs;

    private UserInfo() {
        prefs = MGApp.getInstance().getSharedPreferences("user", 0);
    }

    public static synchronized UserInfo getInstance() {
        if (sInstance == null) {
            sInstance = new UserInfo();
        }
        return sInstance;
    }

    public String getUserId() {
        return prefs.getString("userId", null);
    }

    /** 登录的手机号，未登录时为 null */
    public String getCurrentUser() {
        return getUserId() == null ? null : prefs.getString("mobile", null);
    }

    public void login(String userId, String mobile) {
        prefs.edit().putString("userId", userId).putString("mobile", mobile).commit();
    }
}

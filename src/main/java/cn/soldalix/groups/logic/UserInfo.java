/*
 * Keeps the logged-in user's id and mobile number in the private "user" SharedPreferences file,
 * and sends the request that registers a mobile number. login writes both keys in one edit.
 * getCurrentUser returns the mobile only while a user id is stored, so a mobile saved without an
 * id counts as logged out. register sends a JSON body through the app's Volley request queue and
 * tags the response object with request id 257 and the mobile.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.GsonRequest;
import com.google.gson.JsonObject;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.LoginResult;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;

/**
 * 登录的用户，保存在 SharedPreferences 中
 */
public final class UserInfo {

    private static UserInfo sInstance;

    private final SharedPreferences prefs;

    private UserInfo() {
        // The preferences file is taken from the application instance, so no Context argument is
        // needed.
        prefs = MGApp.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static synchronized UserInfo getInstance() {
        if (sInstance == null) {
            sInstance = new UserInfo();
        }
        return sInstance;
    }

    public String getUserId() {
        // Returns null while no user has logged in.
        return prefs.getString("userId", null);
    }

    /** 登录的手机号，未登录时为 null */
    public String getCurrentUser() {
        return getUserId() == null ? null : prefs.getString("mobile", null);
    }

    public void login(String userId, String mobile) {
        // commit() writes to disk before it returns, so a read straight after login sees both
        // values; the cost is that the calling thread is blocked.
        prefs.edit().putString("userId", userId).putString("mobile", mobile).commit();
    }

    /** 注册手机号，请求号 257，应答为 {@link LoginResult} */
    public void register(String mobile, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        // The response object is filled in before the request is queued; it carries request id 257
        // and the mobile number along with the request.
        response.setRequestId(257);
        response.setData(mobile);
        JsonObject body = new JsonObject();
        // For the mobile "123", the body text is {"mobile":"123"}.
        body.addProperty("mobile", mobile);
        MGApp.getRequestQueue().add(new GsonRequest(MGApp.getInstance(), 1, TransportCodec.buildUrl("/rest/user/register.json"),
                body.toString(), response, new ResponseListenerAdapter(null, listener), LoginResult.class));
    }
}

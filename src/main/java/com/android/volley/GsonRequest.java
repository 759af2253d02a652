/*
 * A Volley request that sends a string body as UTF-8 JSON and parses the reply with the shared
 * Gson into resultClass. Both outcomes go to the one adapter with the same tag: the parsed object
 * on success, and null on any error, including parse failures. Responses are never cached.
 */
package com.android.volley;

import android.content.Context;

import com.android.volley.toolbox.HttpHeaderParser;

import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.JsonUtils;

import java.io.UnsupportedEncodingException;

/**
 * JSON 请求：发送 JSON 请求体，用 Gson 把应答解析为给定的类
 */
public class GsonRequest extends Request<Object> {

    private final String body;
    private final NetResponse tag;
    private final ResponseListenerAdapter listener;
    private final Class<?> resultClass;

    public GsonRequest(Context context, int method, String url, String body, NetResponse tag,
             ResponseListenerAdapter listener, Class<?> resultClass) {
        // No Volley error listener is passed, because deliverError is overridden to go through the
        // adapter.
        super(method, url, null);
        this.body = body;
        this.tag = tag;
        this.listener = listener;
        this.resultClass = resultClass;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body sends no request body.
            return body == null ? null : body.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // A null cache entry keeps the response out of the cache. Any parse exception becomes
            // a ParseError, which reaches deliverError and so delivers null.
            return Response.success((Object) JsonUtils.getGson().fromJson(json, resultClass), null);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        listener.deliver(tag, response);
    }

    @Override
    public void deliverError(VolleyError error) {
        listener.deliver(tag, null);
    }
}

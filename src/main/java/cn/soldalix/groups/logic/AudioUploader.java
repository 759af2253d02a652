/*
 * Singleton that moves files between the device and the server over the shared Volley queue. send
 * reads a local file into memory and posts it as an octet-stream body under request id 768. The
 * reply comes back through a ResponseListenerAdapter that also holds this object, and onResponse
 * turns it into a SendCallback call. start runs a download under request id 769. It writes the
 * bytes to the requested local path and records a table row before the caller's listener gets the
 * file, or null on error.
 */
package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.GsonRequest;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.ApiResponse;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.AppLog;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * 文件的上传和下载
 */
public final class AudioUploader implements NetEvent.ResponseListener {

    private static AudioUploader sInstance;

    /**
     * Application context, so the singleton does not keep a caller's Activity.
     */
    private final Context context;

    /** 上传结果的回调 */
    public interface SendCallback {
        /**
         * @param id     服务器上的文件 id，失败时为 0
         * @param status 1 成功，0 失败
         */
        void onSendResult(Object info, long id, int status, long ts);
    }

    /** 上传请求，应答的 NetResponse 中带有它 */
    public static final class SendRequest {
        /**
         * Kept as NetResponse data so onResponse can recover the caller's info object and callback
         * when the reply arrives.
         */
        private final Object info;
        private final SendCallback callback;

        private SendRequest(Object info, SendCallback callback) {
            this.info = info;
            this.callback = callback;
        }

        public Object getInfo() {
            return info;
        }
    }

    /** 下载请求：下载 url 到 localPath，并记入 tableUri 表 */
    public static final class UploadRequest {
        /**
         * Filled by the caller through setters before start. DownloadRequest uses url for the GET
         * and the other fields for the saved file and the table row.
         */
        private String url;
        private Uri tableUri;
        private String size;
        private String userId;
        private String localPath;

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTableUri(Uri tableUri) {
            this.tableUri = tableUri;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }

    /** 下载文件的请求，应答为下载到的文件 */
    private static final class DownloadRequest extends Request<File> {
        /**
         * The parse step runs on Volley's network thread and does both the disk write and the
         * database insert. Success and error are both delivered through the same adapter and tag.
         */
        private final Context context;
        private final UploadRequest request;
        private final NetResponse tag;
        private final ResponseListenerAdapter listener;

        DownloadRequest(Context context, UploadRequest request, NetResponse tag, ResponseListenerAdapter listener) {
            super(Method.GET, request.url, null);
            this.context = context;
            this.request = request;
            this.tag = tag;
            this.listener = listener;
            // Not cached: the body is already saved to localPath, and the success response carries
            // no cache entry either.
            setShouldCache(false);
        }

        @Override
        protected Response<File> parseNetworkResponse(NetworkResponse response) {
            File file = new File(request.localPath);
            try {
                // The whole body is written at once. An IO failure becomes a Volley error, so
                // deliverError reports null and no table row is added.
                Files.write(file.toPath(), response.data);
            } catch (IOException e) {
                return Response.error(new VolleyError(e));
            }
            ContentValues values = new ContentValues();
            values.put("url", request.url);
            values.put("lUri", request.localPath);
            values.put("size", request.size);
            values.put("userId", request.userId);
            context.getContentResolver().insert(request.tableUri, values);
            return Response.success(file, null);
        }

        @Override
        protected void deliverResponse(File response) {
            listener.deliver(tag, response);
        }

        @Override
        public void deliverError(VolleyError error) {
            listener.deliver(tag, null);
        }
    }

    /** 以文件内容为请求体的上传请求 */
    private static final class FileRequest extends GsonRequest {
        /**
         * Raw file bytes sent as the request body; the reply is parsed as ApiResponse.
         */
        private final byte[] data;

        FileRequest(Context context, String url, byte[] data, NetResponse tag, ResponseListenerAdapter listener) {
            super(context, 1, url, null, tag, listener, ApiResponse.class);
            this.data = data;
        }

        @Override
        public String getBodyContentType() {
            return "application/octet-stream";
        }

        @Override
        public byte[] getBody() {
            return data;
        }
    }

    private AudioUploader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AudioUploader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioUploader(context);
        }
        return sInstance;
    }

    /**
     * 上传文件（fileName 为空时取路径中的文件名），结果以请求号 768 交给 listener，应答为 {@link ApiResponse}
     */
    public void send(String filePath, String fileName, Object info, SendCallback callback,
                     NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        response.setRequestId(768);
        response.setData(new SendRequest(info, callback));
        ResponseListenerAdapter adapter = new ResponseListenerAdapter(this, listener);
        // The file is read fully into memory before queuing. The name is URL-encoded for the query
        // string, e.g. "a b.amr" becomes "a+b.amr".
        try {
            File file = new File(filePath);
            byte[] data = Files.readAllBytes(file.toPath());
            String name = fileName != null ? fileName : file.getName();
            String url = TransportCodec.buildUrl("/rest/file/upload.json?name=%1$s", URLEncoder.encode(name, "UTF-8"));
            MGApp.getRequestQueue().add(new FileRequest(context, url, data, response, adapter));
        } catch (IOException e) {
            AppLog.error("AudioUploader", "send error", e);
            // A missing or unreadable file is delivered as a null result through the same adapter
            // and tag, matching the shape of a failed reply.
            adapter.deliver(response, null);
        }
    }

    /**
     * 下载文件，结果以请求号 769 交给 listener，应答为下载到的文件，失败时为 null
     */
    public void start(UploadRequest request, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        response.setRequestId(769);
        response.setData(request);
        // Unlike send, the adapter is built with null in place of this object, so the reply is
        // aimed only at the caller's listener.
        MGApp.getRequestQueue().add(new DownloadRequest(context, request, response,
                new ResponseListenerAdapter(null, listener)));
    }

    @Override
    public void onResponse(NetEvent event) {
        // Only upload replies are handled; request id 768 is set only in send.
        if (event.getResponse().getRequestId() != 768) {
            return;
        }
        SendRequest request = (SendRequest) event.getResponse().getData();
        if (request.callback != null) {
            ApiResponse result = (ApiResponse) event.getData();
            // Success needs status 1 and a result object. The server id is then parsed from the
            // result's remote URI text, e.g. "5012" gives id 5012 and status 1; any failure gives
            // id 0 and status 0. The timestamp is the local time of the reply.
            boolean ok = result != null && result.getStatus() == 1 && result.getResult() != null;
            request.callback.onSendResult(request.info, ok ? Long.parseLong(result.getResult().getRemoteUri()) : 0,
                    ok ? 1 : 0, System.currentTimeMillis());
        }
    }
}

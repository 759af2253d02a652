/*
 * Runs message searches and stores what they find. searchMessages queues a request under id 1024,
 * with the query, user id and sequence carried in the NetResponse. It wraps a new MessageRequests
 * together with the caller's callback in a ResponseListenerAdapter. onResponse writes each
 * returned message as one row into contentUri, tagged with the user id.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.GsonRequest;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.ApiResult;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.RequestHandle;

/**
 * 搜索信息：请求号 1024；找到的信息保存到 contentUri 后再交给调用者
 */
final class MessageRequests implements NetEvent.ResponseListener {

    /**
     * Application context from MGApp, used only for its content resolver.
     */
    private final Context context;
    private final Uri contentUri;
    private final String userId;

    private MessageRequests(Context context, Uri contentUri, String userId) {
        this.context = context;
        this.contentUri = contentUri;
        this.userId = userId;
    }

    /** 第 sequence 次搜索，每页 pageSize 条 */
    static RequestHandle searchMessages(Message request, String userId, int sequence, int pageSize, Uri contentUri,
                                        ResponseCallback callback) {
        // sequence travels only inside the MessageRequest data, while pageSize fills the %1$d slot
        // of the search path; the returned handle wraps the queued request.
        NetResponse response = new NetResponse();
        response.setRequestId(1024);
        response.setData(new MessageManager.MessageRequest(request, userId, sequence));
        GsonRequest req = new GsonRequest(MGApp.getInstance(), 1, TransportCodec.buildUrl("/rest/message/search.json?pageSize=%1$d", pageSize),
                request.toJson(), response,
                new ResponseListenerAdapter(new MessageRequests(MGApp.getInstance(), contentUri, userId), callback),
                ApiResult.class);
        MGApp.getRequestQueue().add(req);
        return new RequestHandle(req);
    }

    @Override
    public void onResponse(NetEvent event) {
        ApiResult result = (ApiResult) event.getData();
        // Nothing is stored unless code is 1 and the list is present; an empty list inserts no
        // rows.
        if (result == null || result.getCode() != 1 || result.getMessageList() == null) {
            return;
        }
        for (Message m : result.getMessageList()) {
            ContentValues values = new ContentValues();
            values.put("msgId", String.valueOf(m.getId()));
            values.put("userId", userId);
            values.put("gNo", m.getGroupNo());
            values.put("type", m.getMsgType());
            values.put("content", m.getContent());
            // Checked because String.valueOf on a null Long gives the text null; a missing sender
            // is kept as a null value instead.
            values.put("fuId", m.getFromUserId() == null ? null : String.valueOf(m.getFromUserId()));
            values.put("fun", m.getFromUserName());
            values.put("title", m.getTitle());
            values.put("cTime", m.getCreateTime());
            // Each message is a separate insert, so a failure part way leaves the rows already
            // inserted in place.
            context.getContentResolver().insert(contentUri, values);
        }
    }
}

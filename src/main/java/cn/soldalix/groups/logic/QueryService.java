/*
 * Issues three queries through the shared Volley queue and caches successful member lists: read
 * status, persons and joined questionnaires. Each fetch tags a NetResponse with a request id
 * (1040, 1042 or 1044) and the ids it used. It then wraps that in a GsonRequest parsed into
 * QueryResult, with a ResponseListenerAdapter given both this service and the caller's listener.
 * onResponse reads the request id and the stored RequestParams back, builds the key with cacheKey
 * and writes the result to DraftStore, so any reader of that cache must build its key from the
 * same ids.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.RequestHandle;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.logic.transport.data.QueryResult;

import java.util.ArrayList;

/**
 * 查询操作【阅读状态, 人员, 已参与的问卷】
 */
public final class QueryService extends BaseLogic implements NetEvent.ResponseListener {

    public QueryService(Context context) {
        super(context);
    }

    /**
     * 已参与的问卷
     */
    public final RequestHandle fetchJoinedQuestionnaires(String targetId, String groupId, String userId,
                                                         NetEvent.ResponseListener listener) {
        NetResponse req = new NetResponse();
        // The request id set here later selects both the member list and the cache key in
        // onResponse.
        req.setRequestId(1044);

        RequestParams params = new RequestParams();
        params.setGroupId(groupId);
        params.setTargetId(targetId);
        params.setUserId(userId);

        req.setData(params);
        com.android.volley.GsonRequest request = new com.android.volley.GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/questionnaire/joined/%1$s.json?ts=%2$d", targetId, 0L), null,
                req, new ResponseListenerAdapter(this, listener), QueryResult.class);
        MGApp.getRequestQueue().add(request);
        // The returned handle wraps the queued request so the caller can keep track of it.
        return new RequestHandle(request);
    }

    /**
     * 生成查询成员缓存的cacheKey
     *
     * @param targetId 目标Id
     * @param groupId  群组号
     * @param userId   用户id
     * @param requestType 查询类型（1040, 1042, 1044）
     */
    public static String cacheKey(String targetId, String groupId, String userId, int requestType) {
        // Example: ("7", "g1", "u2", 1042) gives "7_g1_u2_1042_readMembers". The request type keeps
        // the three query kinds apart when they are made with the same ids.
        return String.format("%1$s_%2$s_%3$s_%4$d_readMembers", targetId, groupId, userId, requestType);
    }

    /**
     * 获取人员信息
     *
     * @param targetId 目标Id
     * @param groupId  群组号
     * @param userId   用户Id
     * @return 跟踪句柄
     */
    public final RequestHandle fetchPersons(String targetId, String groupId, String userId,
                                            NetEvent.ResponseListener listener) {
        NetResponse req = new NetResponse();
        req.setRequestId(1042);

        RequestParams params = new RequestParams();
        params.setGroupId(groupId);
        params.setTargetId(targetId);
        params.setUserId(userId);

        req.setData(params);
        com.android.volley.GsonRequest request = new com.android.volley.GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/person/query/%1$s/%2$s.json?ts=%3$d", userId, targetId, 0L), null,
                req, new ResponseListenerAdapter(this, listener), QueryResult.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * 获取阅读状态
     *
     * @param sNo      消息id
     * @param groupId  群组号
     * @param targetId 目标Id
     * @return 跟踪句柄
     */
    public final RequestHandle fetchReadStatus(String sNo, String groupId, String targetId,
                                               NetEvent.ResponseListener listener) {
        NetResponse req = new NetResponse();
        req.setRequestId(1040);

        RequestParams params = new RequestParams();
        params.setGroupId(groupId);
        params.setTargetId(sNo);//这里sNo设置成serverId（消息id）
        // The fields are shifted: the message id is kept as targetId and the target id as userId,
        // so the 1040 cache key is built from (sNo, groupId, targetId, 1040).
        params.setUserId(targetId);

        req.setData(params);
        com.android.volley.GsonRequest request = new com.android.volley.GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/readed/query/%1$s.json?ts=%2$d", sNo, 0L), null,
                req, new ResponseListenerAdapter(this, listener), QueryResult.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    @Override
    public final void onResponse(NetEvent event) {
        NetResponse resp = event.getResponse();
        int requestType = resp.getRequestId();
        // Only the three query ids are handled; any other id falls to default and nothing happens.
        switch (requestType) {
            case 1040:
            case 1044:
            case 1042:
                QueryResult result = (QueryResult) event.getData();
                if (result != null) {
                    int code = result.getCode();
                    // A result code other than 1 is never cached.
                    if (code != 1) {
                        return;
                    }
                    ArrayList<QueryResult.Member> readMembers;
                    // Questionnaire queries check the joined members; read-status and person
                    // queries check the read members.
                    if (requestType == 1044) {
                        readMembers = result.getJoinedMembers();
                    } else {
                        readMembers = result.getReadMembers();
                    }
                    if (readMembers == null || readMembers.isEmpty()) {
                        return;//空返回，不缓存
                    }
                    // The params were attached to the NetResponse by the fetch method, so the key
                    // uses the same ids as the request.
                    RequestParams params = (RequestParams) resp.getData();
                    String targetId = params.getTargetId();
                    String groupId = params.getGroupId();
                    String userId = params.getUserId();

                    String cacheKey = cacheKey(targetId, groupId, userId, requestType);
                    // The whole QueryResult is stored, filed under the group id.
                    DraftStore.saveCache(getContext(), groupId, cacheKey, result);
                }
            default:
                break;
        }
    }

    /**
     * 查询操作接口请求参数
     */
    public final class RequestParams {
        /**
         * Non-static inner class, so each instance belongs to the QueryService that created it; it
         * holds the three ids that come back in onResponse.
         */
        private String targetId;
        private String groupId;
        private String userId;

        public final String getTargetId() {
            return targetId;
        }

        public final void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }
    }
}

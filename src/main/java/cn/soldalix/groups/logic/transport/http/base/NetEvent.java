/*
 * Immutable pairing of a request's identity (NetResponse) with its parsed result, handed to a
 * ResponseListener once the request finishes.
 */
package cn.soldalix.groups.logic.transport.http.base;

/**
 * 请求的结果：请求的标识和解析后的应答，请求失败时应答为 null
 */
public class NetEvent {

    public interface ResponseListener {
        void onResponse(NetEvent event);
    }

    private final NetResponse response;
    /**
     * The parsed reply, distinct from NetResponse.getData, which holds what the request attached.
     */
    private final Object data;

    public NetEvent(NetResponse response, Object data) {
        this.response = response;
        this.data = data;
    }

    public NetResponse getResponse() {
        return response;
    }

    public Object getData() {
        return data;
    }
}

/*
 * Mutable identity of a request: a numeric request id and an arbitrary attached object, set
 * through setters and read back from the NetEvent that wraps it.
 */
package cn.soldalix.groups.logic.transport.http.base;

/**
 * 请求的标识：请求号和请求时附带的数据
 */
public class NetResponse {

    private int requestId;
    private Object data;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

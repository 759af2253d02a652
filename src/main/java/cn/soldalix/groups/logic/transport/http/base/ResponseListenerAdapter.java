/*
 * Fans one request result out to up to two listeners: deliver wraps it in a NetEvent and calls the
 * owner before the caller.
 */
package cn.soldalix.groups.logic.transport.http.base;

/**
 * 把请求结果先交给发出请求的对象，再交给调用者
 */
public class ResponseListenerAdapter {

    private final NetEvent.ResponseListener owner;
    private final NetEvent.ResponseListener caller;

    public ResponseListenerAdapter(NetEvent.ResponseListener owner, NetEvent.ResponseListener caller) {
        this.owner = owner;
        this.caller = caller;
    }

    public void deliver(NetResponse response, Object data) {
        // Both listeners receive this same NetEvent object.
        NetEvent event = new NetEvent(response, data);
        // Either listener may be null and is then skipped, e.g. a null owner sends the event to
        // the caller alone.
        if (owner != null) {
            owner.onResponse(event);
        }
        if (caller != null) {
            caller.onResponse(event);
        }
    }
}

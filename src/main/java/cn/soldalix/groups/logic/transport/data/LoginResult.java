/*
 * Registration reply holding a result code, a message text and the new user's id, all filled only
 * by deserialization.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 注册的应答：成功时为用户的 id，否则为原因
 */
public class LoginResult {

    private int code;
    private String msg;
    private String userId;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getUserId() {
        return userId;
    }
}

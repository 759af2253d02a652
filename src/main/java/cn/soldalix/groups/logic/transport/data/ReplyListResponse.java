/*
 * Response to sending a reply, carrying only a status code readable through getCode.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 发送回复的应答
 */
public class ReplyListResponse {

    private int code;

    public int getCode() {
        return code;
    }
}

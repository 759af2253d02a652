/*
 * Reply holding a result code and a list of messages; its fields have getters only.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 即时消息发送和撤回的应答
 */
public class ApiResult {

    private int code;
    private List<Message> messageList;

    public int getCode() {
        return code;
    }

    public List<Message> getMessageList() {
        return messageList;
    }
}

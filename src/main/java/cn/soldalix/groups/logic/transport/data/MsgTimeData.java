/*
 * Pairs one time value with its explanatory text; only setters exist, no getters.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 消息中的时间点及其说明
 */
public class MsgTimeData {

    private Long time;
    private String text;

    public void setTime(Long time) {
        this.time = time;
    }

    public void setText(String text) {
        this.text = text;
    }
}

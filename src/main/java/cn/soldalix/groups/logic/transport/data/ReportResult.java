/*
 * Response to a summary-report request: a status code and the report's message id, both read-only.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 汇总报表的应答：报表的 id
 */
public class ReportResult {

    private int code;
    private Long messageId;

    public int getCode() {
        return code;
    }

    public Long getMessageId() {
        return messageId;
    }
}

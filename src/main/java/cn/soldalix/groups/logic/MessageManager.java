package cn.soldalix.groups.logic;

/**
 * 群组消息的管理
 */
public final class MessageManager {

    private MessageManager() {
    }

    /**
     * 按编号分表的表名：前缀加上编号末尾两位，例如 "Message" 与 "10045" 得 "Message45"。
     *
     * @return 表名，编号为空或末尾含非字母数字时为 null
     */
    static String buildTableName(String prefix, String no) {
        if (no == null || no.trim().length() == 0) {
            return null;
        }
        no = no.trim();
        String tag = no.length() < 2 ? no : no.substring(no.length() - 2);
        return tag.matches("[A-Za-z0-9]+") ? prefix + tag : null;
    }

    public static String getMessageTableName(String gNo) {
        return buildTableName("Message", gNo);
    }

    public static String getReplyTableName(String gNo) {
        return buildTableName("Reply", gNo);
    }

    public static String getMsgMemberTableName(String gNo) {
        return buildTableName("MsgMember", gNo);
    }

    public static String getPraiseTableName(String gNo) {
        return buildTableName("Praise", gNo);
    }

    public static String getNotifyTableName(String gNo) {
        return buildTableName("Notify", gNo);
    }
}

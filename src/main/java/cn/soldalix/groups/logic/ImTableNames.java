package cn.soldalix.groups.logic;

/**
 * 按群组编号分的 IMMsg 表的表名
 */
public final class ImTableNames {

    private ImTableNames() {
    }

    public static String getTableName(String no) {
        return MessageManager.buildTableName("IMMsg", no);
    }
}

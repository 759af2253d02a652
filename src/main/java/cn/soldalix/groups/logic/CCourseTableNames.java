/*
 * Maps a course number to its CCourseMessage shard table name using MessageManager's suffix rule.
 */
package cn.soldalix.groups.logic;

/**
 * 按课程编号分的 CCourseMessage 表的表名
 */
public final class CCourseTableNames {

    private CCourseTableNames() {
    }

    public static String getTableName(String no) {
        return MessageManager.buildTableName("CCourseMessage", no);
    }
}

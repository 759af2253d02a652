/*
 * Maps a course number to its CourseMessage shard table name using MessageManager's suffix rule.
 */
package cn.soldalix.groups.logic;

/**
 * 按课程编号分的 CourseMessage 表的表名
 */
public final class CourseTableNames {

    private CourseTableNames() {
    }

    public static String getTableName(String no) {
        return MessageManager.buildTableName("CourseMessage", no);
    }
}

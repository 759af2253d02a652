/*
 * Response carrying a status code and two member lists, readers and joined members, each member
 * being an id and a name; nothing here assigns the fields, so the lists stay null unless they are
 * filled from outside.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

/**
 * 查询阅读状态、人员、已参与问卷的应答
 */
public class QueryResult {

    private int code;
    private ArrayList<Member> readMembers;
    private ArrayList<Member> joinedMembers;

    public int getCode() {
        return code;
    }

    public ArrayList<Member> getReadMembers() {
        return readMembers;
    }

    public ArrayList<Member> getJoinedMembers() {
        return joinedMembers;
    }

    /** 成员 */
    public static class Member {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}

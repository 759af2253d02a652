/*
 * Reply with a result code and a member list whose entries are TextPart objects.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 成员列表的应答
 */
public class GroupMembersResp {

    private int code;
    private List<TextPart> members;

    public int getCode() {
        return code;
    }

    public List<TextPart> getMembers() {
        return members;
    }
}

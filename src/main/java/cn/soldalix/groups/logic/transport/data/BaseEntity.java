/*
 * Base class that carries a type string for member and group entities.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 有类型的实体（成员、群组）
 */
public class BaseEntity {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

package cn.soldalix.groups.logic.model;

/**
 * 信息上的一个操作记录
 */
public final class Behavior {
}

package cn.soldalix.groups.logic.location.common;

/**
 * 需要记下定位地址的监听者
 */
public interface LocationListener {
}

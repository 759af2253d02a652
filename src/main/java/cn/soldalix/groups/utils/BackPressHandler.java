package cn.soldalix.groups.utils;

/**
 * 自己处理返回键的界面
 */
public interface BackPressHandler {

    /** 已处理返回键时返回 true */
    boolean handleBackPressed();
}

/*
 * Wraps a title string that toString returns unchanged as its display text.
 */
package cn.soldalix.groups.ui.fragment;

/**
 * 成员列表开头的一行标题
 */
public class HeaderItem {

    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}

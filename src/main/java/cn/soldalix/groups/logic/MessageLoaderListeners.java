/*
 * Groups three one-method callbacks a message loader uses to tell the screen it started, got a
 * list of messages, or found none.
 */
package cn.soldalix.groups.logic;

import java.util.ArrayList;

import cn.soldalix.groups.logic.model.ChatMessage;

/**
 * 信息列表的载入器通知界面的接口
 */
public final class MessageLoaderListeners {

    private MessageLoaderListeners() {
    }

    /** 开始载入 */
    public interface OnLoadListener {
        void onLoadStarted();
    }

    /** 载入了信息 */
    public interface OnDataChangedListener {
        void onDataChanged(ArrayList<ChatMessage> messages);
    }

    /** 没有信息 */
    public interface OnEmptyListener {
        void onEmpty();
    }
}

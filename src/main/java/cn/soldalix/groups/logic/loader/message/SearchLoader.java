/*
 * Loads stored search results for one user and group from a content URI on a background thread. It
 * drops rows by type, turns each kept row into a ChatMessage and copies the result into a list the
 * caller owns. Set the target list, listeners and filters before the loader starts. Each start
 * registers a content observer when auto-load is on, tells the load listener and forces a new
 * query. After each delivery at most one of the empty or data-changed listeners is told.
 */
package cn.soldalix.groups.logic.loader.message;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Arrays;

import cn.soldalix.groups.logic.MessageLoaderListeners;
import cn.soldalix.groups.logic.model.ChatMessage;
import cn.soldalix.groups.logic.transport.data.RequestParams;

/**
 * 本地保存的搜索结果（uri），排除 filterTypes 类型，只留 messageFilter 类型（为 null 时不限）
 */
public class SearchLoader extends AsyncTaskLoader<ArrayList<ChatMessage>> {

    private final String groupNumber;
    private final String userId;
    private final Uri uri;
    /**
     * The caller owns this list, and each delivery clears and refills it. It must be set through
     * setMessages before the first result arrives, because deliverResult writes into it directly.
     */
    private ArrayList<ChatMessage> messages;
    private boolean autoLoad;
    private MessageLoaderListeners.OnLoadListener loadListener;
    private MessageLoaderListeners.OnDataChangedListener dataChangedListener;
    private MessageLoaderListeners.OnEmptyListener emptyListener;
    private String messageFilter;
    private String[] filterTypes;
    private RequestParams params;
    /**
     * Once onStartLoading registers it on the URI, this framework observer calls onContentChanged,
     * so a started loader reloads when the provider reports a change.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    public SearchLoader(Context context, String groupId, String groupNumber, String userId, String category,
                        String type, String user, long time, Uri uri) {
        super(context);
        this.groupNumber = groupNumber;
        this.userId = userId;
        this.uri = uri;
        this.messageFilter = type;
    }

    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    /** 数据变化时自动重新载入 */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setOnLoadListener(MessageLoaderListeners.OnLoadListener listener) {
        this.loadListener = listener;
    }

    public void setOnDataChangedListener(MessageLoaderListeners.OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    public void setOnEmptyListener(MessageLoaderListeners.OnEmptyListener listener) {
        this.emptyListener = listener;
    }

    public void setMessageFilter(String messageFilter) {
        this.messageFilter = messageFilter;
    }

    public void setFilterTypes(String[] filterTypes) {
        this.filterTypes = filterTypes;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }

    @Override
    public ArrayList<ChatMessage> loadInBackground() {
        ArrayList<ChatMessage> loaded = new ArrayList<ChatMessage>();
        // The group number from params is used when params and its group number are both non-null;
        // otherwise the constructor's value is used. The chosen value is also stamped on every
        // built message.
        String gNo = params != null && params.getGroupNumber() != null ? params.getGroupNumber() : groupNumber;
        Cursor c = getContext().getContentResolver().query(uri,
                new String[]{"msgId", "type", "content", "fuId", "fun", "title", "cTime"},
                "userId=? AND gNo=?", new String[]{userId, gNo}, "_id ASC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String type = c.getString(1);
                    // && binds tighter than ||, so a row is skipped when its type is listed in
                    // filterTypes, or when messageFilter is set and differs from it. Example: with
                    // filterTypes {"a","b"} and messageFilter "c", type "a" is skipped, "c" is
                    // kept and "d" is skipped; with messageFilter null, "d" would be kept.
                    if (filterTypes != null && Arrays.asList(filterTypes).contains(type)
                            || messageFilter != null && !messageFilter.equals(type)) {
                        continue;
                    }
                    ChatMessage m = new ChatMessage();
                    m.setMsgId(c.getString(0));
                    m.setMsgType(type);
                    m.setContent(c.getString(2));
                    m.setFromUserId(c.getString(3));
                    m.setFromUserName(c.getString(4));
                    m.setTitle(c.getString(5));
                    m.setGroupNumber(gNo);
                    loaded.add(m);
                }
            } finally {
                c.close();
            }
        }
        return loaded;
    }

    @Override
    public void deliverResult(ArrayList<ChatMessage> data) {
        // The shared list is filled first so the data-changed listener below sees the new
        // contents; that listener receives this list, not data.
        messages.clear();
        messages.addAll(data);
        super.deliverResult(data);
        if (data.isEmpty()) {
            if (emptyListener != null) {
                emptyListener.onEmpty();
            }
        } else if (dataChangedListener != null) {
            dataChangedListener.onDataChanged(messages);
        }
    }

    @Override
    protected void onStartLoading() {
        if (autoLoad) {
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
        }
        if (loadListener != null) {
            loadListener.onLoadStarted();
        }
        // Every start runs a new query rather than handing back an earlier result.
        forceLoad();
    }

    @Override
    protected void onReset() {
        getContext().getContentResolver().unregisterContentObserver(observer);
    }
}

/*
 * Base list of a group's chat messages; subclasses provide the layout and the content URI. Data
 * reaches the adapter through the MessageLoaderListeners callbacks: onLoadStarted shows the header
 * progress view, and onDataChanged or onEmpty fill the list or show the empty view. Scrolling acts
 * only once the list comes to rest. At the top it asks loader 1 to reload. At the bottom, if the
 * last server page was full, it requests the next page with searchMessages. A reply with request
 * id 1024 updates hasMore and reloads so the saved page appears. Tapping a topic opens a topic
 * search in the same group.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.jalrovo.gz.zdhp.R;
import cn.soldalix.groups.logic.MessageLoaderListeners;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.model.ChatMessage;
import cn.soldalix.groups.logic.transport.data.ApiResult;
import cn.soldalix.groups.logic.transport.data.RequestParams;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ImageTagSpan;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.TopicHelper;
import cn.soldalix.groups.utils.HeaderView;
import cn.soldalix.groups.utils.RequestHandle;

/**
 * 信息列表：载入器（id 1）从 getContentUri 读出信息；滚到底部时向服务器要下一页
 */
public abstract class BaseMessageListFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        MessageLoaderListeners.OnLoadListener, MessageLoaderListeners.OnDataChangedListener,
        MessageLoaderListeners.OnEmptyListener, TopicHelper.TopicSpan.OnTopicClickListener {

    /**
     * Not assigned in this class; subclasses set them before applyFilters, fillRequest or
     * onTopicClick read them.
     */
    protected String groupId;
    protected String groupNumber;
    protected String groupType;
    protected String groupName;
    /**
     * Passed unchanged with every page request; this class never changes it.
     */
    protected int requestSeq;
    /**
     * Replaced by the handle of each new page request.
     */
    protected RequestHandle requestTask;
    protected MessageAdapter adapter;
    /**
     * Created by prepareList and filled by applyFilters in onLoadStarted, so prepareList must run
     * before the first load starts.
     */
    protected RequestParams loaderParams;
    private ListView listView;
    private HeaderView headerView;
    /**
     * True only after a server page came back with at least getPageSize messages. It is cleared
     * before each next-page request, so scrolling cannot send a second request while one is
     * pending.
     */
    private boolean hasMore;

    /** 列表中的信息：标题和内容（话题高亮） */
    protected final class MessageAdapter extends BaseAdapter {

        /**
         * Holds a copy of the loader's list; setItems replaces its contents entirely.
         */
        private final ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();

        public void setItems(ArrayList<ChatMessage> messages) {
            items.clear();
            if (messages != null) {
                items.addAll(messages);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);
            final ChatMessage message = getItem(position);
            ((TextView) view.findViewById(R.id.name)).setText(message.getTitle() != null ? message.getTitle() : message.getFromUserName());
            TextView content = (TextView) view.findViewById(R.id.content);
            // Topics are highlighted first and image tags are replaced after that; null content
            // becomes empty text.
            CharSequence text = TopicHelper.highlightTopics(parent.getContext(), message.getContent() != null ? message.getContent() : "");
            content.setText(ImageTagSpan.replaceTags(parent.getContext(), text, new ImageTagSpan.MessageProvider() {
                @Override
                public DbUtils.AttachmentEntity findMessage(String key) {
                    // Resolves an image tag by matching its key against each attachment's file
                    // URL; a message with no images has nothing to match and yields null.
                    for (DbUtils.AttachmentEntity image : message.getImages() != null ? message.getImages()
                            : new ArrayList<DbUtils.AttachmentEntity>()) {
                        if (key.equals(image.getFileUrl())) {
                            return image;
                        }
                    }
                    return null;
                }
            }, null));
            // Lets the clickable topic spans in the content receive taps.
            content.setMovementMethod(LinkMovementMethod.getInstance());
            // Stores this fragment, which implements the topic click listener, on the content view
            // under that tag id.
            content.setTag(R.id.tag_on_topic_click_listener, BaseMessageListFragment.this);
            return view;
        }
    }

    protected abstract int getLayoutResId();

    protected abstract Uri getContentUri();

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.message_list);
        headerView = new HeaderView(getActivity());
        // The header is not selectable and is added before setAdapter, which older ListView
        // versions require for header views.
        listView.addHeaderView(headerView, null, false);
        addHeaderViews();
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    /** 准备列表：清空，条件在每次载入前由 applyFilters 填入 */
    protected void prepareList() {
        // A fresh object, so filters from an earlier load do not carry over.
        loaderParams = new RequestParams();
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
    }

    protected void applyFilters(RequestParams params) {
        params.setGroupNumber(groupNumber);
    }

    /** 下一页请求的条件 */
    protected void fillRequest(RequestParams fields) {
        fields.setGroupNumber(groupNumber);
    }

    protected boolean isRefreshable() {
        return true;
    }

    /** 列表顶部带搜索框 */
    protected boolean isSearchable() {
        return false;
    }

    /** 关闭后仍保留搜索到的信息 */
    protected boolean isCacheEnabled() {
        return true;
    }

    protected int getPageSize() {
        return 20;
    }

    protected String getQueryCategory() {
        return null;
    }

    protected String getQueryType() {
        return null;
    }

    protected String getQueryUser() {
        return null;
    }

    protected long getQueryTime() {
        return 0;
    }

    /** 只显示这一类型的信息，为 null 时不限 */
    protected String getMessageFilter() {
        return null;
    }

    /** 不显示的信息类型 */
    protected String[] getFilterTypes() {
        return null;
    }

    public ListView getMessageListView() {
        return listView;
    }

    public HeaderView getHeaderView() {
        return headerView;
    }

    public boolean isHeaderVisible() {
        // Visible while a load or a page request is in progress.
        return headerView.getVisibility() == View.VISIBLE;
    }

    protected void addHeaderViews() {
        if (isSearchable()) {
            listView.addHeaderView(new SearchBar(getActivity(), null));
        }
    }

    public void showProgress() {
        headerView.setVisibility(View.VISIBLE);
    }

    /** 新的搜索：不再有下一页 */
    protected void resetState() {
        hasMore = false;
        headerView.setVisibility(View.GONE);
    }

    protected void onSearchStarted() {
        showProgress();
    }

    protected void goBack() {
        finish();
    }

    /** 刷新：重新载入 */
    public void onRefresh() {
        reload();
    }

    private void reload() {
        // Only loader id 1 is used; if that loader has not been created, nothing happens.
        Loader loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    @Override
    protected void handleResponse(NetEvent event) {
        onTaskResult(event);
    }

    /** 请求的应答：搜索（1024）的一页已保存，重新载入 */
    protected void onTaskResult(NetEvent event) {
        // Replies with other request ids are ignored here.
        if (event.getResponse().getRequestId() == 1024) {
            headerView.setVisibility(View.GONE);
            ApiResult result = (ApiResult) event.getData();
            // With a page size of 20, a reply with 20 messages allows another page, while 19
            // messages, a missing list or a null result ends paging.
            hasMore = result != null && result.getMessageList() != null && result.getMessageList().size() >= getPageSize();
            reload();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onLoadStarted() {
        // Filters are applied at the start of each load, to the object prepareList created.
        applyFilters(loaderParams);
        showProgress();
    }

    @Override
    public void onDataChanged(ArrayList<ChatMessage> messages) {
        headerView.setVisibility(View.GONE);
        // Hides the empty view that onEmpty may have shown.
        getView().findViewById(R.id.empty_view).setVisibility(View.GONE);
        adapter.setItems(messages);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEmpty() {
        headerView.setVisibility(View.GONE);
        getView().findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acting only when the list stops means a fling triggers at most one refresh or one page
        // request.
        if (scrollState != SCROLL_STATE_IDLE) {
            return;
        }
        // The top takes precedence: in a short list where both ends are visible, only a refresh
        // runs.
        if (view.getFirstVisiblePosition() == 0 && isRefreshable()) {
            onRefresh();
        } else if (hasMore && view.getLastVisiblePosition() >= view.getCount() - 1) {
            hasMore = false;
            RequestParams params = new RequestParams();
            fillRequest(params);
            // The number of messages already shown is passed to toMessage, and the reply comes
            // back through ResponseCallback to handleResponse.
            requestTask = MessageRequests.searchMessages(params.toMessage(adapter.getCount()),
                    UserInfo.getInstance().getUserId(), requestSeq, getPageSize(), getContentUri(), new ResponseCallback(this));
            showProgress();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition already accounts for header views, so the position needs no manual
        // shift; header rows are not ChatMessage and are ignored.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ChatMessage) {
            onItemClick(((ChatMessage) item).getMsgId(), view);
        }
    }

    /** 点了信息 data（信息的 id） */
    public void onItemClick(String data, View view) {
    }

    /** 点了话题：在本群中按话题搜索 */
    @Override
    public void onTopicClick(String topic, View view) {
        // Type 1 with the topic as its label, limited to this fragment's group.
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        options.setType(1);
        options.setLabel(topic);
        startActivity(SearchMessage.newIntent(getActivity(), options));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            goBack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With caching off, every row under the content URI is deleted when the view goes away.
        if (!isCacheEnabled()) {
            getActivity().getContentResolver().delete(getContentUri(), null, null);
        }
    }
}

/*
 * Runs a message search for one group, driven by a SearchOptions JSON string passed in the
 * fragment arguments under "options". onCreate parses the options and closes the activity when
 * they are missing or carry no group number. onActivityCreated then builds one shared Message
 * request whose search type, title and title-bar button depend on the options type. For every type
 * except 0 it clears the search content URI and sends a first request. Results are written to that
 * URI and read by a SearchLoader, which is created when the first 1024 response arrives.
 * submitSearch and search put a new keyword into the same request and resend it. A rising
 * requestSeq lets onTaskResult drop responses from superseded requests.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ipipa.android.framework.util.KeyboardUtils;
import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRepository;
import cn.soldalix.groups.logic.MessageLoaderListeners;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.db.DbUtils.CategoryInfo;
import cn.soldalix.groups.logic.database.provider.MessageProvider;
import cn.soldalix.groups.logic.loader.message.SearchLoader;
import cn.soldalix.groups.logic.model.ChatMessage;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReportResult;
import cn.soldalix.groups.logic.transport.data.RequestParams;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseCallback;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.TitleFormatter;
import cn.soldalix.groups.ui.view.TopicHelper;
import cn.soldalix.groups.utils.DialogUtils;
import cn.soldalix.groups.utils.HeaderView;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.utils.RequestHandle;
import cn.jalrovo.gz.zdhp.R;

import java.util.ArrayList;

/**
 * Listens to two inputs. The IME search key on the title-bar edit text is used by type 0. Query
 * changes from the SearchBar header are used by type 2.
 */
public class SearchMessageFragment extends BaseMessageListFragment implements
        TextView.OnEditorActionListener, SearchBar.OnSearchListener {

    /**
     * Trimmed keyword of the last search that was sent, or null if none was sent or clearKeyword
     * reset it. submitSearch compares against it ignoring case; search compares with
     * StringUtils.equals.
     */
    private String lastKeyword;
    /**
     * Set in onCreate when the options are unusable, so onViewCreated skips all view setup while
     * the activity finishes.
     */
    protected boolean finished;
    private EditText searchEdit;

    /**
     * Parsed from the arguments in onCreate. It is null when the "options" entry is absent, empty
     * or not valid JSON.
     */
    private SearchOptions options;

    private TextView emptyText;
    /**
     * Edit text of the SearchBar header. It is assigned only in addHeaderViews for type 2, so it
     * stays null for the other types.
     */
    private EditText headerSearchEdit;
    private ProgressBar progressBar;

    /** 请求参数 */
    private Message request;
    /**
     * Filled from the category record in type 2. title falls back to options.getExtra() when the
     * category has no name or is not found.
     */
    private String typeId;
    private String title;

    /**
     * Looked up in onViewCreated, like emptyText and progressBar, from the search_message layout.
     */
    private View emptyView;

    /**
     * 使用指定的Bundle创建一个SearchMessageFragment
     *
     * @param bundle 要使用的Bundle
     * @return SearchMessageFragment
     */
    public static SearchMessageFragment newInstance(Bundle bundle) {
        // The bundle must hold an "options" string produced by SearchOptions.toJson(). Without it,
        // onCreate finishes the hosting activity.
        SearchMessageFragment f = new SearchMessageFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Gson maps the fields by name in both directions through toJson and parse. type selects the
     * search mode: 0 keyword, 1 tag, 2 type, 5 category, 6 file. keyword is used as the group
     * number, content as the group type, and label as the search text or tag.
     */
    public static class SearchOptions {
        private String groupId;
        private String keyword;
        private String content;
        private String name;
        private int type;
        private String categoryId;
        private String label;
        private String extra;
        private String sourceId;
        private String sourceName;

        public SearchOptions() {
        }

        public SearchOptions(String groupId, String keyword, String content, String name) {
            this.groupId = groupId;
            this.keyword = keyword;
            this.content = content;
            this.name = name;
        }

        public SearchOptions(String groupId, String keyword, String content, String name, String sourceId, String sourceName) {
            this.groupId = groupId;
            this.keyword = keyword;
            this.content = content;
            this.name = name;
            this.sourceId = sourceId;
            this.sourceName = sourceName;
        }


        /**
         * Any exception from Gson is swallowed and null is returned. Callers therefore treat null
         * as "no usable options" and do not see why parsing failed.
         */
        public static SearchOptions parse(String json) {
            SearchOptions options = null;
            try {
                options = JsonUtils.getGson().fromJson(json, SearchOptions.class);
            } catch (Exception e) {
            }
            return options;
        }

        public final String getGroupId() {
            return groupId;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final String getKeyword() {
            return keyword;
        }

        public final void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public final String getContent() {
            return content;
        }

        public final void setContent(String content) {
            this.content = content;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        /**
         * 搜索类型
         * @param type 需要搜索的类型
         */
        public final void setType(int type) {
            this.type = type;
        }

        /**
         * 获取搜索类型
         * @return 搜索类型
         */
        public final int getType() {
            return type;
        }

        /**
         * 搜索指定记录类别
         * @param categoryId 记录类别
         */
        public final void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public final String getCategoryId() {
            return categoryId;
        }

        public final void setLabel(String label) {
            this.label = label;
        }

        public final String getLabel() {
            return label;
        }

        public final String toJson() {
            return JsonUtils.getGson().toJson(this);
        }

        public final void setExtra(String extra) {
            this.extra = extra;
        }

        public final String getExtra() {
            return extra;
        }

        public final String getSourceId() {
            return sourceId;
        }

        public final String getSourceName() {
            return sourceName;
        }
    }

    /**
     * Returns null when there are no arguments, no "options" key, or an empty string, so onCreate
     * can use one null check.
     */
    protected SearchOptions parseOptions() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String opStr = arguments.getString("options");
            if (opStr != null && opStr.length() > 0) {
                return SearchOptions.parse(opStr);
            }
        }
        return null;
    }

    /**
     * Shows the keyboard on entry and resizes the window around it. It is only called for type 0,
     * where the user has to type before anything loads.
     */
    protected void adjustSoftInput() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the options into the inherited group fields. The options keyword becomes
        // groupNumber, content becomes groupType and name becomes groupName.
        options = parseOptions();
        if (options != null) {
            groupId = options.getGroupId();
            groupNumber = options.getKeyword();
            groupType = options.getContent();
            groupName = options.getName();
        }
        // With no options or no group number no request can be built. The activity is closed and
        // finished is set so later lifecycle steps return early.
        if (options == null || StringUtils.isEmpty(groupNumber)) {
            getActivity().finish();
            finished = true;
        }
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (finished) {
            return;
        }
        DialogUtils.setupBackButton(view, this);
        // The text field sits inside the search_layout container, so it is found in two steps.
        // This avoids picking up another view with the id "text".
        searchEdit = (EditText) view.findViewById(R.id.search_layout).findViewById(R.id.text);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(this);
        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same guard as onCreate. The activity is already finishing, so no list or request is
        // prepared.
        if (options == null || StringUtils.isEmpty(groupNumber)) {
            return;
        }

        // The list has to exist before any request is sent, because results arrive through the
        // content URI and the loader feeds this list.
        prepareList();

        boolean doLoad = true;

        // This Message is the one request object for the fragment's lifetime. The later searches,
        // fillRequest, applyFilters and the summary request all read it.
        Message msg = new Message();
        msg.setGroupNo(options.getKeyword());
        msg.setDirection("down");
        switch (options.getType()) {
            // Keyword mode starts with no request (doLoad is false). A label from the options is
            // placed in the edit box with the cursor at its end, and the search waits for the user
            // to submit.
            case 0: {// 全部搜索
                msg.setSearchType("keyword");
                String keyword = options.getLabel();
                if (keyword != null) {
                    msg.setKeyword(keyword);
                    searchEdit.setText(keyword);
                    searchEdit.setSelection(searchEdit.length());
                }
                ((View) searchEdit.getParent()).setVisibility(View.VISIBLE);
                DialogUtils.setTitleRightText(getView(), R.string.search, this);
                String name = options.getName();
                searchEdit.setHint(getString(R.string.search_message_hint, StringUtils.nullToEmpty(name)));
                adjustSoftInput();
                if (emptyText != null) {
                    emptyText.setText(R.string.search_message_empty_results);
                }
                doLoad = false;
                break;
            }

            // Tag mode searches by the label. The title shows the label formatted by TopicHelper
            // and TitleFormatter, and stays empty text when the label is null or empty.
            case 1: {// 按tag搜索进入
                msg.setSearchType("tagging");
                msg.setKeyword(options.getLabel());
                String s = msg.getKeyword();
                if (!StringUtils.isEmpty(s)) {
                    s = TopicHelper.formatTopic(s, false);
                    getActivity();
                    s = TitleFormatter.format(s);
                }

                View maskView = getView().findViewById(R.id.title_text_1);
                ((TextView) maskView).setText(s);

                if (groupName != null) {
                    DialogUtils.setSubTitle(this, groupName);
                }
                DialogUtils.setTitleRightImage(getView(), R.drawable.ic_add, this);
                break;
            }

            // Type mode looks up the category for this group and user. The add button is shown
            // only when the category's platforms string contains none of "android", "client" or
            // "all" and its publish flag is 1. For example, platforms "ios" with flag 1 shows the
            // button, while "android,ios" does not.
            case 2: {// 类别搜索
                msg.setSearchType("type");
                String categoryId = options.getCategoryId();
                msg.setCategoryId(categoryId);
                CategoryInfo category = CategoryRepository.getCategory(getActivity(),
                    groupNumber, categoryId, UserInfo.getInstance().getUserId());
                if (category != null) {
                    typeId = category.getTypeId();
                    title = category.getName();
                    String extra = category.getPlatforms();
                    boolean isFix = extra != null
                            && (extra.contains("android") || extra.contains("client") || extra.contains("all"));
                    if (!isFix && String.valueOf(category.getPublishFlag()).equals("1")) {
                        DialogUtils.setTitleRightImage(getView(), R.drawable.ic_add, this);
                    }
                }
                // When the category is missing or unnamed, the options extra text is used as the
                // title. If that is null too, the title text is left unchanged.
                if (StringUtils.isEmpty(title)) {
                    title = options.getExtra();
                }
                View maskView = getView();
                if (title != null) {
                    ((TextView) maskView.findViewById(R.id.title_text_1)).setText(title);
                }
                if (groupName != null) {
                    DialogUtils.setSubTitle(this, groupName);
                }
                break;
            }
            // Category mode sends the category id plus the source id and source number when
            // present. sourceName must be numeric: "12345" sets source number 12345, while "abc"
            // is ignored and leaves it unset.
            case 5: {
                View maskView = getView();
                msg.setSearchType("category");
                msg.setCategoryId(options.getCategoryId());
                String sourceId = options.getSourceId();
                if (!StringUtils.isEmpty(sourceId)) {
                    msg.setSourceId(sourceId);
                }
                String sourceName = options.getSourceName();
                if (!StringUtils.isEmpty(sourceName)) {
                    try {
                        msg.setSourceNumber(Long.parseLong(sourceName));
                    } catch (NumberFormatException e) {
                        // Ignore...
                    }
                }
                TextView titleText = ((TextView) maskView.findViewById(R.id.title_text_1));
                // The title shows the source id itself, or empty text when there is none.
                titleText.setText(sourceId == null ? "" : sourceId);
                if (groupName != null) {
                    DialogUtils.setSubTitle(this, groupName);
                }
                // The add button appears only for group types "12", "13" and "14". onClick shows a
                // toast for it in this mode instead of opening the publish screen.
                if ("13".equals(groupType) || "12".equals(groupType) || "14".equals(groupType)) {
                    DialogUtils.setTitleRightImage(getView(), R.drawable.ic_add, this);
                }
                break;
            }

            // File mode has a fixed title from resources. The local title hides the field, so the
            // field stays null here.
            case 6: {// 文件搜索
                msg.setSearchType("file");
                String title = getString(R.string.main_right_menu_filter_file);
                View maskView = getView();
                ((TextView) maskView.findViewById(R.id.title_text_1)).setText(title);
                if (groupName != null) {
                    DialogUtils.setSubTitle(this, groupName);
                }
                break;
            }

            // Other type values still send the first request, with only the group number and
            // direction set.
            default:
                break;
        }

        request = msg;
        showProgress();
        if (doLoad) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Deletes earlier results at the search URI before the first request so they do not
            // appear in the new list. The request uses sequence 0 and page size 3, matching
            // getPageSize.
            getActivity().getContentResolver().delete(getContentUri(), null, null);
            // 第一次进入页面
            requestTask = MessageRequests.searchMessages(msg, UserInfo.getInstance().getUserId(), 0, 3,
                    getContentUri(), new ResponseCallback(this));
        }
    }

    @Override
    protected final boolean isRefreshable() {
        // Pull-to-refresh and the base class search are turned off. New searches go through
        // submitSearch and search only.
        return false;
    }

    @Override
    protected final boolean isSearchable() {
        return false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader reads from the search URI the requests write to. autoLoad is off, and it
        // starts from an empty list. The listener casts need this fragment to implement those
        // loader listener interfaces, or they throw ClassCastException.
        SearchLoader loader = new SearchLoader(getActivity(), groupId, groupNumber,
                UserInfo.getInstance().getUserId(), getQueryCategory(), getQueryType(), getQueryUser(),
                getQueryTime(), MessageProvider.SEARCH_URI);
        loader.setMessages(new ArrayList<ChatMessage>());
        loader.setAutoLoad(false);
        loader.setOnLoadListener((MessageLoaderListeners.OnLoadListener) this);
        loader.setOnDataChangedListener((MessageLoaderListeners.OnDataChangedListener) this);
        loader.setOnEmptyListener((MessageLoaderListeners.OnEmptyListener) this);
        loader.setMessageFilter(getMessageFilter());
        loader.setFilterTypes(getFilterTypes());
        // The loader is only created from onTaskResult on the first 1024 response, so a search
        // with no response never starts a loader.
        loader.setParams(loaderParams);
        return loader;
    }

    @Override
    public void onDestroyView() {
        // Cancels any request still running so its callback does not arrive once the views are
        // gone. onTaskResult also returns early when the fragment is no longer added.
        super.onDestroyView();
        if (requestTask != null) {
            RequestHandle task = requestTask;
            task.cancel();
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        // Only the search action from this fragment's own edit box is consumed. Anything else
        // returns false so the default editor handling still runs.
        if (v == searchEdit && actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            KeyboardUtils.hideSoftInput(getActivity(), v);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            KeyboardUtils.hideSoftInput(getActivity(), searchEdit);
            goBack();
        } else if (id == R.id.title_right_btn) {
            // After a search is sent, focus moves to the title view so the edit box loses focus
            // and the keyboard can close. Nothing happens when the trimmed text is empty.
            if (submitSearch()) {
                View maskView = getView();
                if (maskView != null) {
                    View titleView = maskView.findViewById(R.id.title_text);
                    titleView.setFocusableInTouchMode(true);
                    titleView.requestFocusFromTouch();
                    searchEdit.clearFocus();
                }
                KeyboardUtils.hideSoftInput(getActivity(), searchEdit);
            }
        } else if (id == R.id.title_right_img_btn) {
            // The right image button is the add button set up in onActivityCreated. Its action
            // depends on the search mode, and it does nothing without options.
            if (options == null) {
                return;
            }
            switch (options.getType()) {
                case 1: {// tag
                    String label = options.getLabel();
                    // In tag mode the publish screen opens for the same group. It is prefilled
                    // with the label formatted as a topic when the label is not empty.
                    Intent intent = PublishMessage.newIntent(getActivity(), options.getGroupId(), options.getKeyword(), options.getName(), options.getContent());
                    if (label != null && label.length() > 0) {
                        label = TopicHelper.formatTopic(label, true);
                        PublishMessage.putText(intent, label);
                    }
                    startActivity(intent);
                    break;
                }

                case 2: {
                    String extra = options.getCategoryId();
                    // 判断是否为订课程
                    if ("1031".equals(extra)||"1013".equals(extra)){

                        showToast(R.string.course_new_msg_toast);

                    }else{
                        startActivity(PublishMessage.newIntentWithType(getActivity(), options.getGroupId(),
                                options.getKeyword(), options.getName(), options.getContent(), options.getCategoryId()));
                    }
                    break;
                }

                case 5:
                {
                    showToast(R.string.course_new_msg_toast);
                    break;
                }
            }
        } else if (id == R.id.column_item) {
            // 栏目项在此不处理
        } else if (id == R.id.summary) {
            // The summary button exists only in the type 2 header. It asks for a summary of the
            // request's category and shows progress until the response comes back.
            if (request != null) {
                showProgress();
                MessageManager.getInstance(getActivity().getApplicationContext()).requestSummary(groupNumber,
                        request.getCategoryId(), UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Returns false and sends nothing when the trimmed text is empty. A keyword that differs from
     * lastKeyword, ignoring case, first cancels the running request, empties the adapter, resets
     * state and deletes cached results. The same keyword is resent without clearing. In both cases
     * requestSeq is incremented again for the new request, so with requestSeq 4 and a new keyword
     * the request carries 6.
     */
    protected boolean submitSearch() {
        boolean done = false;
        String keyword = searchEdit.getText().toString();
        keyword = keyword.trim();
        if (keyword.length() > 0) {
            if (!keyword.equalsIgnoreCase(lastKeyword)) {
                requestSeq++;
                if (requestTask != null) {
                    RequestHandle task = requestTask;
                    task.cancel();
                }

                if (adapter != null) {
                    adapter.setItems(null);
                    adapter.notifyDataSetChanged();
                }
                resetState();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                Uri uri = getContentUri();
                getActivity().getContentResolver().delete(uri, null, null);
            }
            lastKeyword = keyword;
            // Storing the keyword in the shared request makes later page loads, built by
            // fillRequest and applyFilters, use the same keyword.
            request.setKeyword(lastKeyword);
            requestTask = MessageRequests.searchMessages(
                    request, UserInfo.getInstance().getUserId(), ++requestSeq, 3,
                    getContentUri(), new ResponseCallback(this));
            onSearchStarted();
            done = true;
        }
        return done;
    }

    /**
     * Responses are dropped once the fragment is detached, because the handlers below start
     * activities and touch views.
     */
    @Override
    protected void onTaskResult(NetEvent event) {
        if (!isAdded()) {
            return;
        }

        NetResponse response = event.getResponse();
        switch (response.getRequestId()) {
            // For a report result with code 1 and a message id, the report page opens in a web
            // view and the event goes on to the base class. Code 1 without a message id is
            // dropped. Any other result shows the response error and is not passed on.
            case 1045:
                ReportResult result = (ReportResult) event.getData();
                if (result != null && result.getCode() == 1) {
                    if (result.getMessageId() != null) {
                        String url = TransportCodec.buildUrl("/rest/message/report?userId=%1$s&mid=%2$s",
                                UserInfo.getInstance().getUserId(), String.valueOf(result.getMessageId()));
                        startActivity(ViewWebPage.createIntent(getActivity(), null, url));
                        break;
                    }
                    return;
                } else {
                    DialogUtils.showResponseError(this, getActivity(), event, 0);
                    return;
                }

            // The first 1024 response starts loader 1, so the list begins reading the rows the
            // request wrote. A response whose sequence differs from requestSeq comes from a
            // superseded search and returns before the base class sees it.
            case 1024:
                LoaderManager manager = getLoaderManager();
                Loader loader = manager.getLoader(1);
                if (loader == null) {
                    manager.initLoader(1, null, this);
                }
                MessageManager.MessageRequest request = (MessageManager.MessageRequest) response.getData();
                if (request.getSequence() != requestSeq) {
                    return;
                }
                // 第一个请求完成以后
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }

        // Reached by current 1024 responses, successful 1045 responses with a message id, and all
        // other request ids.
        super.onTaskResult(event);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (options != null) {
                if (options.getType() == 0 || options.getType() == 2) {
                    KeyboardUtils.hideSoftInput(getActivity(), options.getType() == 0 ? searchEdit : headerSearchEdit);
                }
            }
        }
    }

    @Override
    protected final boolean isCacheEnabled() {
        return false;
    }

    @Override
    protected final String[] getFilterTypes() {
        // These type codes are passed to the loader through setFilterTypes in onCreateLoader.
        return new String[]{"1035", "1023", "1024", "1025", "1026", "1027", "1041", "8000"};
    }

    @Override
    protected final int getPageSize() {
        // Must stay equal to the page size of 3 passed in every searchMessages call in this class.
        return 3;
    }

    @Override
    public final void onRefresh() {
        search(null);
    }

    @Override
    public final void onItemClick(String data, View view) {
        if (options.getType() != 1) {
            super.onItemClick(data, view);
        }
    }

    /**
     * 头部是否可见
     *
     * @return 布尔值
     */
    @Override
    public final boolean isHeaderVisible() {
        HeaderView hv = getHeaderView();
        return hv != null && hv.getVisibility() == View.VISIBLE;
    }

    @Override
    protected final void addHeaderViews() {
        // Without options only a spacer header is added. It is not selectable and its height
        // equals the list divider height.
        if (options == null) {
            View view = new View(getActivity());
            view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.card_message_list_divider_height));
            getMessageListView().addHeaderView(view, null, false);
            return;
        }

        switch (options.getType()) {
            // Type mode puts a search bar with a summary button above the list. Its query changes
            // reach onQueryChanged, and the summary button is handled in onClick.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.search_bar_with_summary, getMessageListView(), false);
                SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
                searchBar.setOnSearchListener(this);
                headerSearchEdit = searchBar.getEditText();
                getMessageListView().addHeaderView(view);

                view.findViewById(R.id.summary).setOnClickListener(this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final void fillRequest(RequestParams fields) {
        fields.setGroupNumber(options.getKeyword());
        fields.setSearchType(request.getSearchType());
        fields.setKeyword(request.getKeyword());
        fields.setCategoryId(request.getCategoryId());
        fields.setSourceId(request.getSourceId());
        fields.setSourceNumber(request.getSourceNumber());
    }

    @Override
    protected final void applyFilters(RequestParams params) {

        // Same fields as fillRequest. The group number is taken from the options rather than from
        // the request.
        params.setGroupNumber(options.getKeyword());
        params.setSearchType(request.getSearchType());
        params.setKeyword(request.getKeyword());
        params.setCategoryId(request.getCategoryId());
        params.setSourceId(request.getSourceId());
        params.setSourceNumber(request.getSourceNumber());


    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.search_message;
    }

    @Override
    public final void onQueryChanged(String query) {
        // Every change from the header search bar goes through search, which ignores repeats of
        // the last keyword.
        search(query);
    }

    @Override
    protected final Uri getContentUri() {
        // Both the first request and every later search write to this URI, and onCreateLoader
        // reads it directly.
        return MessageProvider.SEARCH_URI;
    }

    /**
     * Differs from submitSearch in four ways. The keyword is not trimmed. It is compared with
     * StringUtils.equals instead of ignoring case. An unchanged keyword sends nothing. An empty
     * keyword is sent as null, so the search runs with no keyword filter. The cache is always
     * cleared before sending, and the result tells whether a request went out.
     */
    private boolean search(String keyword) {
        boolean done = false;
        if (!StringUtils.equals(lastKeyword, keyword)) {
            // The counter is raised here and again in the request call. Any response still on its
            // way from the previous sequence no longer matches and is dropped in onTaskResult.
            requestSeq++;
            if (requestTask != null) {
                RequestHandle task = requestTask;
                task.cancel();
            }

            if (adapter != null) {
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
            }
            resetState();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            Uri uri = getContentUri();
            getActivity().getContentResolver().delete(uri, null, null);
            lastKeyword = keyword;
            if (!StringUtils.isEmpty(keyword)) {
                request.setKeyword(keyword);
            } else {
                request.setKeyword(null);
            }
            requestTask = MessageRequests.searchMessages(request, UserInfo.getInstance().getUserId(),
                    ++requestSeq, 3, getContentUri(), new ResponseCallback(this));
            onSearchStarted();
            done = true;
        }
        return done;
    }

    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * 清除关键字
     */
    public final void clearKeyword() {
        // With lastKeyword null, the next submitSearch with non-empty text always counts as a new
        // keyword. It then clears the list and the cached results before sending.
        lastKeyword = null;
    }

    protected final EditText getSearchEdit() {
        return searchEdit;
    }
}

/*
 * Builds and queues network requests for user categories, child categories, subject units, portal
 * second-level categories and adding a category. Each request carries a NetResponse tagged with a
 * numeric request id and a QueryParams object holding the group number, a user-side id and a
 * group-side id. ResponseListenerAdapter receives both this object and the caller's listener. This
 * object's onResponse uses the request id and those params to choose a cache key. It then stores
 * successful, non-empty CategoryData through DraftStore.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.ipipa.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.DraftStore;
import cn.soldalix.groups.utils.RequestHandle;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.logic.transport.data.CategoryData;

import com.android.volley.GsonRequest;

import java.util.ArrayList;

/**
 * 类别相关的请求
 * 
 */
public final class CategoryRequests extends BaseLogic implements NetEvent.ResponseListener {

    /**
     * 构造函数
     * 
     * @param c
     *              上下文对象
     */
    public CategoryRequests(Context c) {
        super(c);
    }
    
    /**
     * 根据 userId 生成获取类别的 key
     * 
     * @param userId
     *            用户 id
     * @return 缓存的 key
     */
    public static String categoryKey(String gNo, String userId) {
        // Both values go through String.format, so categoryKey("g1", "u2") gives "category_g1_u2",
        // and a null becomes the text "null", as in "category_g1_null".
        return String.format("category_%1$s_%2$s", gNo, userId);
    }
    
    /**
     * 按班组生成获取类别的 key，班组为空时同 {@link #categoryKey(String, String)}
     *
     * @param userId
     *            用户 id
     * @return 缓存的 key
     */
    public static String categoryKeyWithSub(String gNo, String userId, String groupId) {
    	// With a group id, ("g1", "u2", "s3") gives "category_g1_u2_s3"; with a null or empty
    	// group id the result is the plain "category_g1_u2", so grouped and ungrouped results
    	// never share a key.
    	return StringUtils.isEmpty(groupId) ? categoryKey(gNo, userId) : String.format("category_%1$s_%2$s_%3$s", gNo, userId, groupId) ;
    }
    
    /**
     * 生成获取栏目类别的 key
     *
     * @param groupId
     *            班组 id
     * @return 缓存的 key
     */
    public static String columnCategoryKey(String gNo, String groupId) {
    	// For example ("g1", "c9") gives "column_category_g1_c9"; onResponse passes the
    	// first-level category id here as the second part.
    	return String.format("column_category_%1$s_%2$s", gNo, groupId);
    }
    
    /**
     * 获取用户所有类别
     * 
     * @param gNo
     * 			  群组编号
     * @param ts
     *            时间戳
     * @param pId
     *            用户 id
     * @param listener
     *            监听器
     * @return 请求语柄
     */
    public final RequestHandle queryCategories(String gNo, long ts, String pId, NetEvent.ResponseListener listener) {
        // The NetResponse travels with the request: id 1280 selects the caching branch in
        // onResponse, and the attached QueryParams supplies the parts of the cache key.
        NetResponse response = new NetResponse();
        response.setRequestId(1280);

        QueryParams params = new QueryParams();
        params.setGNo(gNo);
        params.setUserId(pId);
        response.setData(params);
        // Method 0 with a null body; 0 is GET in Volley's Request.Method. The pattern takes pId
        // first and ts second, and the reply is parsed as CategoryData.
        GsonRequest request = new GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/category/query/%1$s.json?ts=%2$d", pId, ts), null,
                response, new ResponseListenerAdapter(this, listener), CategoryData.class);
        // Adding to the queue sends the request asynchronously; the returned RequestHandle wraps
        // this same request object.
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }
    
    /**
     * 根据班组获取用户的所有类别
     * 
     * @param ts
     *            时间戳
     * @param pId
     *            用户 id
     * @param groupId
     *            组id
     * @param listener
     *            监听器
     * @return 请求语柄
     */
    public final RequestHandle queryCategoriesByGroup(String gNo, long ts, String pId, String groupId, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        // Id 1283 shares the caching branch of 1280, but because groupId is set the result is
        // stored under the grouped key, apart from the ungrouped list.
        response.setRequestId(1283);

        QueryParams params = new QueryParams();
        params.setGNo(gNo);
        params.setUserId(pId);
        params.setGroupId(groupId);
        response.setData(params);

        String uri = TransportCodec.buildUrl("/rest/category/query/%1$s.json?ts=%2$d&groupId=%3$s", pId, ts, groupId);
        GsonRequest request = new GsonRequest(getContext(), 0, uri, null,
                response, new ResponseListenerAdapter(this, listener), CategoryData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /**
     * Parameter holder attached to each NetResponse so onResponse can rebuild the cache key when
     * the reply arrives. Its slots are reused: groupId holds a parent id, a bind type or a
     * first-level category id, and userId holds a school id, depending on the request.
     */
    public final class QueryParams {

        /**
         * 群组编号
         */
        private String gNo;

        /**
         * 用户Id
         */
        private String userId;

        /**
         * 班组id
         */
        private String groupId;

        /**
         * 获取群组编号
         *
         * @return 群组编号
         */
        public final String getGNo() {
            return gNo;
        }

        /**
         * 设置群组编号
         *
         * @param gNo 群组编号
         */
        public final void setGNo(String gNo) {
            this.gNo = gNo;
        }

        /**
         * 获取用户Id
         *
         * @return 用户Id
         */
        public final String getUserId() {
            return userId;
        }

        /**
         * 设置用户Id
         *
         * @param userId 用户Id
         */
        public final void setUserId(String userId) {
            this.userId = userId;
        }

        /**
         * 获取班组id
         *
         * @return 班组id
         */
        public final String getGroupId() {
            return groupId;
        }

        /**
         * 设置班组id
         *
         * @param groupId 班组id
         */
        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

    }

    /**
     * 新增类别
     *
     * @param gNo 群组编号
     * @param userId 用户id
     * @param groupId 班组id
     * @param text 要新增的类别
     * @param listener 回调监听器
     */
    public final RequestHandle addCategory(String gNo, String userId, String groupId, CategoryData.Category text, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        // Id 1284 has no case in onResponse, so nothing is cached for an add; the params attached
        // here are never read by this class.
        response.setRequestId(1284);
        QueryParams params = new QueryParams();
        params.setGNo(gNo);
        params.setUserId(userId);
        params.setGroupId(groupId);
        response.setData(params);
        
        // The single category is wrapped in a one-element list because the body is a CategoryData,
        // the same type that query replies use.
        ArrayList<CategoryData.Category> list = new ArrayList<CategoryData.Category>();
        list.add(text);
        
        CategoryData categoryData = new CategoryData();
        categoryData.setCategories(list);
        
        String uri = TransportCodec.buildUrl("/rest/category/add.json");

        // Method 1, which is POST in Volley's Request.Method, with the JSON of categoryData as the
        // body; the reply is again parsed as CategoryData.
        GsonRequest request = new GsonRequest(getContext(), 1, uri,
        		categoryData.toJson(), response, new ResponseListenerAdapter(this, listener), CategoryData.class);
        MGApp.getRequestQueue().add(request);

        return new RequestHandle(request);
    }

    @Override
    public final void onResponse(NetEvent event) {
    	// Branches on the request id set by the sending method, not on the reply content; the cast
    	// of response.getData() to QueryParams holds because every method here attaches one.
    	NetResponse response = event.getResponse();
        switch (response.getRequestId()) {
        case 1280:
        case 1281:
        case 1282:
        case 1283:
        	CategoryData resp = (CategoryData) event.getData();
        	// Only a non-null reply with code 1 and a non-empty category list is cached; a failed
        	// or empty reply leaves any earlier entry under that key unchanged.
        	if (resp != null && resp.getCode() == 1){
        		ArrayList<CategoryData.Category> list = resp.getCategories();
        		if (list != null && !list.isEmpty()){
        			QueryParams params = (QueryParams) response.getData();
                    String gNo = params.getGNo();
                    String userId = params.getUserId();
                    String groupId = params.getGroupId();
                    
                    // For 1281 and 1282 the slots hold pId and parentId, or schoolId and bindType,
                    // so those results land under "category_<gNo>_<pId>_<parentId>" or
                    // "category_<gNo>_<schoolId>_<bindType>". An empty groupId keeps the ungrouped
                    // key.
                    String key = categoryKey(gNo, userId);
                    if (!StringUtils.isEmpty(groupId)){//根据班组进行差异化查询
                    	key = categoryKeyWithSub(gNo, userId, groupId);
                    }
        			// The whole CategoryData object is stored, with gNo passed to DraftStore
        			// alongside the key.
        			DraftStore.saveCache(getContext(), gNo, key, resp);
        		}
        	}
        	break;
        case 1285:
        	// resp is the variable declared in the 1280 case; all cases share one switch scope, so
        	// it is reassigned here rather than declared again.
        	resp = (CategoryData) event.getData();
        	if (resp != null && resp.getCode() == 1){
        		ArrayList<CategoryData.Category> list = resp.getCategories();
        		if (list != null && !list.isEmpty()){
        			QueryParams params = (QueryParams) response.getData();
                    String gNo = params.getGNo();
                    String groupId = params.getGroupId();
                    // userId is never set for 1285, so the key uses only gNo and the first-level
                    // category id held in groupId.
                    String key = columnCategoryKey(gNo, groupId);
        			DraftStore.saveCache(getContext(), gNo, key, resp);
        		}
        	}
        	break;
        default:
        	break;
        }
    }
    
    /**
     * 获取门户一级类别下所有二级类别
     */
    public final RequestHandle queryPortalSecondCategories(String gNo, long ts, String firstCategoryId, NetEvent.ResponseListener listener) {
    	NetResponse response = new NetResponse();
        response.setRequestId(1285);

        QueryParams params = new QueryParams();
        params.setGNo(gNo);
        // The first-level category id is kept in groupId so onResponse can build the column
        // category key from it.
        params.setGroupId(firstCategoryId);
        response.setData(params);

        String uri = TransportCodec.buildUrl("/rest/portal/category/second/all/%1$s.json?ts=%2$d", firstCategoryId, ts);
        GsonRequest request = new GsonRequest(getContext(), 0, uri, null,
                response, new ResponseListenerAdapter(this, listener), CategoryData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }
    
    /**
     * 查询类别的子类别
     * @param gNo
     * @param ts
     * @param parentId
     * @param listener
     * @return
     */
    public final RequestHandle queryChildCategories(String gNo, long ts, String pId, String parentId, NetEvent.ResponseListener listener) {
    	NetResponse response = new NetResponse();
        response.setRequestId(1281);

        QueryParams params = new QueryParams();
        params.setGNo(gNo);
        params.setUserId(pId);
        // parentId sits in groupId, so the cached child list is keyed by the parent id.
        params.setGroupId(parentId);
        response.setData(params);
        GsonRequest request = new GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/category/query/child/%1$s.json?ts=%2$d", parentId, ts), null,
                response, new ResponseListenerAdapter(this, listener), CategoryData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }
    
    /**
     * 根据bindType查询单位
     * @param gNo
     * @param ts
     * @param schoolId
     * @param bindType
     * @param listener
     * @return
     */
    public final RequestHandle querySubjectUnits(String gNo, long ts, String schoolId, String bindType, NetEvent.ResponseListener listener) {
    	NetResponse response = new NetResponse();
        response.setRequestId(1282);

        QueryParams params = new QueryParams();
        params.setGNo(gNo);
        // schoolId fills userId and bindType fills groupId; only bindType and ts go into the URL,
        // while schoolId is used solely for the cache key.
        params.setUserId(schoolId);
        params.setGroupId(bindType);
        response.setData(params);

        GsonRequest request = new GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/subject/query/unit/%1$s.json?ts=%2$d", bindType, ts), null,
                response, new ResponseListenerAdapter(this, listener), CategoryData.class);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }
    
}

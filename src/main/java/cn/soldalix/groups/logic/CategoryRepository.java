/*
 * Group membership logic for one user. It reads cached category lists, refreshes them for each
 * stored group, and sends member, create, search and join requests over the shared Volley queue.
 * Every request goes through request(), which puts the request id and an optional user id in the
 * NetResponse tag and registers this object with the caller's listener. onResponse stores the
 * groups returned by a successful create or join in the local group table under that user id, and
 * ignores other replies.
 */
package cn.soldalix.groups.logic;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.GsonRequest;
import com.google.gson.JsonObject;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.GroupMembersResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.RequestHandle;

import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.utils.DraftStore;

import java.util.ArrayList;

/**
 * 群组与类别
 */
public final class CategoryRepository extends BaseLogic implements NetEvent.ResponseListener {

    /** 请求号：群组成员、家庭成员、学校成员、多个群组的成员 */
    public static final int REQUEST_MEMBERS = 266;
    public static final int REQUEST_FAMILY_MEMBERS = 267;
    public static final int REQUEST_SCHOOL_MEMBERS = 277;
    public static final int REQUEST_GROUPS_MEMBERS = 280;
    /** 请求号：创建、查找、加入群组 */
    public static final int REQUEST_CREATE_GROUP = 256;
    public static final int REQUEST_SEARCH_GROUP = 258;
    public static final int REQUEST_JOIN_GROUP = 259;

    public CategoryRepository(Context context) {
        super(context);
    }

    /** 本地保存的群组应用类别（由 reload 取得），没有时为 null */
    public static ArrayList<DbUtils.CategoryInfo> queryCategories(Context context, String gNo, String type, String userId) {
        // Reads the CategoryData that reload stores through DraftStore, keyed by group number and
        // a key built from group and user. The result is a new list, so callers may modify it.
        CategoryData data = DraftStore.readCache(context, gNo, CategoryRequests.categoryKey(gNo, userId), CategoryData.class);
        return data == null || data.getCategories() == null ? null
                : new ArrayList<DbUtils.CategoryInfo>(data.getCategories());
    }

    /** 本地保存的群组类别 categoryId，没有时为 null */
    public static DbUtils.CategoryInfo getCategory(Context context, String gNo, String categoryId, String userId) {
        // Linear search by id over the cached list; both a missing cache and no match give null.
        ArrayList<DbUtils.CategoryInfo> categories = queryCategories(context, gNo, "1", userId);
        for (DbUtils.CategoryInfo c : categories != null ? categories : new ArrayList<DbUtils.CategoryInfo>()) {
            if (c.getId().equals(categoryId)) {
                return c;
            }
        }
        return null;
    }

    /** 重新获取用户在各群组中的类别 */
    public void reload(String userId) {
        // One category request is made per group number stored for this user; an empty group table
        // makes no requests.
        CategoryRequests requests = new CategoryRequests(getContext());
        for (String gNo : DbUtils.queryStrings(getContext(), MainUris.Group.CONTENT_URI, "number", "userId=?",
                new String[]{userId})) {
            requests.queryCategories(gNo, 0, userId, null);
        }
    }

    /**
     * The three member URLs differ only in their path segment, and the request methods below
     * append the ts parameter. Example: user "u1", group "88", ts 0 gives a path ending
     * members/88.json?userId=u1&ts=0.
     */
    public static String getMembersUrl(String userId, String gNo) {
        return TransportCodec.buildUrl("/rest/group/members/%1$s.json?userId=%2$s", gNo, userId);
    }

    public static String getFamilyMembersUrl(String userId, String gNo) {
        return TransportCodec.buildUrl("/rest/group/family/%1$s.json?userId=%2$s", gNo, userId);
    }

    public static String getSchoolMembersUrl(String userId, String gNo) {
        return TransportCodec.buildUrl("/rest/group/school/%1$s.json?userId=%2$s", gNo, userId);
    }

    public RequestHandle requestMembers(String userId, String gNo, long ts, NetEvent.ResponseListener listener) {
        return get(REQUEST_MEMBERS, getMembersUrl(userId, gNo) + "&ts=" + ts, listener);
    }

    public RequestHandle requestFamilyMembers(String userId, String gNo, long ts, NetEvent.ResponseListener listener) {
        return get(REQUEST_FAMILY_MEMBERS, getFamilyMembersUrl(userId, gNo) + "&ts=" + ts, listener);
    }

    public RequestHandle requestSchoolMembers(String userId, String gNo, long ts, NetEvent.ResponseListener listener) {
        return get(REQUEST_SCHOOL_MEMBERS, getSchoolMembersUrl(userId, gNo) + "&ts=" + ts, listener);
    }

    /** 多个群组（号码）的成员 */
    public RequestHandle requestGroupsMembers(ArrayList<String> groupNumbers, String userId, NetEvent.ResponseListener listener) {
        // Group numbers are comma-joined into one parameter, e.g. ["12","34"] gives groups=12,34;
        // an empty list gives an empty value.
        return get(REQUEST_GROUPS_MEMBERS, TransportCodec.buildUrl("/rest/group/members.json?userId=%1$s&groups=%2$s",
                userId, TextUtils.join(",", groupNumbers)), listener);
    }

    /**
     * All member queries use method code 0, no body and no user id in the tag, and parse into
     * GroupMembersResp; onResponse skips their request ids.
     */
    private RequestHandle get(int requestId, String url, NetEvent.ResponseListener listener) {
        return request(requestId, 0, url, null, null, listener, GroupMembersResp.class);
    }

    private RequestHandle request(int requestId, int method, String url, String body, String userId,
                                  NetEvent.ResponseListener listener, Class<?> resultClass) {
        // The tag carries the request id and the user id. onResponse reads the user id back when
        // saving groups, so create and join must pass it.
        NetResponse response = new NetResponse();
        response.setRequestId(requestId);
        response.setData(userId);
        GsonRequest request = new GsonRequest(getContext(), method, url, body, response, new ResponseListenerAdapter(this, listener),
                resultClass);
        MGApp.getRequestQueue().add(request);
        return new RequestHandle(request);
    }

    /** 创建群组（名字和类型），创建者即成员 */
    public RequestHandle createGroup(GroupMember group, String userId, NetEvent.ResponseListener listener) {
        // The body is JSON with name, type and userId; it is sent with method code 1 and parsed as
        // GroupSelection.
        JsonObject body = new JsonObject();
        body.addProperty("name", group.getName());
        body.addProperty("type", group.getType());
        body.addProperty("userId", userId);
        return request(REQUEST_CREATE_GROUP, 1, TransportCodec.buildUrl("/rest/group/create.json"), body.toString(),
                userId, listener, GroupSelection.class);
    }

    /** 按号码查找群组和它的公告 */
    public RequestHandle searchGroup(String groupNumber, NetEvent.ResponseListener listener) {
        // No user id goes in the tag, and onResponse skips this request id, so search results are
        // not stored locally.
        return request(REQUEST_SEARCH_GROUP, 0, TransportCodec.buildUrl("/rest/group/search/%1$s.json", groupNumber),
                null, null, listener, GroupSelection.class);
    }

    /** 加入群组 */
    public RequestHandle joinGroup(String groupNumber, String userId, NetEvent.ResponseListener listener) {
        return request(REQUEST_JOIN_GROUP, 0, TransportCodec.buildUrl("/rest/group/join.json?groupNumber=%1$s&userId=%2$s",
                groupNumber, userId), null, userId, listener, GroupSelection.class);
    }

    public static String getGroupId(GroupMember group) {
        return group.getGroupId();
    }

    /** 创建或加入的群组保存到用户的群组中 */
    @Override
    public void onResponse(NetEvent event) {
        int requestId = event.getResponse().getRequestId();
        // Continues only for create or join replies that parsed as GroupSelection with code 1;
        // anything else, including null data, returns.
        if (requestId != REQUEST_CREATE_GROUP && requestId != REQUEST_JOIN_GROUP
                || !(event.getData() instanceof GroupSelection) || ((GroupSelection) event.getData()).getCode() != 1) {
            return;
        }
        // Each returned group becomes one inserted row with status "1" for the user from the tag;
        // no existing row is deleted first.
        for (GroupMember group : ((GroupSelection) event.getData()).getGroups()) {
            ContentValues values = new ContentValues();
            values.put("userId", (String) event.getResponse().getData());
            values.put("number", group.getGroupNumber());
            values.put("name", group.getName());
            values.put("type", group.getType());
            values.put("status", "1");
            getContext().getContentResolver().insert(MainUris.Group.CONTENT_URI, values);
        }
    }
}

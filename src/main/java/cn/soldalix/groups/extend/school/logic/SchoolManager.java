/*
 * Fetches a school group and its class groups from the server and mirrors them into the local
 * group table for one user. loadGroupInfo queues a request with method code 0, tagged with the
 * request id and the user id. The reply is parsed into GroupInfo and reaches onResponse through
 * the adapter that holds this object. onResponse rewrites the rows in one content-provider batch.
 */
package cn.soldalix.groups.extend.school.logic;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.android.volley.GsonRequest;

import java.util.ArrayList;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.BaseLogic;
import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.transport.TransportCodec;
import cn.soldalix.groups.logic.transport.http.base.NetEvent;
import cn.soldalix.groups.logic.transport.http.base.NetResponse;
import cn.soldalix.groups.logic.transport.http.base.ResponseListenerAdapter;
import cn.soldalix.groups.utils.AppLog;

/**
 * 学校的群组：群组信息和它的班级群，保存在 MGroup 表
 */
public final class SchoolManager extends BaseLogic implements NetEvent.ResponseListener {

    /** 请求号：群组信息 */
    public static final int REQUEST_GROUP_INFO = 281;

    /** 群组信息的应答 */
    public static final class GroupInfo {

        /** 一个群组 */
        public static final class Group {
            private String id;
            private String number;
            private String name;
            private String type;
            private String avatar;
        }

        /**
         * Gson target of the reply. Code 1 means success, group is the parent and children are its
         * class groups; onResponse reads these fields directly.
         */
        private int code;
        private Group group;
        private ArrayList<Group> children;
    }

    public SchoolManager(Context context) {
        super(context);
    }

    /** 取群组的信息和班级群，保存后应答交给 listener */
    public void loadGroupInfo(String userId, String groupNumber, NetEvent.ResponseListener listener) {
        NetResponse response = new NetResponse();
        response.setRequestId(REQUEST_GROUP_INFO);
        // The user id travels in the tag because GroupInfo has no user field, and onResponse needs
        // it for every row.
        response.setData(userId);
        MGApp.getRequestQueue().add(new GsonRequest(getContext(), 0,
                TransportCodec.buildUrl("/rest/group/info/%1$s.json?userId=%2$s", groupNumber, userId), null,
                response, new ResponseListenerAdapter(this, listener), GroupInfo.class));
    }

    @Override
    public void onResponse(NetEvent event) {
        GroupInfo info = (GroupInfo) event.getData();
        // Nothing is written unless the reply parsed, code is 1 and a parent group exists;
        // children may be absent.
        if (info == null || info.code != 1 || info.group == null) {
            return;
        }
        String userId = (String) event.getResponse().getData();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ArrayList<GroupInfo.Group> groups = new ArrayList<GroupInfo.Group>();
        groups.add(info.group);
        if (info.children != null) {
            groups.addAll(info.children);
        }
        // Each group gets a delete of its old row, matched on number and user, followed by an
        // insert, so a reload replaces rows instead of adding more. Example: a parent plus two
        // children gives six operations; the parent's pId is null and both children get the
        // parent's id.
        for (GroupInfo.Group g : groups) {
            operations.add(ContentProviderOperation.newDelete(MainUris.Group.CONTENT_URI)
                    .withSelection("number=? AND userId=?", new String[]{g.number, userId}).build());
            operations.add(ContentProviderOperation.newInsert(MainUris.Group.CONTENT_URI)
                    .withValue("userId", userId).withValue("number", g.number).withValue("name", g.name)
                    .withValue("type", g.type).withValue("avatar", g.avatar).withValue("status", "1")
                    .withValue("pId", g == info.group ? null : info.group.id).build());
        }
        try {
            getContext().getContentResolver().applyBatch(MainUris.BASE_URI.getAuthority(), operations);
        } catch (Exception e) {
            AppLog.error("SchoolManager", "save group info error", e);
        }
    }
}

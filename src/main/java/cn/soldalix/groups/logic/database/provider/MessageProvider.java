/*
 * Holds only the content URI of the locally saved search results: the base URI plus the path
 * "mc/s".
 */
package cn.soldalix.groups.logic.database.provider;

import android.net.Uri;

import cn.soldalix.groups.logic.db.MainUris;

/**
 * 搜索到的信息在本地的保存位置（MsgCacheSearch 表）
 */
public final class MessageProvider {

    public static final Uri SEARCH_URI = Uri.withAppendedPath(MainUris.BASE_URI, "mc/s");

    private MessageProvider() {
    }
}

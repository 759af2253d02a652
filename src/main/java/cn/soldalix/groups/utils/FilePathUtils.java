/*
 * Turns an image reference into a file path. Content URIs are resolved by querying their DATA
 * column, and file URIs by taking the URI path. Anything else is returned as given.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 把图片的地址（文件路径、file:// 或 content:// URI）转为文件路径
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    /** 文件路径，无法转换时为空字符串 */
    public static String getPath(Context context, String uri) {
        if (uri == null) {
            return "";
        }
        Uri u = Uri.parse(uri);
        if ("content".equals(u.getScheme())) {
            Cursor cursor = context.getContentResolver().query(u,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            try {
                // No cursor, no row or a null value all give an empty string, as a null uri does
                // above.
                return cursor != null && cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "file".equals(u.getScheme()) ? u.getPath() : uri;
    }
}

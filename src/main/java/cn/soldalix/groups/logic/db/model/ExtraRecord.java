/*
 * Reads one location row for a message and user from the provider's "mp" path and exposes it
 * through getters. find returns the first matching row, or null when the cursor is null or empty.
 * Coordinates stay null where their columns are NULL.
 */
package cn.soldalix.groups.logic.db.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.soldalix.groups.logic.db.MainUris;

/**
 * 消息位置表（MPosition）的一行：签到消息的位置
 */
public class ExtraRecord {

    private String address;
    private Double longitude;
    private Double latitude;
    private String detail;

    public static ExtraRecord find(Context context, String userId, String messageId) {
        // The fields below are read by indexes 0 to 3, so this projection order must stay aligned
        // with them.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(MainUris.BASE_URI, "mp"),
                new String[]{"address", "lng", "lat", "detail"}, "msgId=? AND userId=?",
                new String[]{messageId, userId}, null);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ExtraRecord r = new ExtraRecord();
            r.address = c.getString(0);
            // A boxed Double keeps NULL apart from 0.0, which getDouble would return for a NULL
            // column.
            r.longitude = c.isNull(1) ? null : c.getDouble(1);
            r.latitude = c.isNull(2) ? null : c.getDouble(2);
            r.detail = c.getString(3);
            return r;
        } finally {
            c.close();
        }
    }

    public String getAddress() {
        return address;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getDetail() {
        return detail;
    }
}

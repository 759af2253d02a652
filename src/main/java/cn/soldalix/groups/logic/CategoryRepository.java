package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.DbUtils;
import cn.soldalix.groups.logic.transport.data.CategoryData;
import cn.soldalix.groups.utils.DraftStore;

import java.util.ArrayList;

/**
 * 群组与类别
 */
public final class CategoryRepository extends BaseLogic {

    public CategoryRepository(Context context) {
        super(context);
    }

    /** 本地保存的群组应用类别（由 reload 取得），没有时为 null */
    public static ArrayList<DbUtils.CategoryInfo> queryCategories(Context context, String gNo, String type, String userId) {
        CategoryData data = DraftStore.readCache(context, gNo, CategoryRequests.categoryKey(gNo, userId), CategoryData.class);
        return data == null || data.getCategories() == null ? null
                : new ArrayList<DbUtils.CategoryInfo>(data.getCategories());
    }

    /** 重新获取用户在各群组中的类别 */
    public void reload(String userId) {
        CategoryRequests requests = new CategoryRequests(getContext());
        for (String gNo : DbUtils.queryStrings(getContext(), MainUris.Group.CONTENT_URI, "number", "userId=?",
                new String[]{userId})) {
            requests.queryCategories(gNo, 0, userId, null);
        }
    }
}

package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.db.MainUris;
import cn.soldalix.groups.logic.db.DbUtils;

/**
 * 群组与类别
 */
public final class CategoryRepository extends BaseLogic {

    public CategoryRepository(Context context) {
        super(context);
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

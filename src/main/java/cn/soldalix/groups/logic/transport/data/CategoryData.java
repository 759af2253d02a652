/*
 * Category request and reply body holding a result code and a list of categories. toJson writes
 * the whole object, code included, through the shared Gson instance from JsonUtils. The nested
 * Category type adds nothing to the fields it inherits from DbUtils.CategoryInfo.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.JsonUtils;

import java.util.ArrayList;

import cn.soldalix.groups.logic.db.DbUtils;

/**
 * 类别的请求与应答
 */
public class CategoryData {

    private int code;
    private ArrayList<Category> categories;

    public int getCode() {
        return code;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public String toJson() {
        return JsonUtils.getGson().toJson(this);
    }

    /** 类别 */
    public static class Category extends DbUtils.CategoryInfo {
    }
}

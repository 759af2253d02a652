/*
 * Gson type token for ArrayList<CategoryData.Category>, used to parse a JSON array into that
 * generic list; it also keeps the fragment passed in.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import cn.soldalix.groups.logic.transport.data.CategoryData;

import java.util.ArrayList;

final class ArrayListTypeToken extends TypeToken<ArrayList<CategoryData.Category>>
{
    final CategoryFragment fragment;

    ArrayListTypeToken(CategoryFragment categoryFragment) {
        super();
        fragment = categoryFragment;
    }
}

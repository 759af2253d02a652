/*
 * Base for logic classes; it keeps the given context and returns it from getContext.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

/**
 * 业务逻辑的基类
 */
public abstract class BaseLogic {

    private final Context context;

    public BaseLogic(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

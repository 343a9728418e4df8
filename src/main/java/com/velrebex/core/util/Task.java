/*
 * Holds a deferred action on a BaseActivity as a type code plus arguments, and runs it later
 * against whatever activity is current.
 */
package com.velrebex.core.util;

import com.velrebex.core.ui.BaseActivity;

public class Task {

    public static final int REMOVE_FRAGMENT_BY_TAG = 1;

    private int type;
    private Object[] params;

    public Task(int type, Object... params) {
        this.type = type;
        this.params = params;
    }

    public void run(BaseActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Logger.i("task run type: %s", type);
        switch (type) {
            case REMOVE_FRAGMENT_BY_TAG:
                // Unknown types, and arguments that are missing or not a String, are ignored
                // without error.
                if (params != null && params.length >= 1 && params[0] instanceof String) {
                    activity.removeFragmentByTag((String) params[0]);
                }
                break;
            default:
                break;
        }
    }
}

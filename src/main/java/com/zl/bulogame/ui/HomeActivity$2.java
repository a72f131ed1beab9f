/*
 * Replaces the cached entries of main type 1 on a pool thread. The old rows are deleted before the
 * given list is saved, so the cache holds only the latest server result.
 */
package com.zl.bulogame.ui;

import java.util.List;

import org.json.JSONException;

class HomeActivity$2 implements Runnable {
    final HomeActivity activity;
    private final List list;

    @Override
    public void run() {
        activity.orderLoader.deleteByMainType(1);
        try {
            activity.orderLoader.saveAll(list);
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    HomeActivity$2(HomeActivity activity, List list) {
        super();
        this.activity = activity;
        this.list = list;
    }
}

/*
 * Background job that HomeActivity runs on its thread pool to read cached entries of main type 1,
 * with a 20 dp icon size converted to pixels. A non-empty list goes to the handler as message 1;
 * an empty one sends message 2, so the activity loads from the server.
 */
package com.zl.bulogame.ui;

import android.os.Message;

import com.zl.bulogame.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class HomeActivity$1 implements Runnable {
    final HomeActivity activity;

    @Override
    public void run() {
        try {
            List list = new ArrayList();
            list.addAll(activity.orderLoader.loadByMainType(activity.getApplicationContext(), AppUtil.dipToPx(activity.getApplicationContext(), 20F), 1));
            if (list.size() > 0) {
                Message message = activity.handler.obtainMessage(1, list);
                activity.handler.sendMessage(message);
            } else {
                activity.handler.sendEmptyMessage(2);
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    HomeActivity$1(HomeActivity activity) {
        super();
        this.activity = activity;
    }
}

/*
 * Records one pmid in the pending list under the shared lock, then sends the hide request for it;
 * the request goes out even when the id was already listed.
 */
package com.zl.bulogame.event;

import android.text.TextUtils;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.util.Logger;

class HidePmSaveTask implements Runnable {
    final HidePmManager manager;
    private final int pmid;

    HidePmSaveTask(HidePmManager manager, int pmid) {
        this.manager = manager;
        this.pmid = pmid;
    }

    @Override
    public void run() {
        synchronized (HidePmManager.class) {
            String pmids = Prefs.getString("key_upload_hide_pim", "");
            // Comma wrapping keeps ids whole: in ",3,17," the id 7 is not found but 17 is, so an
            // id is never listed twice.
            if (!("," + pmids + ",").contains("," + pmid + ",")) {
                String newpmids;
                if (TextUtils.isEmpty(pmids)) {
                    newpmids = pmid + "";
                } else {
                    newpmids = pmids + "," + pmid;
                }
                Prefs.putString(
                        "key_upload_hide_pim",
                        newpmids);
                Logger.log("uploadpmid", "before:" + newpmids);
            }

        }
        // The request is built and sent after the lock is released.
        manager.httpClient.setCookieStore(Global.get().getCookie());
        String url = "http://api.example/user/msg/hidePMSGsession" + "?pmid=%s";
        url = String.format(url, pmid + "");
        manager.httpClient.get(url, manager.new HidePmResponseHandler(pmid));
    }
}

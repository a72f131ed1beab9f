/*
 * Resends the hide request for one pmid that is already listed, through the manager's shared
 * client with the current global cookies; it leaves the Prefs list alone, and the response handler
 * clears the id.
 */
package com.zl.bulogame.event;

import com.zl.bulogame.ui.Global;

class HidePmRequestTask implements Runnable {
    final HidePmManager manager;
    private final int pmid;

    HidePmRequestTask(HidePmManager manager, int pmid) {
        this.manager = manager;
        this.pmid = pmid;
    }

    @Override
    public void run() {
        manager.httpClient.setCookieStore(Global.get().getCookie());
        String url = "http://api.example/user/msg/hidePMSGsession" + "?pmid=%s";
        url = String.format(url, pmid + "");
        manager.httpClient.get(url, manager.new HidePmResponseHandler(pmid));
    }
}

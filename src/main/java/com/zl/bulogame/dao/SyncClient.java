/*
 * Synchronous HTTP client that keeps a reference to its ListRequest; its onRequestFailed returns
 * the given text unchanged.
 */
package com.zl.bulogame.dao;

import com.loopj.android.http.SyncHttpClient;

class SyncClient extends SyncHttpClient {
    final ListRequest request;

    SyncClient(ListRequest request) {
        super();
        this.request = request;
    }

    public String onRequestFailed(Throwable throwable, String s) {
        return s;
    }
}

/*
 * Carries one url and parameter set to a pool thread and, when run there, calls the request's
 * reqServer outside the caller's thread.
 */
package com.zl.bulogame.dao;

import com.loopj.android.http.RequestParams;

class RequestTask implements Runnable {

    final ListRequest request;
    private final String url;
    private final RequestParams params;

    RequestTask(ListRequest request, String url, RequestParams params) {
        this.request = request;
        this.url = url;
        this.params = params;
    }

    @Override
    public void run() {
        request.reqServer(url, params);
    }
}

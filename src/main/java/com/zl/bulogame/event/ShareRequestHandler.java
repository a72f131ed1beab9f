/*
 * Handles the share-info reply for ShareManager2: it shows the progress dialog on start; on ret 0
 * it parses and caches the content in the manager, sets the platform and calls doShare; it
 * dismisses the dialog on finish.
 */
package com.zl.bulogame.event;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

class ShareRequestHandler extends JsonHttpResponseHandler {
    final ShareManager2 shareManager;
    private final String platform;

    ShareRequestHandler(ShareManager2 shareManager, String platform) {
        this.shareManager = shareManager;
        this.platform = platform;
    }

    @Override
    public void onStart() {
        if (shareManager.progressDialog != null) {
            shareManager.progressDialog.show();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            int ret = response.getInt("ret");
            if (ret == 0) {
                shareManager.shareContent = ShareManager2.parseShareContent(response);
                shareManager.shareContent.platform = platform;
                shareManager.doShare(shareManager.shareContent);
            } else {
                // A non-zero ret goes through the same failure path as a network error, so the
                // user sees the same notice either way.
                onFailure(new Throwable(""), "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(e, "");
        }
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        // Shown for 2000 ms with a fixed failure text, whatever the cause.
        shareManager.showNotice(2000, "分享失败");
    }

    @Override
    public void onFinish() {
        if (shareManager.progressDialog != null) {
            shareManager.progressDialog.dismiss();
        }
    }
}

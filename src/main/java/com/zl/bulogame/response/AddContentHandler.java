/*
 * Interprets the server's JSON reply to a product-review content upload and turns it into one of
 * four abstract callbacks. The "ret" code picks the path: 0 calls onAddContentSuccess, 2 calls
 * onOffline, and any other value calls onAddContentFailure with that code. A reply without "ret"
 * or "msg" raises JSONException, which is passed to onFailure, so malformed bodies and transport
 * failures both end in onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评价上传内容处理。
 *
 */
public abstract class AddContentHandler extends JsonHttpResponseHandler {

    private static final String TAG = AddContentHandler.class.getSimpleName();

    public abstract void onAddContentSuccess();
    public abstract void onAddContentFailure(int status);
    public abstract void onError(Throwable error);
    public abstract void onOffline();

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "商品评价上传内容服务器status = " + status);
            Logger.log(TAG, "商品评价上传内容服务器msg = " + msg);
            if (status == 0)
                onAddContentSuccess();
            else if (status == 2)
                onOffline();
            else
                onAddContentFailure(status);
        } catch (JSONException e) {
            Logger.log(e);
            // Reusing onFailure keeps a single exit for errors, so subclasses only need to handle
            // them in onError.
            onFailure(e);
        }
    }

    @Override
    public void onFinish() {
        Logger.log(TAG, "");
    }

    @Override
    public void onFailure(Throwable error) {
        Logger.log(error);
        onError(error);
    }

}

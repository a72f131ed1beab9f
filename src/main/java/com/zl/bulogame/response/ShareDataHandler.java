/*
 * Loads share content. When "ret" is 0, the "result" object is converted by
 * ShareManager.ShareData.parse and handed to onLoadShareDataSuccess. Any other code goes to
 * onLoadShareDataFailure with that code. Parse errors reach onError through onFailure.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.ui.ShareManager;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载分享数据
 */
public abstract class ShareDataHandler extends JsonHttpResponseHandler {

    private static final String TAG = ShareDataHandler.class.getSimpleName();

    public abstract void onLoadShareDataSuccess(ShareManager.ShareData data);
    public abstract void onLoadShareDataFailure(int status);
    public abstract void onError(Throwable error);
    
    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "分享服务器status = " + status);
            Logger.log(TAG, "分享服务器msg = " + msg);
            if (status == 0) {
                JSONObject jsonObject = response.getJSONObject("result");
                onLoadShareDataSuccess(ShareManager.ShareData.parse(jsonObject));
            }
            else
                onLoadShareDataFailure(status);
        } catch (JSONException e) {
            // The exception is logged only once, inside onFailure, before onError receives it.
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Throwable error) {
        Logger.log(error);
        onError(error);
    }

}

/*
 * Interprets the server's JSON reply to a product-review image upload. When "ret" is 0, the width,
 * height, image and uploadString fields are read from the nested "result" object and handed to
 * onAddPictureSuccess. A "ret" of 2 calls onOffline, and any other code calls onAddPictureFailure.
 * Parse errors go through onFailure to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评价上传图片处理。
 *
 */
public abstract class AddPictureHandler extends JsonHttpResponseHandler {

    private static final String TAG = AddPictureHandler.class.getSimpleName();

    public abstract void onAddPictureSuccess(int width, int height, String name, String url);
    public abstract void onAddPictureFailure(int status);
    public abstract void onError(Throwable error);
    public abstract void onOffline();

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "商品评价上传图片服务器status = " + status);
            Logger.log(TAG, "商品评价上传图片服务器msg = " + msg);
            if (status == 0) {
                // Only the success branch reads "result"; if it or any of its four fields is
                // absent, onAddPictureSuccess is skipped and onError runs.
                JSONObject jsonObject = response.getJSONObject("result");
                // The positional order matters: "image" becomes the name argument and
                // "uploadString" becomes the url argument.
                onAddPictureSuccess(
                        jsonObject.getInt("width"), jsonObject.getInt("height"), 
                        jsonObject.getString("image"), jsonObject.getString("uploadString"));
            }else if (status == 2)
                onOffline();
            else
                onAddPictureFailure(status);
        } catch (JSONException e) {
            Logger.log(e);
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

/*
 * Handles a page of product reviews. When "ret" is 0, "result.comments" is parsed into
 * ProductCommentModel objects and passed to onGetCommentsSuccess. A "ret" of 2 calls onOffline, 4
 * calls onNoMoreData, and any other code calls onGetCommentsFailure. JSON errors are logged and
 * then go through onFailure to onError, so subclasses implement five callbacks in total.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.po.ProductCommentModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评价处理。
 *
 */
public abstract class ProductCommentHandler extends JsonHttpResponseHandler {

    private static final String TAG = ProductCommentHandler.class.getSimpleName();

    public abstract void onGetCommentsSuccess(List<ProductCommentModel> comment);
    public abstract void onGetCommentsFailure(int status);
    public abstract void onError(Throwable error);
    public abstract void onNoMoreData();
    public abstract void onOffline();

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "商品评价服务器status = " + status);
            Logger.log(TAG, "商品评价服务器msg = " + msg);
            // The comments array sits one level down, under the "result" object, rather than being
            // "result" itself as in the orders handler.
            if (status == 0)
                onGetCommentsSuccess(ProductCommentModel.parse(response.getJSONObject("result").getJSONArray("comments")));
            else if (status == 2)
                onOffline();
            else if (status == 4)
                onNoMoreData();
            else
                onGetCommentsFailure(status);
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

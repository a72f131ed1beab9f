/*
 * Dispatches the reply to an order-cancel request onto the callbacks inherited from
 * BaseResponseHandler. "ret" 0 calls onResponseSuccess, 2 calls onOffline, 4 calls onNoMoreData,
 * and every other code calls onResponseFailed. A body missing "ret" or "msg" falls into onFailure,
 * which also ends in onResponseFailed, so callers cannot tell a bad body apart from a refusal by
 * the server.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消订单处理
 */
public abstract class CancelOrderHandler extends BaseResponseHandler {

    private static final String TAG = CancelOrderHandler.class.getSimpleName();

    public abstract void onResponseSuccess();

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "取消订单服务器status = " + status);
            Logger.log(TAG, "取消订单服务器msg = " + msg);
            switch (status) {
                case 0:
                    onResponseSuccess();
                    break;

                case 2:
                    onOffline();
                    break;

                case 4:
                    onNoMoreData();
                    break;

                default:
                    onResponseFailed();
                    break;
            }
        } catch (JSONException e) {
            // No logging happens here; onFailure logs the exception before it reports the failure.
            onFailure(e);
        }
    }
    
    @Override
    public void onFinish() {
        Logger.log(TAG, TAG + "onFinish");
    }

    @Override
    public void onFailure(Throwable error) {
        Logger.log(error);
        onResponseFailed();
    }
}

/*
 * Handles the reply to an order confirmation. When "ret" is 0, the "result" object is built into
 * an OrderConfirmationModel. A "ret" of 4 signals that the product is not in sufficient supply,
 * and every other code goes to onOrderFailure. JSON errors are printed, then passed to onFailure,
 * which logs them and calls onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.po.OrderConfirmationModel;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单处理
 */
public abstract class OrderConfirmHandler extends JsonHttpResponseHandler {

    private static final String TAG = OrderConfirmHandler.class.getSimpleName();

    public abstract void onOrderSuccess(OrderConfirmationModel orderModel);
    public abstract void onOrderProductNotEnough();
    public abstract void onOrderFailure(int status);
    public abstract void onError(Throwable error);

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "确认订单服务器status = " + status);
            Logger.log(TAG, "确认订单服务器msg = " + msg);
            // There is no offline branch here; a "ret" of 2 arrives as onOrderFailure(2).
            if (status == 0)
                onOrderSuccess(OrderConfirmationModel.parse(response.getJSONObject("result")));
            else if (status == 4)
                onOrderProductNotEnough();
            else
                onOrderFailure(status);
        } catch (JSONException e) {
            // The trace goes to standard error via printStackTrace, and onFailure then logs it
            // through Logger.
            e.printStackTrace();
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

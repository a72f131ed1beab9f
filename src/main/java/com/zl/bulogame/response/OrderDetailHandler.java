/*
 * Handles the reply to an order-detail request. When "ret" is 0, the single "result" object
 * supplies both the order model and its "CustomerServices" list, which are delivered together to
 * onOrderSuccess. Every nonzero code goes to onOrderFailure with that code. Parse errors are
 * printed and routed through onFailure to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.po.CustomerServiceModel;
import com.zl.bulogame.po.OrderDetailModel;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情处理
 */
public abstract class OrderDetailHandler extends JsonHttpResponseHandler {

    private static final String TAG = OrderDetailHandler.class.getSimpleName();

    public abstract void onOrderSuccess(OrderDetailModel order, List<CustomerServiceModel> customerServices);
    public abstract void onOrderFailure(int status);
    public abstract void onError(Throwable error);

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "订单详情服务器status = " + status);
            Logger.log(TAG, "订单详情服务器msg = " + msg);
            if (status == 0) {
                JSONObject orderObject = response.getJSONObject("result");
                // Both models are parsed before the callback runs. If "CustomerServices" is
                // missing, onOrderSuccess is never called and the order parsed from the same
                // object is dropped, ending in onError.
                onOrderSuccess(
                        OrderDetailModel.parse(orderObject),
                        CustomerServiceModel.parse(orderObject.getJSONArray("CustomerServices")));
            }
            else
                onOrderFailure(status);
        } catch (JSONException e) {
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

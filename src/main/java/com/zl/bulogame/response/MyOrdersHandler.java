/*
 * Handles the reply to a my-orders list request. When "ret" is 0, the "result" array is converted
 * by MyOrdersInfo.parse and passed to onResponseSuccess. Codes 2 and 4 map to onOffline and
 * onNoMoreData, and anything else maps to onResponseFailed. JSON errors also end in
 * onResponseFailed through onFailure. Unlike the cancel handler, this one does not override
 * onFinish.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.po.MyOrdersInfo;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单处理
 */
public abstract class MyOrdersHandler extends BaseResponseHandler {

    private static final String TAG = MyOrdersHandler.class.getSimpleName();

    public abstract void onResponseSuccess(List<MyOrdersInfo> infos);

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "我的订单服务器status = " + status);
            Logger.log(TAG, "我的订单服务器msg = " + msg);
            switch (status) {
                case 0:
                    // Here "result" must be an array, not an object; any other shape throws and is
                    // reported as a failure.
                    JSONArray jsonArray = response.getJSONArray("result");
                    List<MyOrdersInfo> infos = MyOrdersInfo.parse(jsonArray);
                    onResponseSuccess(infos);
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
            onFailure(e);
        }
    }

    /**
     * The cause is only logged. Subclasses learn of the failure through onResponseFailed, without
     * the exception.
     */
    @Override
    public void onFailure(Throwable error) {
        Logger.log(error);
        onResponseFailed();
    }
}

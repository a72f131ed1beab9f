/*
 * Handles a product-detail request on top of BaseResponseHandler's callbacks. When "ret" is 0, the
 * "result" object is parsed by ProductDetailModel.parse and passed to onResponseSuccess. Codes 2
 * and 4 map to onOffline and onNoMoreData, and the rest map to onResponseFailed. A JSON error
 * passes through onFailure, which logs it and also reports onResponseFailed.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.po.ProductDetailModel;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
public abstract class ProductDetailHandler extends BaseResponseHandler {

    private static final String TAG = ProductDetailHandler.class.getSimpleName();

    public abstract void onResponseSuccess(ProductDetailModel productDetail);

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "商品详情服务器status = " + status);
            Logger.log(TAG, "商品详情服务器msg = " + msg);
            switch (status) {
                case 0:
                    JSONObject jsonObject = response.getJSONObject("result");
                    ProductDetailModel productDetail = ProductDetailModel.parse(jsonObject);
                    onResponseSuccess(productDetail);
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
     * Transport failures and malformed bodies collapse into the same no-argument onResponseFailed
     * used for rejected codes.
     */
    @Override
    public void onFailure(Throwable error) {
        Logger.log(error);
        onResponseFailed();
    }
}

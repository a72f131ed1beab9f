/*
 * Parses the reply to an invoice-settings request into plain maps for onInvoiceSuccess. When "ret"
 * is 0, "result" must hold an "invoice_info" object and an "invoice_type" array. The info object
 * becomes an optional map, and each array element becomes a name/type map. Every nonzero code, 2
 * included, goes to onInvoiceFailure. Missing keys go through onFailure to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置发票信息处理
 */
public abstract class InvoiceHandler extends JsonHttpResponseHandler {

    private static final String TAG = InvoiceHandler.class.getSimpleName();

    public abstract void onInvoiceSuccess(Map<String, Object> info, List<Map<String, Object>> types);
    public abstract void onInvoiceFailure(int status);
    public abstract void onError(Throwable error);

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        try {
            int status = response.getInt("ret");
            String msg = response.getString("msg");
            Logger.log(TAG, "设置发票服务器status = " + status);
            Logger.log(TAG, "设置发票服务器msg = " + msg);
            if (status == 0) {
                JSONObject resultObject = response.getJSONObject("result");
                JSONObject infoObject = resultObject.getJSONObject("invoice_info");
                // info stays null when invoice_info is an empty object, so onInvoiceSuccess must
                // accept null. Otherwise info holds "invoice_top" as a String and "invoice_type"
                // as an Integer.
                Map<String, Object> info = null;
                if (infoObject.length() > 0) {
                    info = new HashMap<String, Object>();
                    info.put("invoice_top", infoObject.getString("invoice_top"));
                    info.put("invoice_type", infoObject.getInt("invoice_type"));
                }
                JSONArray typeArray = resultObject.getJSONArray("invoice_type");
                List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
                // Each array element yields a map with "name" (String) and "type" (Integer). For
                // example, a two-element array gives a two-entry list, and an empty array gives an
                // empty, non-null list.
                for (int i = 0; (typeArray != null && i < typeArray.length()); i++) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("name", typeArray.getJSONObject(i).getString("name"));
                    item.put("type", typeArray.getJSONObject(i).getInt("type"));
                    types.add(item);
                }
                onInvoiceSuccess(info, types);
            }
            else
                onInvoiceFailure(status);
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

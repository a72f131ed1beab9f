/*
 * Handles order submission. On ret 0 it passes the order serial number found at result.sn to
 * onSubmitOrderSuccess. A nonzero ret goes to onSubmitOrderFailure with the code, and parse errors
 * or transport failures go to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubmitOrderHandler extends JsonHttpResponseHandler {

	private static final String TAG = SubmitOrderHandler.class.getSimpleName();

	public abstract void onSubmitOrderSuccess(String sn);

	public abstract void onSubmitOrderFailure(int ret);

	public abstract void onError(Throwable e);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "提交订单服务器status = " + ret);
			Logger.log(TAG, "提交订单服务器msg = " + msg);
			if (ret == 0) {
				// If ret is 0 but result or its sn is missing, the order is reported through
				// onError, not onSubmitOrderFailure.
				onSubmitOrderSuccess(response.getJSONObject("result").getString(
						"sn"));
			} else {
				onSubmitOrderFailure(ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onFailure(e);
		}
	}

	public void onFinish() {
		Logger.log(TAG, "");
	};

	@Override
	public void onFailure(Throwable e) {
		Logger.log(e);
		onError(e);
	}
}

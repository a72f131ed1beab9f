/*
 * Handles consignee list replies. Ret 0 turns the top-level "result" array into a list for
 * onConsigneeSuccess, a nonzero ret goes to onConsigneeFailure with the code, and parse or
 * transport errors go to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.po.ConsigneeInfo;
import com.zl.bulogame.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConsigneeHandler extends JsonHttpResponseHandler {

	private static final String TAG = ConsigneeHandler.class.getSimpleName();

	public abstract void onConsigneeSuccess(List consignees);

	public abstract void onConsigneeFailure(int ret);

	public abstract void onError(Throwable e);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "收货人管理服务器status = " + ret);
			Logger.log(TAG, "收货人管理服务器msg = " + msg);
			if (ret == 0) {
				// Here "result" is itself an array, not an object wrapping one, so a reply holding
				// an object under that key fails parsing and ends in onError.
				onConsigneeSuccess(ConsigneeInfo.parseArray(response
						.getJSONArray("result")));
			} else {
				onConsigneeFailure(ret);
			}
		} catch (JSONException e) {
			Logger.log(e);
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

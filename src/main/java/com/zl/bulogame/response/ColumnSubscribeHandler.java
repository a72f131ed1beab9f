/*
 * Handles the subscribe reply, which carries no payload. Ret 0 calls onResponseSuccess, 2 calls
 * onOffline, and 4 calls the empty-by-default onNoMoreData; any other code, parse error or
 * transport failure calls onResponseFailed.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ColumnSubscribeHandler extends BaseResponseHandler {

	private static final String TAG = ColumnSubscribeHandler.class
			.getSimpleName();

	public abstract void onResponseSuccess();

	public void onNoMoreData() {
	};

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "坛子订阅服务器status = " + ret);
			Logger.log(TAG, "坛子订阅服务器msg = " + msg);
			switch (ret) {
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
			onFailure(e);
		}
	}

	@Override
	public void onFailure(Throwable e) {
		Logger.log(e);
		// A JSONException from onSuccess lands here too, so to the subclass a malformed reply
		// looks the same as a network failure.
		onResponseFailed();
	}
}

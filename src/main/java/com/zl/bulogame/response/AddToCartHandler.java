/*
 * Reads the "ret" status of an add-to-cart reply and routes it: 0 to onResponseSuccess, 2 to
 * onOffline, 4 to onNoMoreData, and anything else to onResponseFailed. Parse errors and transport
 * failures also reach onResponseFailed.
 */
package com.zl.bulogame.response;

import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddToCartHandler extends BaseResponseHandler {

	private static final String TAG = AddToCartHandler.class.getSimpleName();

	public abstract void onResponseSuccess();

	/**
	 * Empty by default, so a ret of 4 is silently ignored unless a subclass overrides this.
	 */
	public void onNoMoreData() {
	};
	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "添加购物车服务器status = " + ret);
			Logger.log(TAG, "添加购物车服务器msg = " + msg);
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
		onResponseFailed();
	}
}

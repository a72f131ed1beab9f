/*
 * Handles the WeChat pay request. On ret 0 the result object is parsed by WechatPayInfo.parse and
 * passed to onWechatPaySuccess. A nonzero ret goes to onWechatPayFailure with the code, and parse
 * or transport errors go to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.po.WechatPayInfo;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WechatPayHandler extends JsonHttpResponseHandler {

	private static final String TAG = WechatPayHandler.class.getSimpleName();

	public abstract void onWechatPaySuccess(WechatPayInfo info);

	public abstract void onWechatPayFailure(int ret);

	public abstract void onError(Throwable e);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			// "msg" is only logged, yet a reply lacking it throws and ends in onError even when
			// ret is 0.
			String msg = response.getString("msg");
			Logger.log(TAG, "微信支付服务器status = " + ret);
			Logger.log(TAG, "微信支付服务器msg = " + msg);
			if (ret == 0) {
				onWechatPaySuccess(WechatPayInfo.parse(response
						.getJSONObject("result")));
			} else {
				onWechatPayFailure(ret);
			}
		} catch (JSONException e) {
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

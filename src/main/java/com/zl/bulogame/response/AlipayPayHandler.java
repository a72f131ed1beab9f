/*
 * Takes signed order data from the server and assembles the pay string handed to
 * onAlipayPaySuccess. A nonzero ret goes to onAlipayPayFailure with the code, and parse errors or
 * transport failures go to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlipayPayHandler extends JsonHttpResponseHandler {

	private static final String TAG = AlipayPayHandler.class.getSimpleName();

	public abstract void onAlipayPaySuccess(String payInfo);

	public abstract void onAlipayPayFailure(int ret);

	public abstract void onError(Throwable e);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "支付宝支付服务器status = " + ret);
			Logger.log(TAG, "支付宝支付服务器msg = " + msg);
			if (ret == 0) {
				JSONObject result = response.getJSONObject("result");
				String sign = result.getString("sign");
				// Only the new signature is URL-encoded; "sign" is passed through as is. Example:
				// sign "a=1" and newsign "x+y/z" give a=1&sign="x%2By%2Fz"&sign_type="RSA".
				String newSign = URLEncoder.encode(result.getString("newsign"));
				onAlipayPaySuccess(sign + "&sign=\"" + newSign + "\"&"
						+ getSignType());
			} else {
				onAlipayPayFailure(ret);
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

	private String getSignType() {
		return "sign_type=\"RSA\"";
	}
}

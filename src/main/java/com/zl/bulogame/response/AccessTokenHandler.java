/*
 * Turns a token reply into a callback. A body containing "errcode" goes to onError with its
 * "errmsg"; otherwise the five token fields go to onGetAccessTokenSuccess. JSON parse problems and
 * transport failures also end in onError, so subclasses handle just those two outcomes.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccessTokenHandler extends JsonHttpResponseHandler {

	private static final String TAG = AccessTokenHandler.class.getSimpleName();

	public abstract void onGetAccessTokenSuccess(int expiresIn,
			String accessToken, String openId, String refreshToken, String scope);

	public abstract void onError(Throwable e);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			// Only the presence of "errcode" decides the branch; its value is never read.
			if (response.has("errcode")) {
				// 只记录错误响应，令牌不写入日志
				Logger.log(TAG, response.toString());
				onError(new Throwable(response.getString("errmsg")));
			} else {
				// All five keys are required, and a single missing key throws, so the whole reply
				// is reported through onError instead.
				int expiresIn = response.getInt("expires_in");
				String accessToken = response.getString("access_token");
				String refreshToken = response.getString("refresh_token");
				onGetAccessTokenSuccess(expiresIn,
						accessToken,
						response.getString("openid"),
						refreshToken,
						response.getString("scope"));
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

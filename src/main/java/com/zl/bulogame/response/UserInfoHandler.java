/*
 * Turns a user profile reply into onGetUserInfoSuccess, appending the access token the caller
 * stored with setAccessToken. A body with "errcode" goes to onError carrying "errmsg", and parse
 * and transport errors also reach onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserInfoHandler extends JsonHttpResponseHandler {

	private static final String TAG = UserInfoHandler.class.getSimpleName();
	/**
	 * Never read from the reply, only echoed into onGetUserInfoSuccess, so it arrives there as
	 * null unless setAccessToken was called first.
	 */
	private String accessToken;

	public abstract void onGetUserInfoSuccess(int sex, String openId,
			String nickname, String province, String city, String country,
			String headImgUrl, String unionId,String accessToken);

	public abstract void onError(Throwable e);

	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			// The whole reply is logged before the error check, profile fields included.
			Logger.log(TAG, response.toString());
			if (response.has("errcode")) {
				onError(new Throwable(response.getString("errmsg")));
			} else {
				onGetUserInfoSuccess(response.getInt("sex"),
						response.getString("openid"),
						response.getString("nickname"),
						response.getString("province"),
						response.getString("city"),
						response.getString("country"),
						response.getString("headimgurl"),
						response.getString("unionid"),accessToken);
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

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}

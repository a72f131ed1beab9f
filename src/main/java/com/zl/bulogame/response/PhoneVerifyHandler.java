/*
 * Interprets phone verification replies according to reqType, which must be set with setmReqType
 * before the reply arrives. Types 1 and 2 return the verified phone and tell an unusable number
 * apart from one already in use. Type 3 returns nothing on success and treats ret 3 as an unusable
 * number. Offline and empty results are ignored here.
 */
package com.zl.bulogame.response;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhoneVerifyHandler extends BaseResponseHandler {

	/**
	 * 请求类型，决定如何解析响应
	 */
	protected int reqType = -1;

	public void setmReqType(int reqType) {
		this.reqType = reqType;
	}

	@Override
	public void onNoMoreData() {
	};

	@Override
	public void onOffline() {
	};

	/**
	 * @param phone
	 *            返回的手机号 or “”
	 * @param code
	 *            “”
	 */
	public abstract void onResponseSuccess(String phone, String code);

	/**
	 * 手机号不可用
	 */
	public abstract void onPhoneError();

	/**
	 * 手机号已被使用
	 */
	public abstract void onPhoneIsUsed();

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			JSONObject result;
			// If reqType is still -1, or is any value other than 1 to 3, the reply is dropped and
			// no callback fires.
			switch (reqType) {
			case 1:
			case 2:
				switch (response.getInt("ret")) {
				case 0:
					result = response.getJSONObject("result");
					String phone = result.getString("phone");
					// The code argument is always "" here; only the phone comes from the reply.
					onResponseSuccess(phone, "");
					break;
				case 1:
					onPhoneError();
					break;
				case 3:
					onPhoneIsUsed();
					break;
				default:
					onResponseFailed();
					break;
				}
				break;
			case 3:
				switch (response.getInt("ret")) {
				case 0:
					onResponseSuccess("", "");
					break;
				case 3:
					onPhoneError();
					break;
				default:
					onResponseFailed();
					break;
				}
				break;

			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			onResponseFailed();
		}
	}

	@Override
	public void onFailure(Throwable e, String content) {
		super.onFailure(e, content);

		onResponseFailed();
	}
}

/*
 * Stand-in for the Tencent QQ connect SDK (com.tencent.tauth), written for this project: what
 * Tencent.login tells when sign-in is over.
 */
package com.tencent.tauth;

public interface IUiListener {
	/** response is a JSONObject with openid, access_token and expires_in. */
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}

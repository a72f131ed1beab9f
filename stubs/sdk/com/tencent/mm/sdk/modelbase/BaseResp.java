/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project: WeChat's
 * answer to a request, handed to IWXAPIEventHandler.onResp by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;
	public String transaction;
	public String openId;

	/** One of ConstantsAPI's command types. */
	public abstract int getType();
}

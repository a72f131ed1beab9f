/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project: a request
 * that the app hands to WeChat through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;

	/** One of ConstantsAPI's command types. */
	public abstract int getType();
}

/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project: the command
 * types that BaseReq.getType() and BaseResp.getType() return.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
	int COMMAND_SENDAUTH = 1;
	int COMMAND_SENDMESSAGE_TO_WX = 2;
	int COMMAND_PAY_BY_WX = 5;

	/** The broadcast WeChat sends when it starts, so that apps register again (AppRegister). */
	String ACTION_REFRESH_WXAPP = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";
}

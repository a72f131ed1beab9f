/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project: the answer
 * to a PayReq (errCode 0 paid, -1 failed, -2 cancelled).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	public String prepayId;
	public String extData;

	@Override
	public int getType() {
		return ConstantsAPI.COMMAND_PAY_BY_WX;
	}
}

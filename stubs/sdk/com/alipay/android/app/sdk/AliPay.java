/*
 * Stand-in for the Alipay mobile payment SDK (com.alipay.android.app.sdk), written for this
 * project. Alipay can't be had; this is a billing stand-in, so pay() answers unpaid: the result
 * string "resultStatus={6001};memo={...};result={}" (6001: the user cancelled). Only a test's own
 * call to setResultStatus makes it answer another status, such as 9000 (paid).
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class AliPay {

	private static volatile String resultStatus = "6001";

	private final Activity activity;
	private final Handler handler;

	public AliPay(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/** Only tests call this: the status that later payments answer with. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	/** Blocks until the payment is over, then returns Alipay's result string. */
	public String pay(String orderInfo) {
		String status = resultStatus;
		Log.d("AliPay", "pay " + orderInfo + " -> " + status);
		if ("9000".equals(status)) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		} else if ("6001".equals(status)) {
			return "resultStatus={6001};memo={用户取消支付};result={}";
		}
		return "resultStatus={" + status + "};memo={};result={}";
	}
}

/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk), written for this project. WeChat itself
 * can't be had, so the IWXAPI made here plays the WeChat app's part: sendReq keeps the request
 * and answers at once by starting the app's entry activity (<package>.wxapi.WXEntryActivity for
 * sign-in and share, <package>.wxapi.WXPayEntryActivity for pay) with the answer in the intent's
 * extras, and handleIntent rebuilds that answer and hands it to the handler's onResp.
 * Sign-in answers ERR_OK with a fresh authorization code, "<user>.<once>", that names the one
 * WeChat user kept for this install and app id (as the QQ stand-in keeps its openid); a share
 * answers ERR_OK; a payment is a billing stand-in and answers -2 (cancelled, so unpaid) unless a
 * test has called setPayResult.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

public class WXAPIFactory {

	private static final String TAG = "WXAPIFactory";

	private static volatile int payResult = BaseResp.ErrCode.ERR_USER_CANCEL;
	private static volatile BaseReq lastRequest;
	private static volatile String registeredAppId;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInApi(context, appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInApi(context, appId);
	}

	/** Only tests call this: the errCode that later payments answer with. */
	public static void setPayResult(int errCode) {
		payResult = errCode;
	}

	/** The app id last handed to registerApp, or null. */
	public static String getRegisteredAppId() {
		return registeredAppId;
	}

	/** The last request handed to sendReq, or null. */
	public static BaseReq getLastRequest() {
		return lastRequest;
	}

	private static final class StandInApi implements IWXAPI {
		private final Context context;
		private String appId;

		StandInApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			registeredAppId = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null) {
				return false;
			}
			lastRequest = req;
			Log.d(TAG, "sendReq " + req.getType() + " for " + appId);
			String entry = "WXEntryActivity";
			Intent intent = new Intent();
			intent.putExtra("wx.command", req.getType());
			intent.putExtra("wx.transaction", req.transaction);
			if (req instanceof SendAuth.Req) {
				intent.putExtra("wx.errCode", BaseResp.ErrCode.ERR_OK);
				SharedPreferences prefs = context.getSharedPreferences("wxapi_stand_in", Context.MODE_PRIVATE);
				String user = prefs.getString("user_" + appId, null);
				if (user == null) {
					user = UUID.randomUUID().toString().replace("-", "");
					prefs.edit().putString("user_" + appId, user).commit();
				}
				intent.putExtra("wx.code", user + "." + UUID.randomUUID().toString().replace("-", ""));
				intent.putExtra("wx.state", ((SendAuth.Req) req).state);
			} else if (req instanceof SendMessageToWX.Req) {
				intent.putExtra("wx.errCode", BaseResp.ErrCode.ERR_OK);
			} else if (req instanceof PayReq) {
				entry = "WXPayEntryActivity";
				intent.putExtra("wx.errCode", payResult);
				intent.putExtra("wx.prepayId", ((PayReq) req).prepayId);
				intent.putExtra("wx.extData", ((PayReq) req).extData);
			} else {
				return false;
			}
			String pkg = context.getPackageName();
			intent.setClassName(pkg, pkg + ".wxapi." + entry);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || !intent.hasExtra("wx.command")) {
				return false;
			}
			BaseResp resp;
			switch (intent.getIntExtra("wx.command", 0)) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra("wx.code");
				auth.state = intent.getStringExtra("wx.state");
				resp = auth;
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				resp = new SendMessageToWX.Resp();
				break;
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				PayResp pay = new PayResp();
				pay.prepayId = intent.getStringExtra("wx.prepayId");
				pay.extData = intent.getStringExtra("wx.extData");
				resp = pay;
				break;
			default:
				return false;
			}
			resp.errCode = intent.getIntExtra("wx.errCode", BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra("wx.transaction");
			handler.onResp(resp);
			return true;
		}
	}
}

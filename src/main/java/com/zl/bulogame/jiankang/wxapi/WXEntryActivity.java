/*
 * Receives WeChat callbacks: onCreate and onNewIntent both hand the launching intent to the API,
 * which calls onReq or onResp. A login response becomes an in-app broadcast carrying the
 * authorization code on success, or a toast on cancel or denial. The activity finishes after every
 * response, whatever its type.
 */
package com.zl.bulogame.jiankang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = WXEntryActivity.class.getSimpleName();
	
	private IWXAPI api;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent keeps getIntent in step with the new intent for this reused instance before it
		// is handled.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		Logger.log(TAG, "微信回调成功");
		// The exact class is compared, so only SendAuth.Resp itself is handled; any other response
		// just closes the activity.
		if (resp.getClass() == SendAuth.Resp.class) {
			handleAuthResp((SendAuth.Resp)resp);
		}
		finish();
	}
	
	private void handleAuthResp(SendAuth.Resp resp) {
		Logger.log(TAG, "微信登录成功处理-" + resp.errCode + "-" + resp.errStr);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Intent intent = new Intent("com.zl.bulogame.jiankang.action.WECHAT_AUTH_SUCCESS");
			// setPackage restricts the broadcast to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("code", resp.code);
			sendBroadcast(intent);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ToastUtil.show(this, "登录被取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ToastUtil.show(this, "登录被取消");
			break;
		default:
			break;
		}
	}
}

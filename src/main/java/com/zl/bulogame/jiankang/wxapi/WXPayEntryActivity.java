/*
 * Shows the result of a WeChat payment in three text views and returns the user to Plaza with
 * tab_index 3. The API handles the launching intent in onCreate and any later one in onNewIntent,
 * and reports the payment through onResp. Up navigation and the back key build the same intent and
 * finish this activity after starting it.
 */
package com.zl.bulogame.jiankang.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.BaseActionBarActivity;
import com.zl.bulogame.ui.Plaza;

public class WXPayEntryActivity extends BaseActionBarActivity implements IWXAPIEventHandler{
	
	private static final String TAG = WXPayEntryActivity.class.getSimpleName();
	
    private IWXAPI api;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay_entry);
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    	api.handleIntent(getIntent(), this);
    	actionBar.setTitle("支付结果");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent main = new Intent(getApplicationContext(), Plaza.class);
			// CLEAR_TOP with SINGLE_TOP removes activities above an existing Plaza and delivers
			// this intent to that instance instead of creating another; onBackPressed builds the
			// same intent.
			main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			main.putExtra("tab_index", 3);
			startActivity(main);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onBackPressed() {
    	Intent main = new Intent(getApplicationContext(), Plaza.class);
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		main.putExtra("tab_index", 3);
		startActivity(main);
    	finish();
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.log(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		TextView tv1 = (TextView)findViewById(R.id.tv_1);
		TextView tv2 = (TextView)findViewById(R.id.tv_2);
		TextView tv3 = (TextView)findViewById(R.id.tv_3);
		
		// Only pay responses change the views; any other type leaves the layout's own text.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String tv1Text = "";
			String tv2Text = "";
			String tv3Text = "";
			// Code 0 fills all three strings, -1 and -2 leave the second empty, and any other code
			// leaves all three empty, so every view is then cleared.
			switch (resp.errCode) {
			case 0:
				tv1Text = "交易成功!";
				tv2Text = " 我们将立即为您发货";
				tv3Text = "返回订单列表查看发货进度";
				break;
			case -1:
				tv1Text = "交易失败!";
				tv3Text = "返回订单列表查看详情或联系营养师";
				break;
			case -2:
				tv1Text = "交易取消!";
				tv3Text = "返回订单列表查看详情";
			default:
				break;
			}
			
			tv1.setText(tv1Text);
			tv2.setText(tv2Text);
			tv3.setText(tv3Text);
		}
	}
}

/*
 * A form that creates a new delivery address or edits an existing one, then submits it to the mall
 * server. When the boolean "edit" extra is true, initView parses the JSON "consignee" extra to
 * fill the fields, and the submit request then carries that address's id. The region comes back
 * from NewAddressActivity through onActivityResult. On submit, onClick validates the fields and
 * the network and posts through the shared async client, with requestState set to 1 while the
 * request is in flight. A reply with ret 0 goes through parseRequestResult to MyHandler, which
 * returns the server result to the caller. Both handlers hold the activity until onDestroy clears
 * it, so callbacks that arrive late do nothing.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.app.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.ConsigneeInfo;


import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupAddress extends BaseActionBarActivity implements View.OnClickListener {
	private EditText receiverInput;
	private EditText phoneInput;
	private TextView defaultHintView;
	private TextView regionText;
	private EditText addressInput;
	private Button confirmButton;
	private AsyncHttpClient httpClient;
	private HttpHandler responseHandler;
	private String province;
	private String city;
	private String district;
	/**
	 * -1 means idle and 1 means a submission is in flight. done() resets it to -1 after every
	 * reply or failure.
	 */
	private int requestState = -1;
	private LinearLayout progressLayout;
	private OfflineView offlineView;
	private MyHandler messageHandler;
	private ConsigneeInfo consignee;
	/**
	 * 1 marks the address as the default. It is sent as the "selected" parameter and flipped by
	 * tapping defaultHintView.
	 */
	private int selectedFlag;
	public static final String TAG = SetupAddress.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_address);
		// This starts from the "isSelect" extra, or 0 if there is none. In edit mode the
		// consignee's own flag replaces it.
		selectedFlag = getIntent().getIntExtra("isSelect", 0);
		if (!getIntent().getBooleanExtra("edit", false)) {
			actionBar.setTitle("新建地址");
		} else {
			actionBar.setTitle("更新地址");
		}
		httpClient = SingtonAsyncHttpClient.getInstance();
		responseHandler = new HttpHandler(this);
		messageHandler = new MyHandler(this);
		initView();
	}

	private void initView() {
		regionText = (TextView) findViewById(R.id.tv_region);
		regionText.setOnClickListener(this);
		confirmButton = (Button) findViewById(R.id.btn_buy);
		confirmButton.setOnClickListener(this);
		receiverInput = (EditText) findViewById(R.id.et_receiver);
		phoneInput = (EditText) findViewById(R.id.et_phone);
		addressInput = (EditText) findViewById(R.id.et_address);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		progressLayout.setOnClickListener(this);
		offlineView = (OfflineView) getLayoutInflater().inflate(
				R.layout.alert_offline_dialog, null);
		defaultHintView = (TextView) findViewById(R.id.tv_setup_default_hint);
		defaultHintView.setOnClickListener(this);
		if (!getIntent().getBooleanExtra("edit", false)) {
			confirmButton.setText("保存并使用");
		} else {
			confirmButton.setText("确认更改");
		}
		// In edit mode, a JSON parse error is only logged, which leaves every field empty.
		if (getIntent().getBooleanExtra("edit", false)) {
			try {
				consignee = ConsigneeInfo.parse1(new JSONObject(getIntent()
						.getStringExtra("consignee")));
				if (consignee != null) {
					// The three region parts are kept in fields because the request sends them
					// separately, not the joined text shown in regionText.
					province = consignee.getProvince();
					city = consignee.getCity();
					district = consignee.getDistrict();
					addressInput.setText(consignee.getAddress());
					phoneInput.setText(consignee.getPhone());
					receiverInput.setText(consignee.getReceiver());
					regionText.setText(consignee.getProvince()
							+ consignee.getCity() + consignee.getDistrict());
					selectedFlag = consignee.getIsSelected();
					// The default hint is shown only for an address that is not already the
					// default (flag != 1).
					if (selectedFlag != 1) {
						defaultHintView.setVisibility(View.VISIBLE);
					} else {
						defaultHintView.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				Logger.log(e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			AppUtil.hideSoftInput(SetupAddress.this);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_buy: {
			if (StringUtil.isEmpty(receiverInput.getText().toString())) {
				Toast.makeText(getApplicationContext(), "收货人姓名不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (StringUtil.isEmpty(phoneInput.getText().toString())) {
				Toast.makeText(getApplicationContext(), "收货人手机号码不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (StringUtil.isEmpty(regionText.getText().toString())) {
				Toast.makeText(getApplicationContext(), "收货人所在地区不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (StringUtil.isEmpty(addressInput.getText().toString())) {
				Toast.makeText(getApplicationContext(), "收货人详细地址不能为空",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), "网络不给力额..",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// This ignores a second tap while a request is pending. Without it, the same address
			// could be posted twice.
			if (requestState != -1) {
				return;
			}
			progressLayout.setVisibility(View.VISIBLE);
			String url;
			if (getIntent().getBooleanExtra("edit", false)) {
				url = "http://mall.example/mall/myorders/editAddress";
			} else {
				url = "http://mall.example/mall/myorders/addnewaddress";
			}
			// The state is set before posting so that the handlers' requestState checks see this
			// submission.
			requestState = 1;
			// The cookie store comes from Global, so the request carries the logged-in session.
			httpClient.setCookieStore(Global.get().getCookie());
			RequestParams params = new RequestParams();
			params.put("nation", "中国");
			params.put("province", province);
			params.put("city", city);
			params.put("district", district);
			params.put("address", addressInput.getText().toString());
			params.put("postcode", "");
			params.put("phone", phoneInput.getText().toString());
			params.put("receiver", receiverInput.getText().toString());
			params.put("selected", String.valueOf(selectedFlag));
			// Only an edit sends "id", taken from the consignee parsed in initView.
			if (getIntent().getBooleanExtra("edit", false)) {
				params.put("id", String.valueOf(consignee.getAddressId()));
			}
			httpClient.post(url, params, responseHandler);
			Logger.debug(TAG, "url = " + url);
			Logger.debug(TAG, "param = " + params.toString());
			break;
		}
		case R.id.tv_region:
			startActivityForResult(new Intent(getApplicationContext(),
					NewAddressActivity.class), 1);
			break;
		case R.id.tv_setup_default_hint:
			int selected_DRAWABLE_ID;
			// The icon shows the state after the toggle. For example, flag 1 selects the
			// unselected icon and the flag then becomes 0.
			if (selectedFlag == 1) {
				selected_DRAWABLE_ID = R.drawable.ic_shopping_unselected;
			} else {
				selected_DRAWABLE_ID = R.drawable.ic_shopping_selected;
			}
			Drawable d = getResources().getDrawable(selected_DRAWABLE_ID);
			// setCompoundDrawables draws using the drawable's bounds, so they are set to a 21dp
			// square first.
			d.setBounds(0, 0, AppUtil.dipToPx(getApplicationContext(), 21.0F),
					AppUtil.dipToPx(getApplicationContext(), 21.0F));
			if (selectedFlag == 1) {
				selectedFlag = 0;
				defaultHintView.setCompoundDrawables(null, null, d, null);
			} else {
				selectedFlag = 1;
				defaultHintView.setCompoundDrawables(null, null, d, null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode. 100 means a region was picked, and the
		// picker's "county" extra becomes district.
		switch (resultCode) {
		case 100:
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			district = data.getStringExtra("county");
			regionText.setText(province + city + district);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the activity references makes any later Handler message or HTTP callback return
		// at its null check.
		messageHandler.release();
		responseHandler.release();
	}

	/**
	 * Closes the screen on the main thread once parseRequestResult posts what = 1 with the
	 * server's result object.
	 */
	private static class MyHandler extends Handler {
		private SetupAddress activity;

		public MyHandler(SetupAddress activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 1: {
				AppUtil.hideSoftInput(activity);
				JSONObject jo = (JSONObject) msg.obj;
				int ret;
				// The result code is 105 after an edit and 104 after a new address. The "receiver"
				// extra holds the result JSON as a string.
				if (activity.getIntent().getBooleanExtra("edit", false)) {
					ret = 105;
				} else {
					ret = 104;
				}
				Intent i = new Intent();
				i.putExtra("receiver", jo.toString());
				activity.setResult(ret, i);
				activity.finish();
				break;
			}
			default:
				break;
			}
		}

		public void release() {
			activity = null;
		}
	}
	/**
	 * Reads "ret" and "msg" from the reply. ret 0 hands "result" to the activity; done() maps ret
	 * 1 to a failure toast and ret 2 to the offline view.
	 */
	private static class HttpHandler extends JsonHttpResponseHandler {
		private SetupAddress activity;
		String message;
		int retCode = -1;

		public HttpHandler(SetupAddress activity) {
			this.activity = activity;
		}

		public void release() {
			activity = null;
		}

		@Override
		public void onSuccess(int statusCode,

		Header[] headers, JSONObject response) {
			if (activity == null) {
				return;
			}
			try {
				retCode = response.getInt("ret");
				message = response.getString("msg");
				Logger.debug(TAG, "response:" + response);
				if (retCode == 0) {
					JSONObject result = response.getJSONObject("result");
					activity.parseRequestResult(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// onFailure hides the progress and calls done() itself, so the done() that follows
				// finds requestState already -1 and only resets it.
				onFailure(e, message);
			}
			done();
		}

		@Override
		public void onFailure(Throwable e, String responseBody) {
			super.onFailure(e, responseBody);
			if (activity == null) {
				return;
			}
			// The toast appears only if a submission was active. After release or a reset there is
			// nothing to report.
			switch (activity.requestState) {
			case 1:
				activity.progressLayout.setVisibility(View.GONE);
				Toast.makeText(activity.getApplicationContext(), "提交地址失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			done();
		}

		// async-http 1.4.4 calls onFinish before onSuccess/onFailure; this runs after them instead
		void done() {
			if (activity == null) {
				return;
			}
			switch (activity.requestState) {
			case 1:
				switch (retCode) {
				// On success, the progress is only hidden here, because MyHandler closes the
				// screen.
				case 0:
					activity.progressLayout.setVisibility(View.GONE);
					break;
				case 1:
					activity.progressLayout.setVisibility(View.GONE);
					Toast.makeText(activity.getApplicationContext(), "提交地址失败",
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					activity.progressLayout.setVisibility(View.GONE);
					activity.offlineView.show();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// The state resets after every outcome, so the user can submit again.
			activity.requestState = -1;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the keyboard and finishes, and the key event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AppUtil.hideSoftInput(SetupAddress.this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This is called from onSuccess before done(), so requestState is still 1 here. Posting to
	 * MyHandler defers setResult and finish to a later message.
	 */
	public void parseRequestResult(JSONObject jo) {
		if (jo == null) {
			return;
		}

		switch (requestState) {
		case 1: {
			Message msg = messageHandler.obtainMessage();
			msg.what = 1;
			msg.obj = jo;
			messageHandler.sendMessage(msg);
			break;
		}
		default:
			break;
		}
	}

}

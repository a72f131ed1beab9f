/*
 * First step of phone sign-up and password reset, chosen by the intent's type extra: 0 registers,
 * any other value resets. The action button stays unclickable until the text watcher sees a valid
 * phone number. A click shows the loading dialog and posts the phone to one of two endpoints
 * through a shared client, first tagging the reusable MyCheckListener with request type 1 or 2.
 * The listener opens Register2 with the phone and SMS code on success, or dismisses the dialog and
 * shows an error toast. It holds the activity until onDestroy calls release.
 */
package com.zl.bulogame.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.response.PhoneVerifyHandler;
import com.zl.bulogame.util.AppUtil;

public class Register1 extends BaseActionBarActivity implements View.OnClickListener {

	private Dialog loadingDialog;
	private TextView loadingText;
	private EditText phoneInput;
	Button registerButton;

	private MyCheckListener checkListener;

	private int type; // 是注册,还是忘记密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);
		initView();
		// A missing extra defaults to 0, registration.
		type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			actionBar.setTitle("新账号");
			phoneInput.setHint("请输入您的手机号");
			registerButton.setText("注册账号");
		} else {
			actionBar.setTitle("密码找回");
			phoneInput.setHint("请输入您绑定的手机号");
			registerButton.setText("重设密码");
		}
	}

	public void initView() {
		checkListener = new MyCheckListener(this);
		// The dialog is inflated with the application context. setCanceledOnTouchOutside lets a
		// tap outside close it even while a request is still running.
		loadingDialog = new Dialog(this, R.style.theme_dialog);
		View inflate = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.loading_data_dialog, null);
		loadingDialog.setContentView(inflate);
		loadingText = (TextView) inflate.findViewById(R.id.show_tv);
		loadingText.setText("验证码发送中");
		loadingDialog.setCanceledOnTouchOutside(true);

		phoneInput = (EditText) findViewById(R.id.et_phone_number);
		phoneInput.addTextChangedListener(phoneTextWatcher);
		registerButton = (Button) findViewById(R.id.btn_register);
		registerButton.setOnClickListener(this);
		// Starts disabled with the default art; phoneTextWatcher enables it.
		registerButton.setBackgroundResource(R.drawable.register_btn_default);
		registerButton.setClickable(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			// The dialog opens before the request. Any path that ends without a response dismisses
			// it itself.
			loadingDialog.show();
			switch (type) {
			case 0: // 注册
				loadDataFromSever();
				break;
			default: // 忘记密码
				forgetPassword();
				break;
			}
			break;
		}
	}

	private void forgetPassword() {
		// Without network no callback will run, so the dialog opened by onClick is closed here.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			loadingDialog.dismiss();
			Toast.makeText(this, "网络不给力额..", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("phone", phoneInput.getText().toString());

		// Set before posting because the listener is shared and reads the type when the response
		// arrives; 2 marks a reset.
		checkListener.setmReqType(2);
		SingtonAsyncHttpClient.getInstance().post("http://api.service.example/user/member/getpasswordcode",
				params, checkListener);

	}

	private void loadDataFromSever() {

		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			loadingDialog.dismiss();
			Toast.makeText(this, "网络不给力额..", Toast.LENGTH_SHORT).show();
			return;
		}

		RequestParams params = new RequestParams();
		params.put("phone", phoneInput.getText().toString());

		// 1 marks a registration check.
		checkListener.setmReqType(1);
		SingtonAsyncHttpClient.getInstance().post("http://api.service.example/user/member/checkphone",
				params, checkListener);
	}

	private TextWatcher phoneTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String phone = s.toString();
			// Each edit re-checks the whole text. An empty or invalid number turns the button off
			// again, so deleting one digit from a valid number disables it.
			if (!TextUtils.isEmpty(phone) && AppUtil.isValidPhone(phone)) {
				// 手机号有效
				registerButton
						.setBackgroundResource(R.drawable.button_myprofileother_selector);
				registerButton.setClickable(true);
			} else {
				registerButton
						.setBackgroundResource(R.drawable.register_btn_default);
				registerButton.setClickable(false);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the activity, so any response arriving after destroy is skipped by the null
		// checks.
		checkListener.release();
	}

	/**
	 * Static, so it holds no implicit outer reference; the activity link is explicit and cleared
	 * by release.
	 */
	private static class MyCheckListener extends PhoneVerifyHandler {

		private Register1 activity;

		public MyCheckListener(Register1 activity) {
			this.activity = activity;
		}

		public void release() {
			activity = null;
		}

		@Override
		public void onResponseSuccess(String phone, String smscode) {
			if (activity != null) {
				Intent intent = new Intent(activity.getApplicationContext(),
						Register2.class);
				intent.putExtra("phone", phone);
				intent.putExtra("smscode", smscode);
				// Maps the request type to Register2's type extra: 1 gives 0 (register), 2 gives 1
				// (reset).
				switch (reqType) {
				case 1:
					intent.putExtra("type", 0);
					break;
				case 2:
					intent.putExtra("type", 1);
					break;
				}
				activity.startActivity(intent);
				// The dialog is dismissed only after Register2 has been started.
				activity.loadingDialog.dismiss();
			}
		}

		@Override
		public void onPhoneError() {
			if (activity != null) {
				switch (reqType) {
				case 1:
				case 2: {
					activity.loadingDialog.dismiss();
					Toast.makeText(activity.getApplicationContext(),
							"您输入的手机号有误", Toast.LENGTH_SHORT).show();
				}
					break;
				}
			}
		}

		@Override
		public void onPhoneIsUsed() {
			if (activity != null) {
				// The same reply means opposite things per flow: for registration the number is
				// already taken, for a reset it has never been registered.
				switch (reqType) {
				case 1 : {
					activity.loadingDialog.dismiss();
					Toast.makeText(activity.getApplicationContext(), "该手机号已注册", Toast.LENGTH_SHORT).show();
				}
					break;
				case 2 : {
					activity.loadingDialog.dismiss();
					Toast.makeText(activity.getApplicationContext(), "该手机号未注册", Toast.LENGTH_SHORT).show();
				}
					break;
				}
			}
		}

		@Override
		public void onResponseFailed() {
			if (activity != null) {
				// Both request types show the same network failure toast.
				switch (reqType) {
				case 1:
				case 2: {
					activity.loadingDialog.dismiss();
					Toast.makeText(activity.getApplicationContext(), "网络请求失败", Toast.LENGTH_SHORT).show();
				}
					break;
				}
			}
		}
	}

}

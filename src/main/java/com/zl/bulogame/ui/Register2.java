/*
 * Runs the second step of phone sign-up or password recovery, chosen by the int extra "type": the
 * user enters the SMS code and a password twice, and submit posts them to the register or reset
 * endpoint. onCreate reads the phone and type, prefills a passed code, labels the screen and locks
 * the resend button for 60 seconds. Three inner handlers receive the server answers; the two
 * submit handlers call onRequestDone to clear the busy flag and hide the overlay. onDestroy marks
 * all three released, so answers arriving later show no toast and open no screen.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.UserinfoDao2;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.response.PhoneVerifyHandler;
import com.zl.bulogame.response.ThirdLoginHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.ToastUtil;

/**
 * 注册第二步：填写短信验证码和密码。type 0 完成手机号注册并登录，type 1 用验证码重设密码。
 */
public class Register2 extends BaseActionBarActivity implements View.OnClickListener {

	/**
	 * Read once from the intent; shown on screen and sent with every request, and reused as the
	 * username after a reset or registration.
	 */
	private String phone;
	/**
	 * Only 0 picks registration; every other value takes the password-reset branches.
	 */
	private int type; // 0 注册, 1 忘记密码
	private EditText codeInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private Button resendButton;
	private Button submitButton;
	private LinearLayout progressLayout;
	private CountDownTimer countDown;
	/**
	 * Set by submit before a request and cleared only by onRequestDone, so a second submit is
	 * ignored until the first answer arrives; resending does not use it and disables its button
	 * instead.
	 */
	private boolean busy;

	/**
	 * Each handler is created once in onCreate and reused for every request, so one release call
	 * in onDestroy covers all pending answers.
	 */
	private ResendHandler resendHandler;
	private ResetHandler resetHandler;
	private RegisterHandler registerHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register2);
		phone = getIntent().getStringExtra("phone");
		type = getIntent().getIntExtra("type", 0);

		((TextView) findViewById(R.id.tv_phone)).setText("验证码已发送至 " + phone);
		codeInput = (EditText) findViewById(R.id.et_sms_code);
		// A code handed over by the caller is prefilled; a null or empty extra leaves the field
		// blank.
		String smscode = getIntent().getStringExtra("smscode");
		if (!TextUtils.isEmpty(smscode)) {
			codeInput.setText(smscode);
		}
		passwordInput = (EditText) findViewById(R.id.et_password);
		confirmPasswordInput = (EditText) findViewById(R.id.et_confirm_password);
		resendButton = (Button) findViewById(R.id.btn_resend);
		resendButton.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		// Returning true consumes every touch on the overlay, so while it is visible taps do not
		// reach the form beneath it.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		if (type == 0) {
			actionBar.setTitle("新账号");
			passwordInput.setHint("请设置登录密码");
			submitButton.setText("完成注册");
		} else {
			actionBar.setTitle("密码找回");
			passwordInput.setHint("请输入新密码");
			submitButton.setText("重设密码");
		}

		resendHandler = new ResendHandler();
		resetHandler = new ResetHandler();
		registerHandler = new RegisterHandler();
		// Resend starts locked: the countdown runs as soon as the screen opens.
		startCountDown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_resend:
			resendCode();
			break;
		case R.id.btn_submit:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * Ticks every 1000 ms over 60000 ms; the label uses integer seconds, e.g. 42300 ms left shows
	 * 42秒后重发. onFinish re-enables the button.
	 */
	private void startCountDown() {
		resendButton.setEnabled(false);
		countDown = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				resendButton.setText((millisUntilFinished / 1000) + "秒后重发");
			}

			@Override
			public void onFinish() {
				resendButton.setEnabled(true);
				resendButton.setText("重发验证码");
			}
		}.start();
	}

	/** 重新获取验证码，地址与 Register1 相同 */
	private void resendCode() {
		// Checked before disabling the button, so an offline tap leaves resend usable.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.show(this, "网络不给力额..");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		// Stays disabled until ResendHandler answers: success starts a new countdown, every other
		// outcome re-enables it.
		resendButton.setEnabled(false);
		// The two modes request a code from different endpoints and tag the shared handler with
		// different request types (1 or 2).
		if (type == 0) {
			resendHandler.setmReqType(1);
			SingtonAsyncHttpClient.getInstance().post("http://api.service.example/user/member/checkphone",
					params, resendHandler);
		} else {
			resendHandler.setmReqType(2);
			SingtonAsyncHttpClient.getInstance().post("http://api.service.example/user/member/getpasswordcode",
					params, resendHandler);
		}
	}

	private void submit() {
		// Only the code is trimmed; the password is checked and sent as typed, so spaces count
		// toward the 6 to 32 length, and "abc12" (5 chars) is rejected.
		String code = codeInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(code)) {
			ToastUtil.show(this, "请输入验证码");
			return;
		} else if (password.length() < 6) {
			ToastUtil.show(this, "密码太短了!");
			return;
		} else if (password.length() > 32) {
			ToastUtil.show(this, "密码太长了!");
			return;
		} else if (!password.equals(confirmPasswordInput.getText().toString())) {
			ToastUtil.show(this, "两次输入的密码不一样!");
			return;
		}
		// Field checks run before the network and busy checks, so a validation toast can still
		// appear while a request is pending.
		if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
			ToastUtil.show(this, "网络不给力额..");
			return;
		}
		if (busy) {
			return;
		}
		busy = true;
		AppUtil.hideSoftInput(this);
		progressLayout.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("smscode", code);
		// The password is sent as HashUtil.hash of the typed text, never as typed.
		params.put("password", HashUtil.hash(password));
		if (type == 0) {
			// When the device token is empty the device id stands in for it, so both mac and the
			// alias input are then built from the device id.
			String mac = AppUtil.getDeviceToken(this);
			String imei = AppUtil.getDeviceId2(this);
			if (TextUtils.isEmpty(mac)) {
				mac = imei;
			}
			params.put("mac", mac);
			params.put("imei", imei);
			params.put("alias", HashUtil.hash(imei + mac));
			params.put("devicetime", String.valueOf(System.currentTimeMillis() / 1000));
			params.put("appver", AppUtil.getVersionName(this));
			// Taken from preferences, falling back to 39 when no value is stored.
			params.put("discuz_id", Prefs.getInt("key_discuz_id", 39) + "");
			params.put("bundleID", "jiankang");
			params.put("jutt", "1");
			params.put("marketid", AppUtil.getInstallChannel(this));
			// 已有游客身份时带上uid，服务器把手机号关联到当前账号
			if (Global.get().getUserinfo() != null) {
				params.put("uid", String.valueOf(Global.get().getUid()));
			}
			// The shared client gets the global cookie store so the registration travels with the
			// current session.
			SingtonAsyncHttpClient.getInstance().setCookieStore(Global.get().getCookie());
			SingtonAsyncHttpClient.getInstance().post("http://api.service.example/user/member/phonereg",
					params, registerHandler);
		} else {
			resetHandler.setmReqType(3);
			SingtonAsyncHttpClient.getInstance().post("http://api.service.example/user/member/resetpassword",
					params, resetHandler);
		}
	}

	/**
	 * Every outcome of the reset and register handlers ends here, unlocking the form and hiding
	 * the overlay.
	 */
	final void onRequestDone() {
		busy = false;
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from touching the button after the screen is gone.
		if (countDown != null) {
			countDown.cancel();
		}
		resendHandler.release();
		resetHandler.release();
		registerHandler.release();
	}

	/** 重发验证码的结果 */
	private class ResendHandler extends PhoneVerifyHandler {
		/**
		 * Set only by release from onDestroy; each callback checks it before touching the screen.
		 */
		private boolean released;

		void release() {
			released = true;
		}

		@Override
		public void onResponseSuccess(String phone, String code) {
			if (released) return;
			ToastUtil.show(Register2.this, "验证码已发送");
			startCountDown();
		}

		@Override
		public void onPhoneError() {
			if (released) return;
			resendButton.setEnabled(true);
			ToastUtil.show(Register2.this, "您输入的手机号有误");
		}

		@Override
		public void onPhoneIsUsed() {
			if (released) return;
			resendButton.setEnabled(true);
			// The same callback gives opposite messages by mode: 已注册 for sign-up, 未注册 for
			// recovery.
			ToastUtil.show(Register2.this, type == 0 ? "该手机号已注册" : "该手机号未注册");
		}

		@Override
		public void onResponseFailed() {
			if (released) return;
			resendButton.setEnabled(true);
			ToastUtil.show(Register2.this, "网络请求失败");
		}
	}

	/** 重设密码的结果: ret 0 成功, ret 3 验证码错误 */
	private class ResetHandler extends PhoneVerifyHandler {
		private boolean released;

		void release() {
			released = true;
		}

		@Override
		public void onResponseSuccess(String phone, String code) {
			if (released) return;
			onRequestDone();
			ToastUtil.show(Register2.this, "密码已重设，请用新密码登录");
			// CLEAR_TOP with SINGLE_TOP returns to a Login already in the back stack, dropping the
			// screens above it, and hands it the phone as username.
			Intent intent = new Intent(Register2.this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("username", Register2.this.phone);
			startActivity(intent);
			finish();
		}

		@Override
		public void onPhoneError() {
			if (released) return;
			onRequestDone();
			ToastUtil.show(Register2.this, "验证码错误");
		}

		@Override
		public void onPhoneIsUsed() {
			// Ends the request without any message.
			if (released) return;
			onRequestDone();
		}

		@Override
		public void onResponseFailed() {
			if (released) return;
			onRequestDone();
			ToastUtil.show(Register2.this, "重设密码失败");
		}
	}

	/** 注册结果，成功时服务器同登录一样返回用户信息和token */
	private class RegisterHandler extends ThirdLoginHandler {
		private boolean released;

		void release() {
			released = true;
		}

		@Override
		public void onResponseSuccess(Userinfo userinfo) {
			// Saving and refreshing happen before the released check, so a registration answered
			// after this screen is destroyed is still stored.
			userinfo.setUsername(phone);
			UserinfoDao2.saveUserinfo(getApplicationContext(), userinfo);
			Global.get().getUserinfo(true);
			if (released) return;
			onRequestDone();
			ToastUtil.show(Register2.this, "注册成功");
			// 换了账号，关闭所有界面后从主界面重新开始
			sendBroadcast(new Intent("application_exit"));
			Intent intent = new Intent(Register2.this, Plaza.class);
			startActivity(intent);
		}

		@Override
		public void onSmsCodeError() {
			if (released) return;
			onRequestDone();
			ToastUtil.show(Register2.this, "验证码错误");
		}

		@Override
		public void onResponseFailed() {
			if (released) return;
			onRequestDone();
			ToastUtil.show(Register2.this, "注册失败");
		}
	}
}

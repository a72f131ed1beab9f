/*
 * Account registration screen that attaches an email and password to the user already held in
 * Global. onClick validates the three inputs locally and only then calls register, which checks
 * the network and posts the email, the hashed password and app fields along with the session
 * cookie store. On a zero ret code, the stored and in-memory user both become login type 0 with
 * the email as username, and the screen closes; other codes show the server's message. A
 * touch-swallowing progress layout covers the form between onStart and onFinish.
 */
package com.zl.bulogame.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.UserinfoDao;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.ToastUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends BaseActivity implements View.OnClickListener {
	private Button registerButton;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private TitleBar titleBar;
	/**
	 * Messages for the 6 and 32 character limits checked in onClick.
	 */
	private String shortPasswordMsg = "密码太短了!";
	private String longPasswordMsg = "密码太长了!";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The window feature must be requested before setContentView, which the platform enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);

		this.titleBar = (TitleBar) findViewById(R.id.layout_title_bar);
		this.titleBar.getTitle().setText("帐号注册");
		this.titleBar.getLeftButton().setVisibility(View.VISIBLE);
		this.titleBar.getLeftButton().setOnClickListener(this);
		this.titleBar.getRightButton().setVisibility(View.INVISIBLE);

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		((TextView) progressLayout.findViewById(R.id.show_tv)).setText("注册中...");
		// Consuming every touch keeps taps from reaching the form below while a request runs.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		registerButton = (Button) findViewById(R.id.btn_register);
		registerButton.setOnClickListener(this);

		usernameInput = (EditText) findViewById(R.id.input_username);
		passwordInput = (EditText) findViewById(R.id.password);
		confirmPasswordInput = (EditText) findViewById(R.id.input_confirm_password);

		usernameInput.requestFocus(); // 获得焦点.

	}

	@Override
	public void onClick(View v) {
		if (v == registerButton) {
			String email = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			String confirmPassword = confirmPasswordInput
					.getText().toString();
			// Checks run in order and stop at the first failure. Valid lengths are 6 to 32
			// inclusive: a 5-character password gets the short message, a 33-character one the
			// long message. Only after both pass is the confirmation compared.
			if (!AppUtil.isValidEmail(email)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_LONG).show();
				return;
			} else if (password.length() < 6) {
				Toast.makeText(this, shortPasswordMsg, Toast.LENGTH_LONG).show();
				return;
			} else if (password.length() > 32) {
				Toast.makeText(this, longPasswordMsg, Toast.LENGTH_LONG).show();
				return;
			} else if (!confirmPassword.equals(password)) {
				Toast.makeText(this, "两次输入的密码不一样!", Toast.LENGTH_LONG).show();
				return;
			}

			register(email, password);
		} else if (v == this.titleBar.getLeftButton()) {
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the soft keyboard whenever the activity leaves the foreground.
		hideInputMethod();
	}

	/**
	 * 隐藏软键盘
	 */
	void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's token identifies the window; confirmPasswordInput supplies it here.
		imm.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * Without network no request is made. email is final so the success handler can write it into
	 * the user record.
	 */
	private void register(final String email, String password) {

		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "网络不给力额..", new int[0]);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("appver", AppUtil.getVersionName(this));
		params.put("username", email);
		params.put("password",
				HashUtil.hash(password));
		// Uses 39 when Prefs holds no key_discuz_id.
		params.put("discuz_id", Prefs.getInt("key_discuz_id", 39)
				+ "");
		params.put("bundleID", "jiankang");
		params.put("jutt", "1");

		AsyncHttpClient client = new AsyncHttpClient();
		// Shares the cookies held by Global, so the request carries the current session.
		client.setCookieStore(Global.get().getCookie());
		client.post("http://api.service.example/user/member/bindid", params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				progressLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					int ret = response.getInt("ret");
					String msg = response.getString("msg");
					// ret 0 means success. The same two changes go to both the database row and
					// the in-memory Userinfo so they agree, and user.type 0 is recorded in Prefs.
					if (ret == 0) { 
						Userinfo u = Global.get().getUserinfo();
						UserinfoDao dao = new UserinfoDao(getApplicationContext());
						dao.updateUserinfoColumn(u.getId(), "username", email);
						dao.updateUserinfoColumn(u.getId(), "loginType", 0);
						u.setLoginType(0); // 更新内存中的用户信息
						u.setUsername(email);
						Prefs.putInt("user.type", 0);  
						
						Register.this.finish();
					} else { 
						Toast.makeText(Register.this, msg, Toast.LENGTH_SHORT)
						.show();
					}
				} catch (JSONException e) {
					Toast.makeText(Register.this, "内部错误", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(Throwable throwable, String s) {
				ToastUtil.show(Register.this, "网络不给力额..", new int[0]);
			}

			@Override
			public void onFinish() {
				// The library calls onFinish after both success and failure, so the overlay always
				// hides.
				progressLayout.setVisibility(View.GONE);

			}
		});

	}

	LinearLayout progressLayout;
}

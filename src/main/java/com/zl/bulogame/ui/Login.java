/*
 * Runs the sign-in screen, where each route ends in UserManager.loginWithQQ with a new
 * LoginResult. LoginResult sets the busy flag and the input-blocking progress overlay, and on code
 * 0 it calls onLoginSuccess. The WeChat route has two steps: loginWithWechat sends an auth
 * request, and the code comes back through wechatReceiver. requestWechatToken then exchanges that
 * code for a token over HTTP before the server login. The receiver must stay registered from
 * onCreate to onDestroy. onNewIntent refreshes enterType and the prefilled username when the
 * activity is reused.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.response.AccessTokenHandler;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.json.JSONObject;

/**
 * 登录界面：账号密码、QQ、微信三种登录方式，都经 UserManager 的 authlogin 完成。
 * enterType 为 0 (或本界面已是任务栈底) 时登录后进入主界面，其他情况登录后返回来处。
 */
public class Login extends BaseActionBarActivity implements View.OnClickListener {

	private static final String TAG = Login.class.getSimpleName();
	public static final String ACTION_WECHAT_AUTH_SUCCESS = "com.zl.bulogame.jiankang.action.WECHAT_AUTH_SUCCESS";
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	/**
	 * Read in onCreate with default 0 and replaced only when a later intent carries the extra; it
	 * decides in onLoginSuccess whether Plaza is opened.
	 */
	private int enterType;
	private EditText usernameInput;
	private EditText passwordInput;
	private LinearLayout progressLayout;
	private TextView progressText;
	private UserManager userManager;
	private Tencent tencent;
	private IWXAPI wxApi;
	/**
	 * Set by LoginResult.onStart and cleared by onComplete; while it is true the login actions
	 * return early, so a second tap cannot start a parallel request.
	 */
	private boolean busy;

	/**
	 * Broadcasts without a non-empty code are ignored and leave the screen unchanged.
	 */
	private BroadcastReceiver wechatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			if (!TextUtils.isEmpty(code)) {
				requestWechatToken(code);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		actionBar.setTitle("登录");
		enterType = getIntent().getIntExtra("enterType", 0);
		userManager = new UserManager(getApplicationContext());
		// The QQ app id is taken from LoginDialog, so both screens use the same Tencent app.
		tencent = Tencent.createInstance(LoginDialog.appId, getApplicationContext());
		wxApi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false);
		wxApi.registerApp(WECHAT_APP_ID);

		usernameInput = (EditText) findViewById(R.id.et_username);
		passwordInput = (EditText) findViewById(R.id.et_password);
		((Button) findViewById(R.id.btn_login)).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_forgot_password).setOnClickListener(this);
		findViewById(R.id.tv_forgot_password_email).setOnClickListener(this);
		findViewById(R.id.layout_qq_login).setOnClickListener(this);
		findViewById(R.id.layout_wechat_login).setOnClickListener(this);

		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		progressText = (TextView) progressLayout.findViewById(R.id.show_tv);
		progressText.setText("正在登录");
		// Consuming every touch makes the visible overlay block all taps on the form behind it.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The launching intent may already carry a username, not only later ones delivered to
		// onNewIntent.
		fillUsername(getIntent());

		// Paired with unregisterReceiver in onDestroy; a code arriving after destruction is never
		// handled.
		registerReceiver(wechatReceiver, new IntentFilter(ACTION_WECHAT_AUTH_SUCCESS));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the launching one.
		setIntent(intent);
		// Without the extra, the earlier enterType is kept rather than reset to 0.
		if (intent.hasExtra("enterType")) {
			enterType = intent.getIntExtra("enterType", 0);
		}
		fillUsername(intent);
	}

	/** 重设密码后带回的账号 */
	private void fillUsername(Intent intent) {
		String username = intent.getStringExtra("username");
		if (!TextUtils.isEmpty(username)) {
			usernameInput.setText(username);
			// Clears any stale password and moves the cursor there, because only the account is
			// passed back.
			passwordInput.setText("");
			passwordInput.requestFocus();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wechatReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			loginWithAccount();
			break;
		case R.id.tv_register: {
			Intent intent = new Intent(this, Register1.class);
			// Both links open Register1; this extra is 0 here and 1 for the forgot-password link.
			intent.putExtra("type", 0);
			startActivity(intent);
			break;
		}
		case R.id.tv_forgot_password: {
			Intent intent = new Intent(this, Register1.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		}
		case R.id.tv_forgot_password_email:
			startActivity(new Intent(this, ForgotPassword.class));
			break;
		case R.id.layout_qq_login:
			loginWithQQ();
			break;
		case R.id.layout_wechat_login:
			loginWithWechat();
			break;
		default:
			break;
		}
	}

	private void loginWithAccount() {
		// Only the username is trimmed, so spaces inside or around the password count toward its
		// length.
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(username)) {
			ToastUtil.show(this, "请输入手机号或邮箱");
			return;
		}
		if (!AppUtil.isValidPhone(username) && !AppUtil.isValidEmail(username)) {
			ToastUtil.show(this, "手机号或邮箱格式不正确");
			return;
		}
		// The raw length is checked: "12345" (5 characters) is rejected, while "123456" passes.
		if (password.length() < 6) {
			ToastUtil.show(this, "密码太短了!");
			return;
		}
		// busy is checked after validation, so format toasts still show while a login is running.
		if (busy) {
			return;
		}
		AppUtil.hideSoftInput(this);
		// 账号登录同样走 authlogin: openid 为账号，access_token 为密码的md5，昵称位置传账号，
		// 以便 loginType 为 0 时记下用户名
		userManager.loginWithQQ("username", HashUtil.hash(password), username, username,
				"", "", new LoginResult(), false);
	}

	private void loginWithQQ() {
		if (busy) {
			return;
		}
		tencent.login(this, "all", new IUiListener() {

			@Override
			public void onComplete(Object response) {
				try {
					// A non-JSON response or a missing key throws into the catch, which shows the
					// failure toast.
					JSONObject json = (JSONObject) response;
					String openId = json.getString("openid");
					String accessToken = json.getString("access_token");
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// The QQ id and token are committed first; the nickname and gender read next
					// come from the same prefs and default to empty when never saved.
					prefs.edit().putString("tencent_uid", openId)
							.putString("tencent_accessToken", accessToken).commit();
					userManager.loginWithQQ("qq", accessToken, openId,
							prefs.getString("tencent_nickname", ""),
							prefs.getString("tencent_gender", ""), "",
							new LoginResult(), false);
				} catch (Exception e) {
					Logger.log(e);
					ToastUtil.show(Login.this, "QQ登录失败");
				}
			}

			@Override
			public void onError(UiError error) {
				ToastUtil.show(Login.this, "QQ登录失败");
			}

			@Override
			public void onCancel() {
				ToastUtil.show(Login.this, "登录被取消");
			}
		});
	}

	private void loginWithWechat() {
		if (busy) {
			return;
		}
		// Stops before sending a request the WeChat app could not receive.
		if (!wxApi.isWXAppInstalled()) {
			ToastUtil.show(this, "请先安装微信");
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "jiankang_login";
		wxApi.sendReq(req);
	}

	/**
	 * 用微信回调的code换取access_token和openid，再到服务器登录
	 */
	final void requestWechatToken(String code) {
		// Checked before the overlay is shown, so a missing network leaves no overlay to hide.
		if (!AppUtil.isNetworkAvailable(this)) {
			ToastUtil.show(this, "无法检测到可用网络");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("appid", WECHAT_APP_ID);
		params.put("secret", WECHAT_APP_SECRET);
		params.put("code", code);
		params.put("grant_type", "authorization_code");
		// On token success the overlay stays up until LoginResult.onComplete hides it; on error it
		// is hidden here.
		progressLayout.setVisibility(View.VISIBLE);
		SingtonAsyncHttpClient.getInstance().get("https://api.weixin.example/sns/oauth2/access_token",
				params, new AccessTokenHandler() {

					@Override
					public void onGetAccessTokenSuccess(int expiresIn, String accessToken,
							String openId, String refreshToken, String scope) {
						// WeChat logins pass the openId where the account route passes the
						// account, with an empty nickname.
						userManager.loginWithQQ("weixin", accessToken, openId, "", "", "",
								new LoginResult(), false);
					}

					@Override
					public void onError(Throwable e) {
						progressLayout.setVisibility(View.GONE);
						ToastUtil.show(Login.this, "微信登录失败");
					}
				});
	}

	/**
	 * A new instance is created for each attempt; onStart and onComplete bracket one request.
	 */
	private class LoginResult implements UserManager.LoginCallback {

		@Override
		public void onStart() {
			busy = true;
			progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onComplete(int errorCode) {
			busy = false;
			progressLayout.setVisibility(View.GONE);
			// Codes other than 0, 16 and 48 all show the account-and-password message, also for QQ
			// and WeChat logins.
			switch (errorCode) {
			case 0:
				ToastUtil.show(Login.this, "登录成功");
				onLoginSuccess();
				break;
			case 16:
				ToastUtil.show(Login.this, "无法检测到可用网络");
				break;
			case 48:
				ToastUtil.show(Login.this, "网络不给力额..");
				break;
			default:
				ToastUtil.show(Login.this, "登录失败，请检查账号和密码");
				break;
			}
		}
	}

	final void onLoginSuccess() {
		// 同启动时的自动登录一样加载完整的个人资料 (金豆、年龄等)
		userManager.autoLogin();
		// isTaskRoot catches launches with nothing beneath this screen, so finishing still lands
		// on Plaza; for example, a non-zero enterType launched as the root still opens it.
		if (enterType == 0 || isTaskRoot()) {
			Intent intent = new Intent(this, Plaza.class);
			// CLEAR_TOP reuses an existing Plaza in the task and removes the screens above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// A caller that started this screen for a result receives RESULT_OK only on success.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		tencent.a(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen loses focus, including when the QQ or WeChat
		// login takes over.
		AppUtil.hideSoftInput(this);
	}
}

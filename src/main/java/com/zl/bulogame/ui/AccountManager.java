/*
 * Shows and changes what the current account is bound to. onResume calls refreshState, which reads
 * the global Userinfo, sets the three labels and sets the accountBound and qqBound flags. onClick
 * uses those flags to either show a toast or start binding. QQ binding runs in three steps: bindQQ
 * starts the Tencent login, its listener saves openid and token to the default preferences and
 * passes them to UserManager.loginWithQQ, and BindResult shows progress, restores the username and
 * marks QQ as bound.
 */
package com.zl.bulogame.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ToastUtil;

import org.json.JSONObject;

/**
 * 账号管理：查看并绑定手机号、邮箱和QQ。手机号走 Register1/Register2，邮箱走 Register，
 * QQ 由 UserManager.loginWithQQ 关联到当前账号。
 */
public class AccountManager extends BaseActionBarActivity implements View.OnClickListener {

	private TextView phoneState;
	private TextView emailState;
	private TextView qqState;
	private LinearLayout progressLayout;
	private UserManager userManager;
	private Tencent tencent;
	private boolean accountBound;
	private boolean qqBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manager);
		actionBar.setTitle("账号管理");
		userManager = new UserManager(getApplicationContext());
		tencent = Tencent.createInstance(LoginDialog.appId, getApplicationContext());

		findViewById(R.id.layout_bind_phone).setOnClickListener(this);
		findViewById(R.id.layout_bind_email).setOnClickListener(this);
		findViewById(R.id.layout_bind_qq).setOnClickListener(this);
		phoneState = (TextView) findViewById(R.id.tv_phone_state);
		emailState = (TextView) findViewById(R.id.tv_email_state);
		qqState = (TextView) findViewById(R.id.tv_qq_state);
		progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
		((TextView) progressLayout.findViewById(R.id.show_tv)).setText("正在绑定");
		// Consuming every touch on the overlay blocks taps on the rows beneath while a bind is
		// running.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on each resume picks up a binding finished in Register1 or Register without
		// any extra callback.
		refreshState();
	}

	final void refreshState() {
		Userinfo user = Global.get().getUserinfo();
		String username = user == null ? null : user.getUsername();
		// Only loginType 0 with a non-empty username counts as a bound account; with any other
		// loginType, both rows stay unbound even if a username exists.
		accountBound = user != null && user.getLoginType() == 0 && !TextUtils.isEmpty(username);
		phoneState.setText("未绑定");
		emailState.setText("未绑定");
		if (accountBound) {
			// One username fills one row: a valid email goes to the email row, and anything else,
			// such as a phone number, goes to the phone row.
			if (AppUtil.isValidEmail(username)) {
				emailState.setText(username);
			} else {
				phoneState.setText(username);
			}
		}
		// 绑定了QQ的手机/邮箱账号 reg_type 不是2, 由服务器给的QQ昵称看出
		qqBound = user != null && (user.isBindQQ() || !TextUtils.isEmpty(user.getQqName()));
		if (qqBound) {
			// Shows the QQ nickname when one is known, otherwise a generic bound label.
			qqState.setText(TextUtils.isEmpty(user.getQqName()) ? "已绑定" : user.getQqName());
		} else {
			qqState.setText("未绑定");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_bind_phone:
			// Phone and email both depend on accountBound, so once either is bound, both rows only
			// show a toast. accountBound implies a user at the last refresh, which getUsername
			// relies on.
			if (accountBound) {
				ToastUtil.show(this, "已绑定账号 " + Global.get().getUserinfo().getUsername());
			} else {
				Intent intent = new Intent(this, Register1.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
			break;
		case R.id.layout_bind_email:
			if (accountBound) {
				ToastUtil.show(this, "已绑定账号 " + Global.get().getUserinfo().getUsername());
			} else {
				startActivity(new Intent(this, Register.class));
			}
			break;
		case R.id.layout_bind_qq:
			if (qqBound) {
				ToastUtil.show(this, "已绑定QQ");
			} else {
				bindQQ();
			}
			break;
		default:
			break;
		}
	}

	private void bindQQ() {
		// Without a logged-in user there is nothing to bind QQ to, and BindResult reads the user
		// when it is built, so the login screen opens instead.
		if (Global.get().getUserinfo() == null) {
			startActivity(AppUtil.createLoginIntent(getApplicationContext()));
			return;
		}
		tencent.login(this, "all", new IUiListener() {

			@Override
			public void onComplete(Object response) {
				try {
					JSONObject json = (JSONObject) response;
					String openId = json.getString("openid");
					String accessToken = json.getString("access_token");
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// commit writes synchronously, so the openid and token are stored before
					// loginWithQQ runs.
					prefs.edit().putString("tencent_uid", openId)
							.putString("tencent_accessToken", accessToken).commit();
					// Nickname and gender come from earlier saved preferences and default to
					// empty. BindResult is built here, so it captures the username before
					// loginWithQQ can change it.
					userManager.loginWithQQ("qq", accessToken, openId,
							prefs.getString("tencent_nickname", ""),
							prefs.getString("tencent_gender", ""), "", new BindResult(), true);
				} catch (Exception e) {
					// A response that is not a JSONObject, or one without openid or access_token,
					// ends here.
					Logger.log(e);
					ToastUtil.show(AccountManager.this, "QQ绑定失败");
				}
			}

			@Override
			public void onError(UiError error) {
				ToastUtil.show(AccountManager.this, "QQ绑定失败");
			}

			// Cancelling the QQ login leaves the screen unchanged.
			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Receives progress from loginWithQQ: onStart shows the overlay, and onComplete hides it and
	 * picks the outcome by error code.
	 */
	private class BindResult implements UserManager.LoginCallback {
		// UserManager 把传入的QQ昵称当作账号类用户的用户名: 绑定后换回账号本来的用户名, 并记下已绑定QQ
		private final String username = Global.get().getUserinfo().getUsername();

		@Override
		public void onStart() {
			progressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onComplete(int errorCode) {
			progressLayout.setVisibility(View.GONE);
			if (errorCode == 0) {
				// On success, the captured username replaces the one loginWithQQ set, the QQ flag
				// is set and saved, and refreshState redraws the labels.
				Userinfo user = Global.get().getUserinfo();
				user.setUsername(username);
				user.setBindQQ(true);
				Global.get().updateUserInfo(user);
				ToastUtil.show(AccountManager.this, "绑定成功");
				refreshState();
			} else if (errorCode == 16 || errorCode == 48) {
				ToastUtil.show(AccountManager.this, "网络不给力额..");
			} else {
				ToastUtil.show(AccountManager.this, "QQ绑定失败");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		tencent.a(requestCode, resultCode, data);
	}
}

/*
 * Covers phone registration and account binding. The first test registers through Register1 and
 * Register2, first with a code that is surely wrong and then with the one the server recorded,
 * checks the signed-in user, and binds QQ to that account in AccountManager. The second signs in
 * through QQ, binds a phone through the same Register2 form, and checks that the uid is kept and
 * both bindings show. smsCode reads the codes the server stored for a phone.
 */
package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.serverUser;
import static com.zl.bulogame.account.AccountHost.shows;
import static com.zl.bulogame.account.AccountHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.AccountManager;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.ui.Register1;
import com.zl.bulogame.ui.Register2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Register by phone from the log-in screen: SMS code (a wrong one first), password, signed in;
 * AccountManager binds QQ to that account, and a phone to a QQ account, and shows both bound.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Test
	public void registerByPhoneWithSmsCode() {
		String phone = "13912345678";
		Host host = AccountHost.plaza();
		host.tap("iv_me");
		host.tap("btn_login");
		check(host, 3000, () -> host.current() instanceof Login);
		host.tap("注册新账号");
		check(host, 3000, () -> host.current() instanceof Register1);
		host.type("et_phone_number", phone);
		host.tap("btn_register");
		check(host, 5000, () -> host.current() instanceof Register2);

		String code = smsCode(phone);
		// A code surely different from the real one: 000000, or 111111 when the real code is
		// 000000.
		host.type("et_sms_code", code.equals("000000") ? "111111" : "000000");
		host.type("et_password", "secret1");
		host.type("et_confirm_password", "secret1");
		host.tap("btn_submit");
		// The wrong code is refused with a toast and the form stays open for the retry.
		check(host, 5000, () -> "验证码错误".equals(toast()));

		host.type("et_sms_code", code);
		host.tap("btn_submit");
		check(host, 8000, () -> host.current() instanceof Plaza);
		assertEquals(phone, Global.get().getUserinfo().getUsername());
		// A phone account carries its number as username and login type 0.
		assertEquals(0, Global.get().getUserinfo().getLoginType());
		assertEquals(phone, serverUser().optString("username"));

		// the same account binds QQ in AccountManager, which then shows both
		int uid = Global.get().getUid();
		host.open(new Intent(RuntimeEnvironment.getApplication(), AccountManager.class));
		host.tap("layout_bind_qq");
		check(host, 5000, () -> shows(host, "tv_qq_state", "已绑定")); // the guest had no nickname
		assertTrue(shows(host, "tv_phone_state", phone));
		// Binding QQ keeps the same account instead of switching to a QQ-only user.
		assertEquals(uid, Global.get().getUid());
		assertTrue(serverUser().has("qq_openid"));
	}

	@Test
	public void qqAccountBindsPhoneInAccountManager() {
		String phone = "13912345679";
		Host host = AccountHost.plaza();
		host.tap("iv_me");
		host.tap("btn_login");
		host.tap("QQ登录");
		check(host, 8000, () -> host.current() instanceof Plaza && Global.get().getUserinfo() != null);
		int uid = Global.get().getUid();
		host.open(new Intent(RuntimeEnvironment.getApplication(), AccountManager.class));
		host.tap("layout_bind_phone");
		host.type("et_phone_number", phone);
		host.tap("btn_register");
		check(host, 5000, () -> host.current() instanceof Register2);
		// Uses the code the server sent to this phone.
		host.type("et_sms_code", smsCode(phone));
		host.type("et_password", "secret1");
		host.type("et_confirm_password", "secret1");
		host.tap("btn_submit");
		check(host, 8000, () -> host.current() instanceof Plaza);
		// Binding a phone keeps the QQ user's uid.
		assertEquals(uid, Global.get().getUid());
		host.open(new Intent(RuntimeEnvironment.getApplication(), AccountManager.class));
		// The phone row shows the number and the QQ row the nickname stored for the QQ binding.
		assertTrue(host.screen(), shows(host, "tv_phone_state", phone)
				&& shows(host, "tv_qq_state", serverUser().optString("qq_nickname")));
	}

	/** The newest SMS code the stand-in sent to the phone. */
	private static String smsCode(String phone) {
		// Each match overwrites the last, so the result is the last code findAll lists for the
		// phone; null when none was sent.
		String code = null;
		for (JSONObject sms : backend.Backend.start().store().findAll("sms_codes", "phone", phone)) {
			code = sms.optString("code");
		}
		return code;
	}
}

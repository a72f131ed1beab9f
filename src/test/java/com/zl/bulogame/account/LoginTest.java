/*
 * Signs a guest in through QQ from the "me" tab after the log-in screen refuses a malformed
 * username, then checks the saved user and its push tags on the server. It then signs in twice
 * through WeChat from a fresh log-in intent and checks that the second time reuses the first
 * WeChat uid.
 */
package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.serverUser;
import static com.zl.bulogame.account.AccountHost.shows;
import static com.zl.bulogame.account.AccountHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.util.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A guest signs in with QQ from the "me" tab, then twice with WeChat (one account) from the log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void qqThenWechatSignIn() {
		Host host = AccountHost.plaza();
		host.tap("iv_me");
		assertTrue(host.tap("btn_login"));
		check(host, 3000, () -> host.current() instanceof Login);
		host.type("et_username", "12345");
		host.tap("btn_login");
		// Five digits fail the local phone-or-email format check, so no request is made and a
		// toast explains.
		assertEquals("手机号或邮箱格式不正确", toast());

		host.tap("QQ登录");
		check(host, 8000, () -> host.current() instanceof Plaza && Global.get().getUserinfo() != null);
		Userinfo qq = Global.get().getUserinfo();
		// The login type code and auth type the app records for a QQ sign-in.
		assertEquals(2, qq.getLoginType());
		assertEquals("qq", qq.getAuthType());
		// The card shows the QQ nickname, which must match the server's record.
		check(host, 5000, () -> shows(host, "tv_nickname", qq.getNickname()));
		assertEquals(qq.getNickname(), serverUser().optString("nickname"));
		// the push client id of the first launch outlives the guest's registration
		check(host, 5000, () -> serverUser().optString("push_tags").contains("SECTION_"));

		host.open(AppUtil.createLoginIntent(RuntimeEnvironment.getApplication()));
		host.tap("微信登录");
		// Waiting for a uid different from QQ's tells the WeChat sign-in apart from the QQ session
		// still on Plaza.
		check(host, 8000, () -> host.current() instanceof Plaza && Global.get().getUid() != qq.getUid());
		assertEquals("weixin", Global.get().getUserinfo().getAuthType());
		assertTrue(serverUser().optString("wx_openid").startsWith("wx"));
		int wechat = Global.get().getUid();
		host.open(AppUtil.createLoginIntent(RuntimeEnvironment.getApplication()));
		host.tap("微信登录");
		check(host, 8000, () -> host.current() instanceof Plaza);
		// A repeated WeChat sign-in must land on the same account, not create another.
		assertEquals(wechat, Global.get().getUid());
	}
}

package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.serverUser;
import static com.zl.bulogame.account.AccountHost.shows;
import static com.zl.bulogame.account.AccountHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Dynamic;
import com.zl.bulogame.ui.ExChangeActivity;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.Plaza;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plaza checks the new guest in (5 gold); a guest's 兑换券 asks for a sign-in; a signed-in user
 * exchanges a coupon once (a short code is refused on the phone, a used one by the server) from the
 * card's last entry, and the card shows the new gold.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInCouponTest {
	@Test
	public void checkInThenCouponRaisesGoldOnce() {
		Host host = AccountHost.plaza();
		int guest = CookieDao.loadCookieUid(RuntimeEnvironment.getApplication());
		check(host, 5000, () -> backend.Backend.start().store().user(guest).optInt("gold") == 5);

		host.tap("iv_me");
		host.tap("兑换券");
		check(host, 3000, () -> host.current() instanceof Login);
		host.tap("QQ登录");
		check(host, 8000, () -> host.current() instanceof Plaza && Global.get().getUserinfo() != null);
		JSONObject user = serverUser();
		check(host, 5000, () -> shows(host, "tv_gold_num", "可用" + user.optInt("gold") + "金豆"));
		int gold = user.optInt("gold");
		assertTrue(host.screen(), shows(host, "rl_discovery_exchange", "兑换券")); // the card's last entry shows
		// the action bar's messages entry opens the session list
		host.tap("消息");
		check(host, 3000, () -> host.current() instanceof Dynamic);
		host.back();

		host.tap("兑换券");
		check(host, 3000, () -> host.current() instanceof ExChangeActivity);
		host.type("et_number", "JKDR2015");
		host.menu("兑换");
		assertEquals("您输入的兑换券号码有误", toast());
		host.type("et_number", "JKDR2015GOLD50");
		host.menu("兑换");
		check(host, 5000, () -> host.current() instanceof Plaza);
		assertEquals("兑换成功，您获得了50个金币", toast());
		assertEquals(gold + 50, user.optInt("gold"));
		check(host, 3000, () -> shows(host, "tv_gold_num", "可用" + (gold + 50) + "金豆"));

		host.tap("兑换券");
		host.type("et_number", "JKDR2015GOLD50");
		host.menu("兑换");
		check(host, 5000, () -> "该兑换券已经使用过了".equals(toast()));
		assertEquals(gold + 50, user.optInt("gold"));
	}
}

/*
 * Signs in with phone and password, opens the profile's nickname editor, checks that an all-spaces
 * nickname is refused by a toast, and saves a new one. It checks the name on the profile screen,
 * in the server's user record and on the Plaza card after going back, and checks that the stored
 * age is unchanged.
 */
package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.serverUser;
import static com.zl.bulogame.account.AccountHost.shows;
import static com.zl.bulogame.account.AccountHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.ChangeNickNameSignalActivity;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfileSelf;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A signed-in user renames themself in MyProfileSelf; the name shows there and on the "me" card, the age stays. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
	@Test
	public void nicknameChangeShowsOnProfileAndCard() {
		Host host = AccountHost.plaza();
		host.tap("iv_me");
		host.tap("btn_login");
		host.type("et_username", "13800138000");
		host.type("et_password", "abc123");
		host.tap("btn_login");
		check(host, 8000, () -> host.current() instanceof Plaza && Global.get().getUserinfo() != null);
		host.tap("个人中心");
		check(host, 3000, () -> host.current() instanceof MyProfileSelf);
		host.tap("昵称");
		check(host, 3000, () -> host.current() instanceof ChangeNickNameSignalActivity);
		// Only spaces, not empty: this case has its own refusal message.
		host.type("et_nickname", "   ");
		host.menu("保存");
		assertEquals("昵称不能全部为空格", toast());
		host.type("et_nickname", "小林");
		host.menu("保存");
		// A successful save returns to MyProfileSelf.
		check(host, 5000, () -> host.current() instanceof MyProfileSelf);
		assertTrue(host.screen(), shows(host, "tv_nickname", "小林"));
		assertEquals("小林", serverUser().optString("nickname"));
		// The rename must leave the account's other fields, such as its age, as they were.
		assertEquals(52, serverUser().optInt("age"));
		host.back();
		// Going back, Plaza's card must already show the new name.
		check(host, 3000, () -> host.current() instanceof Plaza && shows(host, "tv_nickname", "小林"));
	}
}

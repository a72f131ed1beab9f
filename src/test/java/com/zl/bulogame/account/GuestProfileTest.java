/*
 * Drives the guest registered at launch through LoginDialog: an empty nickname is refused with a
 * toast, then a nickname, gender and album photo are submitted, and that uid's stored record is
 * checked for the new values. It then opens the discovery screen, checks the card's ID and level
 * text, and checks that the shop entry returns to Plaza on the pager's fourth page.
 */
package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.shows;
import static com.zl.bulogame.account.AccountHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.FragmentDiscoveryActivity;
import com.zl.bulogame.ui.LoginDialog;
import com.zl.bulogame.ui.Plaza;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guest that launch registered fills in nickname, gender and face in LoginDialog; the "me"
 * card then shows its 达人号 and level.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestProfileTest {
	@Test
	public void guestCompletesProfileWithFace() {
		Host host = AccountHost.plaza();
		int uid = CookieDao.loadCookieUid(RuntimeEnvironment.getApplication());
		JSONObject guest = backend.Backend.start().store().user(uid);
		// A fresh guest has no nickname; the old face is kept so the assertion below proves the
		// photo replaced it.
		assertEquals("", guest.optString("nickname"));
		String oldFace = guest.optString("face");

		host.open(new Intent(RuntimeEnvironment.getApplication(), LoginDialog.class));
		// Submitting before typing anything must be refused with the empty-nickname toast.
		host.tap("完成");
		assertEquals("昵称不能为空", toast());
		host.type("et_nickname", "晨跑的小周");
		host.tap("男");
		host.tap("btn_camera");
		// The album option must exist in the chooser opened by the camera button.
		assertTrue(host.tap("从相册选择"));
		host.tap("完成");
		// The dialog closes only once the save is done, so this waits up to 8 seconds.
		check(host, 8000, () -> !(host.current() instanceof LoginDialog));

		assertEquals("晨跑的小周", guest.optString("nickname"));
		assertEquals(1, guest.optInt("gender"));
		assertNotEquals(oldFace, guest.optString("face"));

		// the "me" card as its own screen (quick navigation's 我的)
		host.open(new Intent(RuntimeEnvironment.getApplication(), FragmentDiscoveryActivity.class));
		// The card must show the guest's own uid as its ID and level 1.
		assertTrue(host.screen(), shows(host, "tv_uniqueID", "达人号：" + uid) && shows(host, "tv_level", "LV1"));
		host.tap("营养商城");
		// Item 3 is the pager's fourth page, where the shop entry leads.
		check(host, 3000, () -> host.current() instanceof Plaza && ((Plaza) host.current()).pager.getCurrentItem() == 3);
	}
}

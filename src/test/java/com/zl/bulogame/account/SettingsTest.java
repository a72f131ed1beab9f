/*
 * Inserts a newer app version into the server store, signs in, checks the card's nickname and
 * gold, and follows the update prompt until the package file exists in the app's apk storage
 * folder. It then logs out from MyProfileSelf and later from More, each time waiting until the
 * log-in screen shows and the session token saved at sign-in is gone from the server. The finally
 * block removes the inserted version, so later tests see no update.
 */
package com.zl.bulogame.account;

import static com.zl.bulogame.account.AccountHost.check;
import static com.zl.bulogame.account.AccountHost.shows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.More;
import com.zl.bulogame.ui.MyProfileSelf;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Signed in with phone and password, the "me" tab shows the account's gold, finds a newer
 * version and downloads its package; then log out from the profile, which ends the session and
 * opens the log-in screen; signed in again, log out from More the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void updateDownloadsPackageThenLogoutEndsSession() throws Exception {
		Host host = AccountHost.plaza();
		backend.Store store = backend.Backend.start().store();
		JSONObject release = new JSONObject().put("version", "9.0").put("wsnew", "新增签到日历")
				.put("url", "http://update.example/apk/jiankang-9.0.apk");
		// Inserted before sign-in so the update check finds a newer version.
		store.insert("app_versions", release);
		try {
			host.tap("iv_me");
			host.tap("btn_login");
			host.type("et_username", "13800138000");
			host.type("et_password", "abc123");
			host.tap("btn_login");
			check(host, 8000, () -> host.current() instanceof Plaza && shows(host, "tv_nickname", "老张爱健身")
					&& shows(host, "tv_gold_num", "可用10金豆"));
			// The session token saved at sign-in; the logout check looks it up on the server.
			String token = CookieDao.loadCookieValue(RuntimeEnvironment.getApplication());

			host.tap("检查更新");
			// Waits for the prompt's update button to appear.
			check(host, 5000, () -> host.find("立即更新") != null);
			host.tap("立即更新");
			// The file carries the same name as the release's download file.
			File apk = new File(AppUtil.getStorageDir(RuntimeEnvironment.getApplication(), "apk"), "jiankang-9.0.apk");
			check(host, 8000, apk::isFile);
			assertTrue(apk.length() > 0);

			host.tap("个人中心");
			check(host, 3000, () -> host.current() instanceof MyProfileSelf);
			host.tap("退出");
			host.tap("退出账号");
			// Both conditions are needed: the screen change alone does not show that the server
			// session ended.
			check(host, 5000, () -> host.current() instanceof Login && store.find("sessions", "token", token) == null);

			host.type("et_username", "13800138000");
			host.type("et_password", "abc123");
			host.tap("btn_login");
			check(host, 8000, () -> host.current() instanceof Plaza);
			// The new sign-in yields a new token, checked separately for the second logout.
			String again = CookieDao.loadCookieValue(RuntimeEnvironment.getApplication());
			host.open(new Intent(RuntimeEnvironment.getApplication(), More.class));
			host.tap("layout_exit");
			host.tap("退出账号");
			check(host, 5000, () -> host.current() instanceof Login && store.find("sessions", "token", again) == null);
		} finally {
			// In finally so a failing step still removes the inserted version.
			store.table("app_versions").remove(release);
		}
	}
}

package com.zl.bulogame.social;

import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.SplashScreen;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app and signs in as the device's guest with a completed profile, the way the app's
 * own calls do it (UserManager.anonymousRegister, then anonymousRegisterFromUser as LoginDialog,
 * then autoLogin's profile fetch as on the next start).
 */
final class Guest {
	static final String NICKNAME = "小绿";

	static Host signIn() {
		Host host = new Host().launch(SplashScreen.class);
		host.waitFor(10000, () -> !(host.current() instanceof SplashScreen));
		UserManager users = new UserManager(RuntimeEnvironment.getApplication());
		users.anonymousRegister(new Callback());
		host.waitFor(10000, () -> CookieDao.loadCookieUid(RuntimeEnvironment.getApplication()) > 0);
		Userinfo me = new Userinfo();
		me.setUid(CookieDao.loadCookieUid(RuntimeEnvironment.getApplication()));
		me.setNickname(NICKNAME);
		me.setGender(1);
		users.anonymousRegisterFromUser(me, new Callback());
		host.waitFor(10000, () -> Global.get().isImproveProfile());
		// the profile as the next start's auto-login fetches it
		users.autoLogin();
		host.waitFor(10000, () -> Global.get().getUserinfo(true) != null && Global.get().getUserinfo().getLevel() > 0);
		return host;
	}

	private static final class Callback implements UserManager.LoginCallback {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(int code) {
		}
	}
}

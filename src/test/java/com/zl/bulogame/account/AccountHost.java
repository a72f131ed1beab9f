package com.zl.bulogame.account;

import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Plaza;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the account tests share: the way in from the launcher, and reading the stand-in's store. */
final class AccountHost {

	private AccountHost() {
	}

	/** Launches the app as a first-time user and passes the guide into Plaza, a guest. */
	static Host plaza() {
		Host host = new Host().launchPastGuide();
		// Plaza registers the guest when no one is signed in
		check(host, 8000, () -> host.current() instanceof Plaza
				&& CookieDao.loadCookieUid(RuntimeEnvironment.getApplication()) > 0);
		host.pump(1500);
		return host;
	}

	static void check(Host host, long ms, BooleanSupplier condition) {
		if (!host.waitFor(ms, condition)) {
			throw new AssertionError("not reached; screen:\n" + host.screen());
		}
	}

	static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** Whether the screen shows the view with that id name holding that text. */
	static boolean shows(Host host, String id, String text) {
		return host.screen().contains("#" + id + " \"" + text + "\"");
	}

	/** The stand-in's record of the user now signed in on the app. */
	static JSONObject serverUser() {
		return backend.Backend.start().store().user(Global.get().getUid());
	}
}

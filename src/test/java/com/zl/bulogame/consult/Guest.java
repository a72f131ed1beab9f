package com.zl.bulogame.consult;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Global;

import org.robolectric.RuntimeEnvironment;

/** Test helper: prepares what SplashScreen prepares and signs the app in as a guest (UserManager.anonymousRegister). */
final class Guest {
	private Guest() {
	}

	/** What SplashScreen does before any inner screen opens: the backend, Global, the image loader. */
	static void start() {
		Application app = RuntimeEnvironment.getApplication();
		backend.Backend.start();
		Global.init(app);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		}
	}

	static int register(Host host) {
		start();
		Application app = RuntimeEnvironment.getApplication();
		final int[] code = { Integer.MIN_VALUE };
		new UserManager(app).anonymousRegister(new UserManager.LoginCallback() {
			public void onStart() {
			}

			public void onComplete(int errorCode) {
				code[0] = errorCode;
			}
		});
		host.waitFor(5000, () -> code[0] != Integer.MIN_VALUE);
		if (code[0] != 0) {
			throw new IllegalStateException("guest registration answered " + code[0]);
		}
		// A guest with no nickname yet has no Userinfo, so Global.getUid() is 0; the uid is kept here.
		return Prefs.getInt("user.uid", 0);
	}
}

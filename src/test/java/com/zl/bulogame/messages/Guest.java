package com.zl.bulogame.messages;

import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.event.UserManager;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Guide;
import com.zl.bulogame.ui.SplashScreen;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the app and makes its user a guest who completed the profile, through the calls Plaza
 * (anonymous registration) and LoginDialog (nickname, gender, face) make; and speaks to the
 * backend stand-in as another member would.
 */
final class Guest {
	private Guest() {
	}

	static Host start() throws Exception {
		Host host = launch();
		host.waitFor(5000, () -> host.current() instanceof Guide);
		signIn(host);
		return host;
	}

	/** Starts the app as a new process would (the host forgets the user and cookies an earlier test left). */
	static Host launch() {
		return new Host().launch(SplashScreen.class);
	}

	static void signIn(Host host) throws Exception {
		UserManager manager = new UserManager(RuntimeEnvironment.getApplication());
		boolean[] done = new boolean[1];
		UserManager.LoginCallback callback = new UserManager.LoginCallback() {
			public void onStart() {
			}

			public void onComplete(int code) {
				done[0] = true;
			}
		};
		manager.anonymousRegister(callback);
		host.waitFor(5000, () -> done[0]);
		File face = File.createTempFile("face", ".png");
		try (FileOutputStream out = new FileOutputStream(face)) {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		}
		Userinfo info = new Userinfo();
		info.setUid(CookieDao.loadCookieUid(RuntimeEnvironment.getApplication()));
		info.setNickname("小健");
		info.setGender(1);
		info.setFace(face.getPath());
		done[0] = false;
		manager.anonymousRegisterFromUser(info, callback);
		if (!host.waitFor(5000, () -> done[0] && Global.get().getUserinfo() != null)) {
			throw new IllegalStateException("no user: " + host.screen());
		}
	}

	/** A GET to the stand-in as member uid (it takes uid for the member when no cookie says). */
	static JSONObject api(int uid, String pathAndQuery) throws Exception {
		URL url = new URL("http://api.example" + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "uid=" + uid);
		try (InputStream in = url.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}

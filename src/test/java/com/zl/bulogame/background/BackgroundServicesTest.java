package com.zl.bulogame.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.LocationManager;
import com.zl.bulogame.ui.SplashScreen;
import com.zl.bulogame.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import backend.Backend;

/** J40: what the launch starts in the background: reports, the board icon pack, the location. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

	@Test
	public void launchReportsUnzipsTheIconPackAndLocates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (FileWriter crash = new FileWriter(new File(AppUtil.getStorageDir(app, "report"), "err.log"))) {
			crash.write("java.lang.IllegalStateException: boom");
		}
		final int[] located = new int[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				located[0]++;
			}
		}, new IntentFilter(LocationManager.ACTION_LOCATION_COMPLETE));

		Host host = new Host().launch(SplashScreen.class);
		host.waitFor(8000, () -> host.find("rl_open") != null);
		host.swipe(true);
		host.swipe(true);
		host.tap("rl_open");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null && Prefs.getInt("user.uid", 0) > 0));
		// the system's part: run the services the launch started
		Intent started;
		int id = 0;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			Robolectric.buildService(cls, started).create().startCommand(0, ++id);
		}
		File pack = new File(AppUtil.getStorageDir(app, "ZipCache"), "face/config.json");
		assertTrue(host.waitFor(15000, () -> pack.exists() && !Backend.start().store().table("crash_reports").isEmpty()
				&& !Backend.start().store().table("activations").isEmpty() && located[0] > 0));
		List<JSONObject> crashes = Backend.start().store().table("crash_reports");
		assertTrue(crashes.get(0).toString(), crashes.get(0).optString("data").startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(Backend.start().store().table("behaviour_reports").get(0).optString("data").contains("firstRun"));
		assertEquals(app.getPackageName(), Backend.start().store().table("activations").get(0).optString("packname"));
		assertEquals("http://img.example/b/1.png", new JSONObject(new String(java.nio.file.Files.readAllBytes(pack.toPath()), "UTF-8")).getString("1"));
	}
}

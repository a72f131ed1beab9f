/*
 * Checks the work a launch starts in the background. The first test plants a crash log, has
 * Robolectric's location shadows report a fixed network position, and listens for the app's
 * location-complete broadcast. After launch it waits until the icon pack is unpacked, crash and
 * activation reports are stored and the broadcast has arrived, then checks each result. The second
 * signs in through QQ, launches again from SplashScreen, and checks that the push client id is
 * stored and that the push SDK's tags match those uploaded.
 */
package com.zl.bulogame.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.LocationManager;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.ui.SplashScreen;
import com.zl.bulogame.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import backend.Backend;

/** What the launch starts in the background: reports, the board icon pack, the location, the push tags. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

	@Test
	public void launchReportsUnzipsTheIconPackAndLocates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Written before launch so the launch-time reporter finds it in the report folder and
		// uploads it.
		try (FileWriter crash = new FileWriter(new File(AppUtil.getStorageDir(app, "report"), "err.log"))) {
			crash.write("java.lang.IllegalStateException: boom");
		}
		// the device's location service knows where it is
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.LocationManager system = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(system).setLocationEnabled(true);
		shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(android.location.LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf(system).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, here);
		// read as the app's receivers (CommunityMember) read it
		final String[] located = new String[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Read when the broadcast arrives, so the coordinates must already be saved in
				// Prefs by then.
				located[0] = Prefs.getString("latitude", "") + "," + Prefs.getString("longitude", "");
			}
		}, new IntentFilter(LocationManager.ACTION_LOCATION_COMPLETE));

		Host host = new Host().launchPastGuide();
		// Waits for Plaza's content and a registered uid before checking the slower background
		// results.
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null && Prefs.getInt("user.uid", 0) > 0));
		File pack = new File(AppUtil.getStorageDir(app, "ZipCache"), "face/config.json");
		// All four are awaited together because they finish in no fixed order.
		assertTrue(host.waitFor(15000, () -> pack.exists() && !Backend.start().store().table("crash_reports").isEmpty()
				&& !Backend.start().store().table("activations").isEmpty() && located[0] != null));
		assertEquals("31.23,121.47", located[0]);
		List<JSONObject> crashes = Backend.start().store().table("crash_reports");
		// The uploaded report must start with the planted log's text.
		assertTrue(crashes.get(0).toString(), crashes.get(0).optString("data").startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(Backend.start().store().table("behaviour_reports").get(0).optString("data").contains("firstRun"));
		assertEquals(app.getPackageName(), Backend.start().store().table("activations").get(0).optString("packname"));
		// The unpacked config.json is read as UTF-8 JSON and its entry "1" compared with the
		// expected image address.
		assertEquals("http://img.example/b/1.png", new JSONObject(new String(java.nio.file.Files.readAllBytes(pack.toPath()), "UTF-8")).getString("1"));
	}

	@Test
	public void aSignedInLaunchUploadsThePushTags() throws Exception {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		host.tap("iv_me");
		host.tap("btn_login");
		host.tap("layout_qq_login");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof Plaza && Global.get().getUserinfo() != null));
		int uid = Global.get().getUid();
		// the next launch: the push service hands its client id over while a user is signed in
		host.launch(SplashScreen.class);
		assertTrue(host.waitFor(15000, () -> Backend.start().store().user(uid).has("push_cid")));
		StringBuilder tags = new StringBuilder();
		for (Tag tag : PushManager.getInstance().getTags()) {
			// Joins tag names with commas, with no leading comma.
			tags.append(tags.length() > 0 ? "," : "").append(tag.getName());
		}
		// Integer division: uid 45000 gives tag SECTION_1.
		assertTrue(tags.toString(), tags.indexOf("SECTION_" + uid / 30000) >= 0);
		// The server must hold exactly the SDK's tag list, in the same order.
		assertTrue(host.waitFor(5000, () -> tags.toString().equals(Backend.start().store().user(uid).optString("push_tags"))));
	}
}

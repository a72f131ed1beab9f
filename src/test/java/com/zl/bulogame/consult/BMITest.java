/*
 * Seeds BMI records in the backend's health_records table for a newly registered guest, then
 * checks how Health and the two BMI screens read, recompute and send them. Each test registers its
 * own guest, inserts records for that uid, opens Health, and compares what is shown and stored
 * with the values computed from height and weight.
 */
package com.zl.bulogame.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.BMIActivity;
import com.zl.bulogame.ui.BMIActivity2;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Health;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Yesterday's BMI comes from the server; today's is computed, shown on Health and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class BMITest {
	@Test
	public void yesterdayFromServerThenTodayComputedAndSent() throws Exception {
		Host host = new Host();
		// register throws when guest sign-up fails, so the uid here is always the one the app
		// saved.
		int uid = Guest.register(host);
		backend.Store store = backend.Backend.start().store();
		// Times in these records are in milliseconds, and this one is exactly 24 hours before now.
		long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
		JSONObject record = new JSONObject();
		record.put("sid", store.nextId("health_records", "sid"));
		record.put("uid", uid);
		record.put("sex", false);
		record.put("height", 170);
		record.put("weight", 65);
		// The stored BMI matches the height and weight: 65 / 1.7² ≈ 22.49, shown as 22.5.
		record.put("health", 22.5);
		record.put("ctime", yesterday);
		record.put("utime", yesterday);
		store.insert("health_records", record);

		host.open(new Intent(RuntimeEnvironment.getApplication(), Health.class));
		// Health shows yesterday's BMI from the server before anything is computed.
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("22.5") != null));

		assertTrue(host.tap("layout_bmi"));
		assertTrue(host.screen(), host.current() instanceof BMIActivity2);
		ViewPager pager = (ViewPager) host.current().findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		// The pager has two pages and opens on index 1, which is labelled 今天.
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(host.screen(), host.find("今天"));
		// The wheels start at 160 cm and 60 kg: 60 / 1.6² = 23.4.
		assertTrue(host.tap("计算"));
		assertNotNull(host.screen(), host.find("23.4"));

		host.back();
		// Returning to Health shows today's new result in place of yesterday's.
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof Health && host.find("23.4") != null));
		List<JSONObject> held = store.findAll("health_records", "uid", uid);
		// Yesterday's record plus the one sent for today makes two rows for this uid.
		assertTrue(host.waitFor(3000, () -> store.findAll("health_records", "uid", uid).size() == 2));
		// get(1) is today's row, and 0.05 allows for rounding 23.44 to one place.
		assertEquals(23.4, store.findAll("health_records", "uid", uid).get(1).getDouble("health"), 0.05);
	}

	/** Today's record from the server sets the wheels, so recalculating without turning them keeps its result. */
	@Test
	public void todaysRecordIsKeptOnRecalculating() throws Exception {
		Host host = new Host();
		int uid = Guest.register(host);
		backend.Store store = backend.Backend.start().store();
		long now = System.currentTimeMillis();
		store.insert("health_records", new JSONObject().put("sid", store.nextId("health_records", "sid")).put("uid", uid)
				.put("sex", false).put("height", 175).put("weight", 68).put("health", 22.2).put("ctime", now).put("utime", now));
		host.open(new Intent(RuntimeEnvironment.getApplication(), Health.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("22.2") != null));
		assertTrue(host.tap("layout_bmi"));
		// Recalculating resets the result view but keeps the wheels at today's height and weight.
		assertTrue(host.menu("重新计算"));
		assertTrue(host.tap("计算"));
		assertNotNull(host.screen(), host.find("22.2"));
	}

	/** The older BMI screen keeps today's result as the signed-in user's, so Health shows it instead of yesterday's. */
	@Test
	public void olderScreensResultShowsOnHealth() throws Exception {
		Host host = new Host();
		Userinfo me = new Userinfo();
		me.setUid(Guest.register(host));
		Global.get().setUserinfo(me); // the guest has completed a profile
		backend.Store store = backend.Backend.start().store();
		long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
		// Yesterday's 24.2 is 70 / 1.7² ≈ 24.22, so Health shows it until a new result replaces
		// it.
		store.insert("health_records", new JSONObject().put("sid", store.nextId("health_records", "sid")).put("uid", me.getUid())
				.put("sex", false).put("height", 170).put("weight", 70).put("health", 24.2).put("ctime", yesterday).put("utime", yesterday));
		host.open(new Intent(RuntimeEnvironment.getApplication(), Health.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("24.2") != null));
		host.open(new Intent(RuntimeEnvironment.getApplication(), BMIActivity.class));
		assertTrue(host.tap("计算"));
		// The older screen's first calculation gives 23.4, the value for 60 kg at 160 cm.
		assertNotNull(host.screen(), host.find("23.4"));
		// The button label is matched with its two trailing spaces, exactly as written.
		assertTrue(host.tap("重新计算  "));
		assertTrue(host.tap("计算"));
		assertNotNull(host.screen(), host.find("23.4"));
		host.back();
		// Health now shows the older screen's result instead of yesterday's 24.2.
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof Health && host.find("23.4") != null));
	}
}

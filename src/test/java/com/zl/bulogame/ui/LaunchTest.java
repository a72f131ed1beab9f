/*
 * Drives the app from the splash screen through the first-launch guide into Plaza, then checks
 * that guest registration stored a uid and turned the guide off. It then taps each of Plaza's tabs
 * and waits until something the backend store holds for that tab appears on screen. Finally it
 * presses back twice, expecting Plaza to stay after the first press and no screen to remain after
 * the second.
 */
package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zl.bulogame.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** SplashScreen, the guide on a first launch, then Plaza's five tabs with what the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstLaunchShowsGuideThenPlazaTabsThenBackTwiceLeaves() throws Exception {
		Host host = new Host().launch(SplashScreen.class);
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Guide));
		host.swipe(true);
		host.swipe(true);
		assertTrue(host.tap("立即体验"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza));
		backend.Store store = backend.Backend.start().store();
		assertTrue("anonymous registration", host.waitFor(3000, () -> com.zl.bulogame.Prefs.getInt("user.uid", 0) > 0));
		assertFalse("the registration keeps the device's settings: no guide at the next launch", com.zl.bulogame.Prefs.getBoolean("key_show_guide", true));
		// Each row holds the tab's view id, the store table its list shows, and the field whose
		// text must appear; the last tab has no table and waits for the fixed text 金豆 instead.
		String[][] tabs = { { "iv_home", "categories", "category_name" }, { "iv_column", "expert_notes", "description" },
				{ "iv_participation", "notices", "title" }, { "iv_mall", "mall_activities", "name" },
				{ "iv_me", null, null } };
		for (String[] tab : tabs) {
			host.tap(tab[0]);
			List<String> served = new ArrayList<>();
			if (tab[1] == null) {
				served.add("金豆");
			} else {
				for (org.json.JSONObject row : store.table(tab[1])) {
					served.add(row.optString(tab[2]));
				}
			}
			assertTrue(tab[0] + "\n" + host.screen(), host.waitFor(5000, () -> {
				String screen = host.screen();
				// Empty values are skipped because contains("") is always true and would pass at
				// once.
				return served.stream().anyMatch(s -> !s.isEmpty() && screen.contains(s));
			}));
		}
		// The last tab tapped, iv_me, is page 4 of the pager.
		assertEquals(4, ((Plaza) host.current()).pager.getCurrentItem());
		host.back();
		assertTrue(host.current() instanceof Plaza);
		host.back();
		assertNull(host.current());
	}
}

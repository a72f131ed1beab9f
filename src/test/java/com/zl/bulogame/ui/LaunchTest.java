package com.zl.bulogame.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zl.bulogame.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: SplashScreen, the guide on a first launch, then Plaza's five tabs with what the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstLaunchShowsGuideThenPlazaTabsThenBackTwiceLeaves() {
		Host host = new Host().launch(SplashScreen.class);
		assertTrue(host.waitFor(5000, () -> host.current() instanceof Guide));
		host.tap("btn_enter");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof Plaza));
		String[] tabs = { "iv_home", "iv_column", "iv_participation", "iv_mall", "iv_me" };
		for (String tab : tabs) {
			host.tap(tab);
			host.pump(1000);
		}
		assertEquals(4, ((Plaza) host.current()).pager.getCurrentItem());
		host.back();
		host.back();
		assertNull(host.current());
	}
}

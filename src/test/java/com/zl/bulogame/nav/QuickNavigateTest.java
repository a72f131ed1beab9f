/*
 * Starts the app past the guide and uses the action_quick_navigate menu item three times in a row,
 * each time from the screen the previous choice opened: to the community, to the mall on Plaza,
 * then to quit. Each step waits for its target screen and a text on it before the next menu opens,
 * so the steps only work in this order.
 */
package com.zl.bulogame.nav;

import static org.junit.Assert.assertTrue;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.FragmentCommunityActivity;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick navigation popup of the screens' menus, on to the community, the mall and then quitting. */
@RunWith(RobolectricTestRunner.class)
public class QuickNavigateTest {

	@Test
	public void popupOpensTheCommunityAndTheMallAndQuitClosesEveryScreen() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		assertTrue(host.menu("action_quick_navigate"));
		host.tap("社区");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof FragmentCommunityActivity
				&& host.find("减肥瘦身") != null));
		assertTrue(host.menu("action_quick_navigate"));
		host.tap("商城");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof Plaza && host.find("购物车") != null));
		assertTrue(host.menu("action_quick_navigate"));
		host.tap("退出");
		// After 退出, no activity is current, which means every screen has finished.
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() == null));
	}
}

package com.zl.bulogame.oldmain;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Dietitian2;
import com.zl.bulogame.ui.DiscoverActivity;
import com.zl.bulogame.ui.FragmentCommunityActivity;
import com.zl.bulogame.ui.FragmentDiscoveryActivity;
import com.zl.bulogame.ui.FriendZone;
import com.zl.bulogame.ui.Health;
import com.zl.bulogame.ui.HomeTab;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.MainActivity2;
import com.zl.bulogame.ui.MainActivity3;
import com.zl.bulogame.ui.MainTab;
import com.zl.bulogame.ui.Mall;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older main screens, which nothing in the app opens any more, opened through the
 * manifest as another app could; each shows what the backend holds for it, and the entries of
 * MainActivity3 and DiscoverActivity open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class OldMainScreensTest {

	private final Host host = new Host();

	private void open(Class<? extends Activity> screen, String shown) {
		host.open(new Intent(RuntimeEnvironment.getApplication(), screen));
		assertTrue(screen.getSimpleName() + "\n" + host.screen(), host.waitFor(15000,
				() -> host.current().getClass() == screen && host.find(shown) != null));
	}

	@Test
	public void oldMainScreensShowTheirFeeds() {
		host.launchPastGuide();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		// the health home's experts (get_square_v3), for a guest, who has no Userinfo
		open(MainActivity2.class, "国家二级公共营养师");
		host.back();
		// the user the other screens show things for: signed in with QQ (the sign-in stand-in) from the "me" tab
		host.tap("iv_me");
		host.tap("btn_login");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Login));
		host.tap("QQ登录");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof Plaza
				&& com.zl.bulogame.ui.Global.get().getUserinfo() != null));
		open(HomeTab.class, "减肥瘦身");
		open(FragmentDiscoveryActivity.class, "我的订单");
		open(Mall.class, "购物车");
		// the square's hot recommendations (get_square_v1): ten a page, the oldest on the page a scroll loads
		open(MainActivity3.class, "一份管饱的减脂午餐");
		// its header's entries open their screens (商城 has no handler in its code)
		String[] entries = { "问专家", "社区", "发现", "工具" };
		Class<?>[] screens = { Dietitian2.class, FragmentCommunityActivity.class, FragmentDiscoveryActivity.class, Health.class };
		for (int i = 0; i < entries.length; i++) {
			Class<?> screen = screens[i];
			assertTrue(entries[i], host.tap(entries[i]));
			assertTrue(host.screen(), host.waitFor(5000, () -> host.current().getClass() == screen));
			host.back();
		}
		// scrolled to its end, the list loads its second page, whose rows a further scroll shows
		assertTrue(host.screen(), host.waitFor(15000, () -> host.scrollToEnd() && host.find("平台期怎么突破") != null));
		// MainTab's 发现 tab: its friends' feed entry
		open(DiscoverActivity.class, "朋友圈动态");
		assertTrue(host.tap("layout_dynamic"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof FriendZone));
		// the tab screen: a board's topics (GameDiscuz) in its first tab, the columns (SpecialColumn) in the next
		open(MainTab.class, "其实我一直不敢告诉家人体重");
		host.tap("哈哈");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("减脂餐") != null));
	}
}

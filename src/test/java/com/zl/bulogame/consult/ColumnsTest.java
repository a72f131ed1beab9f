package com.zl.bulogame.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.SpecialColumn;
import com.zl.bulogame.ui.SpecialColumnDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The columns list their labels by category under their bar's title; a label opens its articles; the consult tab's 专栏 half shows the columns page. */
@RunWith(RobolectricTestRunner.class)
public class ColumnsTest {
	@Test
	public void labelOpensItsArticles() {
		Guest.start();
		Host host = new Host().open(new Intent(RuntimeEnvironment.getApplication(), SpecialColumn.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("减脂餐") != null));
		assertTrue(host.screen(), host.screen().contains("#tv_actionbar_title \"营养专栏\""));
		assertNotNull(host.screen(), host.find("饮食营养"));
		assertTrue(host.tap("减脂餐"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof SpecialColumnDetail
				&& host.find("一份管饱的减脂午餐") != null));
		assertNotNull(host.screen(), host.find("减脂期怎么吃主食"));
	}

	/** The consult tab's 专栏 turns it to its columns page (FragmentColumnV2), with the column adverts above its categories. */
	@Test
	public void consultTabSwitchesToColumnsWithTheirAdverts() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		host.tap("iv_column");
		assertTrue(host.screen(), host.tap("专栏"));
		assertEquals(1, ((ViewPager) host.find("viewpager")).getCurrentItem());
		assertTrue(host.screen(), host.waitFor(5000, () -> host.screen().contains("控糖饮食指南")));
	}
}

package com.zl.bulogame.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBarActivity;
import android.widget.GridView;
import android.widget.TextView;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.FragmentMallBrandedProductsActivity;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mall tab of Plaza, a brand's product list, and the brands beyond the first page. */
@RunWith(RobolectricTestRunner.class)
public class MallHomeTest {

	/** From the start to Plaza's mall tab, once its first page has come. */
	static Host toMall() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza));
		host.tap("iv_mall");
		assertTrue(host.screen(), host.waitFor(8000, () -> host.find("谷物早餐节") != null));
		return host;
	}

	@Test
	public void homePageOpensABrandAndLoadsMoreBrands() {
		Host host = toMall();
		assertTrue(host.find("限时抢购") != null && host.find("新品") != null);
		host.tap("有机蔬果");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof FragmentMallBrandedProductsActivity
				&& host.find("有机西兰花 500g") != null));
		assertEquals("有机蔬果", ((ActionBarActivity) host.current()).getSupportActionBar().getTitle().toString());
		host.back();

		GridView brands = (GridView) host.find("gridview_hotbrand");
		assertEquals(12, brands.getAdapter().getCount()); // ten brands and two blanks to fill the row
		// scrolled to its end, the list loads the last two brands; scrolled back, the grid shows them
		// after the tenth, the blanks gone
		assertTrue(host.screen(), host.waitFor(15000, () -> host.scrollToEnd() && host.find("已显示全部内容") != null));
		for (int i = 0; i < 5 && !host.screen().contains("#gridview_hotbrand"); i++) {
			host.scrollBack();
		}
		assertEquals(12, brands.getChildCount());
		assertEquals("银发健康", ((TextView) brands.getChildAt(9).findViewById(R.id.tv_hotbrand)).getText().toString());
		assertEquals("茶叶花茶", ((TextView) brands.getChildAt(10).findViewById(R.id.tv_hotbrand)).getText().toString());
		assertEquals("低糖烘焙", ((TextView) brands.getChildAt(11).findViewById(R.id.tv_hotbrand)).getText().toString());
	}
}

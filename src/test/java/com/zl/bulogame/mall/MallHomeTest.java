package com.zl.bulogame.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.GridView;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.BrandsModel;
import com.zl.bulogame.ui.FragmentMallBrandedProductsActivity;
import com.zl.bulogame.ui.FragmentMallHomePage;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30: the mall tab of Plaza, a brand's product list, and the brands beyond the first page. */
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
		for (Fragment f : ((Plaza) host.current()).getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentMallHomePage) {
				((FragmentMallHomePage) f).onFooterViewClick(); // what scrolling to the list's end does
			}
		}
		// page 2 holds the last two brands: the blanks go, and they follow the tenth brand
		assertTrue(host.screen(), host.waitFor(5000, () -> "低糖烘焙".equals(((BrandsModel) brands.getAdapter().getItem(11)).getName())));
		assertEquals(12, brands.getAdapter().getCount());
		assertEquals("茶叶花茶", ((BrandsModel) brands.getAdapter().getItem(10)).getName());
	}
}

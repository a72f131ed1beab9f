/*
 * Exercises the product search screen opened from the mall home. It first checks the hot word 燕麦
 * and the empty-history title, then runs one search that finds a product and one that finds none,
 * and finally reopens search to see both queries kept as history. The steps depend on their order,
 * because the history check needs the two searches before it.
 */
package com.zl.bulogame.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.ShoppingSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Product search from the mall tab, with hot words, a search that finds nothing, and the history. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingSearchTest {

	@Test
	public void searchShowsHotWordsResultsNothingFoundAndHistory() {
		Host host = MallHomeTest.toMall();
		host.tap("layout_search");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ShoppingSearchActivity
				&& host.find("燕麦") != null));
		assertEquals("您还没有搜索记录", ((android.widget.TextView) host.find("tv_search_record_title")).getText().toString());
		// With no history yet, tapping the history title must leave the user on the search screen.
		host.tap("tv_search_record_title");
		assertTrue(host.screen(), host.current() instanceof ShoppingSearchActivity);

		host.type("et_search_content", "巧克力");
		host.tap("iv_search_trigger");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("无糖黑巧克力 100g") != null));

		host.type("et_search_content", "手机");
		host.tap("iv_search_trigger");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("暂无此类商品信息") != null));
		ListView results = ((PullToRefreshListView) host.current().findViewById(R.id.list_search)).getRefreshableView();
		// The list's count includes the pull-to-refresh header and footer views, so both are
		// subtracted; zero rows remain when nothing matched.
		assertEquals(0, results.getCount() - results.getHeaderViewsCount() - results.getFooterViewsCount());
		// The product found by the earlier search must not be left showing under the empty result.
		assertNull(host.find("无糖黑巧克力 100g"));

		host.back();
		host.tap("layout_search");
		// Both earlier queries must come back as history entries after leaving and reopening the
		// search.
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("手机") != null && host.find("巧克力") != null));
		assertEquals("搜索记录：", ((android.widget.TextView) host.find("tv_search_record_title")).getText().toString());
		assertEquals(View.VISIBLE, host.find("tv_search_record_title").getVisibility());
	}
}

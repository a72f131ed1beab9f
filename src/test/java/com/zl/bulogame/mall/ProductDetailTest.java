/*
 * Walks one product from the mall's first theme through its page, reviews, photo viewer and
 * delivery terms, then adds it to the cart and buys it. Each step goes through Host, which runs
 * the app's screens and the backend, and each wait fails with the current screen dumped. The
 * guest's first add to cart goes through a QQ sign-in before the cart changes, so the later
 * asserts depend on that order.
 */
package com.zl.bulogame.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.DeliveryExplain;
import com.zl.bulogame.ui.HDPictureBrowse;
import com.zl.bulogame.ui.ProductCommentDetail;
import com.zl.bulogame.ui.ProductDetail;
import com.zl.bulogame.ui.ShoppingCartActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A product's page (from the mall's first theme), its reviews and delivery terms, add to cart and buy now. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	@Test
	public void productPageReviewsDeliveryAddToCartAndBuyNow() throws Exception {
		Host host = MallHomeTest.toMall();
		host.tap("限时抢购"); // the theme that opens a product
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductDetail
				&& host.find("澳洲燕麦，热水冲泡三分钟即食") != null));
		assertTrue(host.screen(), host.find("评价 3") != null);
		host.scrollToEnd();
		// The asserts expect this review only after the scroll to the page's end.
		assertTrue(host.screen(), host.find("第二次买了，早餐离不开它。") != null);

		host.tap("查看更多评价");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductCommentDetail
				&& host.find("跑步前吃一碗，很顶饱。") != null));
		host.tap("iv_picture1"); // the first of the newest review's two photos
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof HDPictureBrowse));
		// The photo browser opens on the first photo (position 0), and its picture list holds both
		// of the review's photos.
		assertEquals(0, host.current().getIntent().getIntExtra("position", -1));
		assertEquals("http://img.example/c/3-2.jpg", host.current().getIntent().getStringArrayListExtra("picture").get(1));
		host.back();
		// Two backs close the photo browser and then the review list, returning to the product
		// page.
		host.back();

		host.tap("配送说明");
		assertTrue(host.waitFor(3000, () -> host.current() instanceof DeliveryExplain));
		String url = shadowOf((WebView) host.current().findViewById(R.id.webview)).getLastLoadedUrl();
		// Host gives the WebView no renderer, so the test fetches the loaded URL itself to read
		// the served terms.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("全场满59元包邮"));
		}
		host.back();

		host.tap("iv_increase");
		host.tap("加入购物车"); // a guest is sent to sign in first
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("QQ登录") != null));
		host.tap("QQ登录");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductDetail));
		host.tap("加入购物车");
		// After one tap of iv_increase, two items go into the cart, as the toast and the stored
		// cart count both show.
		assertTrue(host.waitFor(5000, () -> "您向购物车成功添加了2件商品".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(2, Prefs.getInt("key_shopping_cart_num", 0));

		host.tap("立即购买");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ShoppingCartActivity
				&& host.find("tv_buy_num2") != null));
		assertEquals("4", ((android.widget.TextView) host.find("tv_buy_num2")).getText().toString());
	}
}

/*
 * Drives the app from the mall home through a product page, a guest sign-in and the cart, checking
 * both the screen and the cart count kept in Prefs under key_shopping_cart_num after each step.
 * The single test is one ordered scenario: add once, raise the quantity to the stock limit, reopen
 * to see it kept, select and total it, delete it, and reopen to see the cart empty. openCart and
 * text are shared by every step.
 */
package com.zl.bulogame.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.ProductDetail;
import com.zl.bulogame.ui.ShoppingCartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart keeps a changed quantity (not past the stock) and a deleted line across openings. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

	@Test
	public void cartKeepsQuantityWithinStockAndDeletion() {
		Host host = MallHomeTest.toMall();
		host.tap("有机蔬果");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("有机西兰花 500g") != null));
		host.tap("有机西兰花 500g");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductDetail
				&& host.find("有机认证基地直采，限量供应") != null));
		host.tap("加入购物车"); // a guest is sent to sign in first
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("QQ登录") != null));
		host.tap("QQ登录");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductDetail));
		host.tap("加入购物车");
		// The count is polled until it reads 1, the single add.
		assertTrue(host.waitFor(5000, () -> Prefs.getInt("key_shopping_cart_num", 0) == 1));

		openCart(host);
		host.tap("修改");
		for (int i = 0; i < 3; i++) {
			host.tap("btn_add"); // the stock is 3: the third press is refused
		}
		// Starting from 1, the first press gives 2 and the second 3; the third would give 4, so
		// the display stays at 3.
		assertEquals("3", text(host, "tv_buy_num"));
		host.tap("完成");
		assertTrue(host.waitFor(5000, () -> host.find("修改") != null));
		assertEquals(3, Prefs.getInt("key_shopping_cart_num", 0));

		host.back();
		openCart(host);
		// After leaving and reopening, the plain quantity view tv_buy_num2 must still show 3, so
		// the edit made before 完成 was saved.
		assertEquals("3", text(host, "tv_buy_num2"));
		host.tap("btn_product_selected");
		assertEquals("59.70", text(host, "tv_price_total")); // 3 x 19.90, rounded
		host.tap("修改");
		host.tap("删除");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("购物车还是空的，去逛逛吧") != null));
		assertEquals(0, Prefs.getInt("key_shopping_cart_num", 0));

		host.back();
		openCart(host);
		assertTrue(host.screen(), host.find("购物车还是空的，去逛逛吧") != null);
	}

	/**
	 * Waits for either a product line or the empty-cart text, so the same helper serves a filled
	 * and an empty cart.
	 */
	private static void openCart(Host host) {
		host.tap("购物车");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ShoppingCartActivity
				&& (host.find("tv_buy_num2") != null || host.find("购物车还是空的，去逛逛吧") != null)));
	}

	/**
	 * The view found under id is cast to TextView, so a missing view gives a NullPointerException
	 * and a view of another type a ClassCastException.
	 */
	private static String text(Host host, String id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}

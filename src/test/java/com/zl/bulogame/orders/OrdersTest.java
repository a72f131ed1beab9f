/*
 * Places an order through the app's screens, then checks it from both sides: the screens, and the
 * backend's tables read through backend.Backend. placeOrder runs the whole purchase from a fresh
 * start and leaves the order's detail open at 未支付. lastOrder takes the newest row of the orders
 * table, and openMyOrder opens an order by its status from the me tab's order list. Each test
 * begins with placeOrder, so each works on a new order of its own; the tests cover the placed
 * order, cancelling, the two payment buttons, and a paid order's review and return.
 */
package com.zl.bulogame.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.alipay.android.app.sdk.AliPay;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.wxapi.WXPayEntryActivity;
import com.zl.bulogame.ui.ApplyExchange;
import com.zl.bulogame.ui.MyOrdersActivity;
import com.zl.bulogame.ui.OrdersConfirmation;
import com.zl.bulogame.ui.OrdersDetail;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.ui.ProductCommentIssue;
import com.zl.bulogame.ui.ProductDetail;
import com.zl.bulogame.ui.SetupAddress;
import com.zl.bulogame.ui.ShoppingCartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** An order placed from the cart, my orders and cancelling, paying, return and review. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/** From the start: sign in, buy product 1001 now, check out, give an address, place the order. */
	static Host placeOrder() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza));
		host.tap("iv_mall");
		assertTrue(host.screen(), host.waitFor(8000, () -> host.find("限时抢购") != null));
		host.tap("限时抢购");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductDetail
				&& host.find("立即购买") != null));
		host.tap("立即购买"); // a guest signs in first
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("QQ登录") != null));
		host.tap("QQ登录");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ProductDetail));
		// Now signed in, the second tap goes straight to the cart with the product in it.
		host.tap("立即购买");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ShoppingCartActivity
				&& host.find("tv_buy_num2") != null));
		// x1 on the confirmation screen is a quantity of one.
		host.tap("结账");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof OrdersConfirmation
				&& host.find("x1") != null));
		host.tap("layout_address");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof SetupAddress));
		host.type("et_receiver", "王小明");
		host.type("et_address", "体育西路1号");
		// The region is chosen level by level, each list waited for before its entry is tapped;
		// the combined text shows once all three levels are chosen.
		host.tap("tv_region");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("广东省") != null));
		host.tap("广东省");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("广州市") != null));
		host.tap("广州市");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("天河区") != null));
		host.tap("天河区");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("广东省广州市天河区") != null));
		host.tap("保存并使用"); // no phone number: the app refuses it
		// The save is refused while the phone is empty, and the screen stays on SetupAddress.
		assertEquals("收货人手机号码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof SetupAddress);
		host.type("et_phone", "13800138000");
		host.tap("保存并使用");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof OrdersConfirmation
				&& host.find("广东省广州市天河区体育西路1号") != null));
		assertNotNull(host.screen(), host.find("合计：￥47.90")); // 39.90 and 8.00 postage, as the order charges
		host.tap("提交订单");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof OrdersDetail
				&& host.find("未支付") != null));
		return host;
	}

	static JSONObject lastOrder() {
		List<JSONObject> orders = backend.Backend.start().store().table("orders");
		// The last row is taken as the newest order; with an empty table, get(-1) throws
		// IndexOutOfBoundsException.
		return orders.get(orders.size() - 1);
	}

	/**
	 * status is both the text the list must show and the row tapped to open that order.
	 */
	static void openMyOrder(Host host, String status) {
		host.tap("iv_me");
		host.tap("rl_discovery_orderlist");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof MyOrdersActivity
				&& host.find(status) != null));
		host.tap(status);
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof OrdersDetail
				&& host.find(status) != null));
	}

	@Test
	public void orderPlacedFromCartWithAddress() throws Exception {
		Host host = placeOrder();
		JSONObject order = lastOrder();
		assertTrue(host.find("订单号：" + order.getString("sn")) != null);
		assertTrue(host.find("金额：￥47.90") != null); // 39.90 and 8.00 postage under 59
		assertEquals("王小明", order.getJSONObject("receiver_info").getString("receiver"));
		int uid = order.getInt("uid");
		// Checking out from the cart removes the user's cart rows and sets the Prefs count to 0;
		// the default -1 makes an absent key fail.
		assertTrue(backend.Backend.start().store().findAll("cart_items", "uid", uid).isEmpty());
		assertEquals(0, Prefs.getInt("key_shopping_cart_num", -1));
	}

	@Test
	public void myOrderCancelledPutsGoodsBackInCart() throws Exception {
		Host host = placeOrder();
		host.back(); // the detail opened after placing leaves for Plaza
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof Plaza));
		openMyOrder(host, "未支付");
		assertTrue(host.find("王小明") != null && host.find("您购买了 1 件产品") != null);
		host.menu("action_cancel_order");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("交易取消") != null));
		// The cancelled order still lists its one product item.
		assertEquals(1, ((LinearLayout) host.find("layout_product_item")).getChildCount());
		JSONObject order = lastOrder();
		// The backend keeps status 6 for the cancelled order and puts its one item back in the
		// cart, and the Prefs count follows with 1.
		assertEquals(6, order.getInt("ostatus"));
		assertEquals(1, backend.Backend.start().store().findAll("cart_items", "uid", order.getInt("uid")).size());
		assertEquals(1, Prefs.getInt("key_shopping_cart_num", 0));
		host.back();
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof MyOrdersActivity
				&& host.find("交易取消") != null));
		// Back on the list, the list must not be left in its refreshing state.
		assertTrue(host.screen(), !((PullToRefreshListView) host.find("list_orders")).isRefreshing());
	}

	@Test
	public void payingAnswersUnpaidByDefault() throws Exception {
		Host host = placeOrder();
		host.tap("支付宝支付");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza));
		assertTrue(ShadowToast.showedToast("您已取消支付")); // Alipay answered 6001
		openMyOrder(host, "未支付");
		host.tap("微信支付");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof WXPayEntryActivity
				&& host.find("交易取消!") != null));
		// The 微信支付 tap must have sent a request through WXAPIFactory.
		assertNotNull(WXAPIFactory.getLastRequest());
		// Neither payment attempt moves the order's status from 0.
		assertEquals(0, lastOrder().getInt("ostatus"));
	}

	@Test
	public void paidOrderIsReviewedAndReturned() throws Exception {
		Host host = placeOrder();
		host.back();
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof Plaza));
		lastOrder().put("ostatus", 1); // the payment service's notice to the shop, which no stand-in sends
		openMyOrder(host, "支付成功");
		host.tap("评价");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof ProductCommentIssue));
		host.tap("发布"); // neither text nor photo: refused
		assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
		host.type("et_content", "燕麦很新鲜，物流也快。");
		// Each 拍照 tap adds one photo, which gives the two pictures checked in the stored comment.
		host.tap("拍照");
		host.tap("拍照");
		assertTrue(host.screen(), host.screen().contains("#iv_picture2")); // each photo's thumbnail shows
		host.tap("提交评价");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof OrdersDetail));
		// The review is found by product 1001 and its text, and it must carry both photos.
		assertTrue(backend.Backend.start().store().findAll("product_comments", "product_id", 1001).stream()
				.anyMatch(c -> c.optString("content").equals("燕麦很新鲜，物流也快。")
						&& c.optJSONArray("pictures").length() == 2));
		host.tap("申请退换货");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof ApplyExchange));
		// Tapping the product picks it for the return.
		host.tap("即食燕麦片 1kg");
		host.type("et_reason", "包装破损");
		host.tap("添加照片");
		host.tap("提交申请");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof OrdersDetail));
		assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lastOrder().getInt("returnStatus"));
		assertEquals(2, lastOrder().getInt("isReturns")); // an exchange, the form's default
		List<JSONObject> returns = backend.Backend.start().store().table("order_returns");
		// The single 添加照片 tap gives one picture in the newest return row.
		assertEquals(1, returns.get(returns.size() - 1).getJSONArray("pics").length());
	}
}

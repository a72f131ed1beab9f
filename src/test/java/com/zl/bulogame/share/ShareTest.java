/*
 * Drives the app through a Robolectric Host to share a news post and to receive WeChat's
 * callbacks. The first test walks from a category to a board, opens a topic, then shares it twice
 * from the same NewsInvitation, so the QQ share depends on the WeChat answer having returned to
 * that screen. It checks the WeChat share by the request the SDK last received, and the QQ share
 * by the notification it posts. The second test starts from the application context alone: a
 * refresh broadcast registers the app id, then a pay request's answer is replayed as a started
 * activity.
 */
package com.zl.bulogame.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.wxapi.WXPayEntryActivity;
import com.zl.bulogame.ui.GameDiscuz;
import com.zl.bulogame.ui.NewsInvitation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing a post to WeChat and QQ, and WeChat's callbacks into the app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Each wait polls its condition until it holds or the timeout in milliseconds passes, and
	 * host.screen() serves as the failure message.
	 */
	@Test
	public void newsPostIsSharedToWeChatAndQQ() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		host.tap("减肥瘦身");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("减肥交流") != null));
		host.tap("减肥交流");
		// The board counts as ready only once it is GameDiscuz and a seeded topic title is on
		// screen, so the tv_title tap that follows hits a loaded row.
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof GameDiscuz
				&& host.find("第一周减了两斤，坚持！") != null));
		// the first topic is the news post 营养师说：晚餐怎么吃不长胖
		host.tap("tv_title");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof NewsInvitation));

		host.menu("action_share");
		host.tap("微信好友");
		// The share is checked by what reached WXAPIFactory, which keeps the last request sent,
		// not by any WeChat screen.
		assertTrue(host.screen(), host.waitFor(15000, () -> WXAPIFactory.getLastRequest() instanceof SendMessageToWX.Req));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastRequest();
		assertEquals("营养师说：晚餐怎么吃不长胖", req.message.title);
		// Only the prefix is fixed; the topic id after it comes from the tapped post.
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.startsWith("http://api.example/news/page?topic_id="));
		// WXSceneSession is the single-chat scene, which is the one the 微信好友 choice must select.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// WeChat answered through its entry screen, which handled the answer and closed
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof NewsInvitation));

		host.menu("action_share");
		host.tap("QQ好友");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A QQ share shows its result as a notification, not a screen, and the first
		// notification's text must read 分享成功.
		assertTrue(host.screen(), host.waitFor(15000, () -> shadowOf(nm).size() > 0
				&& "分享成功".contentEquals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText())));
		assertTrue(host.tapNotification()); // its content intent names no screen and no action: it opens none
		assertTrue(host.screen(), host.current() instanceof NewsInvitation);
	}

	@Test
	public void weChatRestartRegistersTheAppAndPayAnswersReachThePayScreen() {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConstantsAPI.ACTION_REFRESH_WXAPP));
		// Broadcast receivers run on the main looper, so the looper is idled before the registered
		// id is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.getRegisteredAppId());

		// WeChat answers a payment (unpaid: the billing stand-in cancels) by opening the pay entry
		PayReq pay = new PayReq();
		pay.prepayId = "wx-prepay-1";
		WXAPIFactory.createWXAPI(app, "YOUR_WECHAT_APP_ID").sendReq(pay);
		// sendReq started an activity from the application; a fresh Host launches that intent, the
		// way WeChat's answer would arrive.
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Host host = new Host().open(answer);
		assertTrue(host.current() instanceof WXPayEntryActivity);
		// tv_1 and tv_3 carry the cancelled-payment wording and the pointer back to the order
		// list.
		assertEquals("交易取消!", ((TextView) host.find("tv_1")).getText().toString());
		assertEquals("返回订单列表查看详情", ((TextView) host.find("tv_3")).getText().toString());
	}
}

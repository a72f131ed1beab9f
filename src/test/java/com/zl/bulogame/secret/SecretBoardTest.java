package com.zl.bulogame.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.DiscuzSubscribe;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.ui.Reply;
import com.zl.bulogame.ui.SecretCommunity;
import com.zl.bulogame.ui.SecretInvitation;
import com.zl.bulogame.ui.SecretTopic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The anonymous board: post a secret with a photo, find it in the latest feed, open its thread, reply. */
@RunWith(RobolectricTestRunner.class)
public class SecretBoardTest {
	@Test
	public void postedSecretShowsInFeedAndTakesAReply() {
		Host host = signedIn();
		host.tap("iv_home");
		host.tap("footview_subscribe");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof DiscuzSubscribe && host.find("减肥交流") != null));
		host.scrollToEnd();
		host.tap("悄悄话");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof SecretCommunity && host.find("tv_content") != null));
		// a post's reply count is that of the replies held for it: none for this one, last of 最热
		host.scrollToEnd();
		View row = host.find("每次家里聚餐都很紧张，怕被说胖，有人和我一样吗？");
		assertNotNull(host.screen(), row);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		assertEquals(host.screen(), "0人回复", ((TextView) row.findViewById(R.id.tv_reply_count)).getText().toString());
		host.menu("action_post");
		assertTrue(host.waitFor(3000, () -> host.current() instanceof SecretTopic));
		host.type("et_content", "今天偷偷吃了炸鸡");
		host.tap("btn_add_picture");
		host.tap("从相册选择");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("iv_trashcan") != null));
		host.tap("action_view_publish");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof SecretCommunity));
		host.swipe(true);
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("今天偷偷吃了炸鸡") != null));
		host.tap("今天偷偷吃了炸鸡");
		// the photo, uploaded before the post, shows in its thread
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof SecretInvitation
				&& host.find("reply_content") != null && host.find("reply_picture_sub") != null));
		host.tap("layout_reply_toolbar");
		assertTrue(host.waitFor(3000, () -> host.current() instanceof Reply));
		host.type("et_content", "我也想吃");
		host.tap("action_view_publish");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof SecretInvitation
				&& host.find("我也想吃") != null && host.find("1楼") != null));
		// a key other than back leaves the thread open after the reply
		host.current().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(host.current().isFinishing());
		assertTrue(host.tap("iv_reply")); // the reply's own icon, not the post's hidden one
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof Reply
				&& "com.zl.bulogame.jiankang.action.REPLY_SECRET_COMMENT".equals(host.current().getIntent().getAction())));
	}

	/** Opened offline, a thread shows the warning bar, whose tap loads it once the network is back; a like tapped during a refresh leaves the refresh its answer. */
	@Test
	public void threadOpenedOfflineLoadsFromTheWarningBar() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.waitFor(8000, () -> host.current() instanceof Plaza));
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		host.open(new Intent(RuntimeEnvironment.getApplication(), SecretInvitation.class).putExtra("discuz_id", 39).putExtra("where", 100)
				.putExtra("tie_id", 201));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("无法检测到可用网络") != null
				&& host.find("layout_net_warn").getVisibility() == View.VISIBLE));
		shadowOf(network).setActiveNetworkInfo(online);
		assertTrue(host.tap("layout_net_warn"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("我也是，明天一起重新开始") != null));
		((SecretInvitation) host.current()).onRefresh();
		assertTrue(host.tap("tv_zan_count"));
		host.pump(2000);
		assertFalse(ShadowToast.showedToast("赞操作失败"));
		assertNotNull(host.screen(), host.find("我也是，明天一起重新开始"));
	}

	/** A refresh that fails leaves load-more where it was: the next page follows the rows shown, with none twice. */
	@Test
	public void failedRefreshKeepsTheNextPage() throws Exception {
		Host host = new Host().launchPastGuide();
		assertTrue(host.waitFor(8000, () -> host.current() instanceof Plaza));
		backend.Store store = backend.Backend.start().store();
		// eleven more replies: fourteen rows, ten on the first page
		for (int floor = 4; floor <= 14; floor++) {
			store.insert("replies", new JSONObject().put("reply_id", 2100 + floor).put("topic_id", 201).put("discuz_id", 39)
					.put("floor", floor).put("uid", 10004).put("content", "第" + floor + "条回复").put("state", 0));
		}
		host.open(new Intent(RuntimeEnvironment.getApplication(), SecretInvitation.class).putExtra("discuz_id", 39).putExtra("where", 100)
				.putExtra("tie_id", 201));
		ListView list = (ListView) host.current().findViewById(R.id.list);
		assertTrue(host.screen(), host.waitFor(5000, () -> rows(list) == 10));
		// the server turns the refresh down (the post is hidden for a moment)
		JSONObject post = store.find("topics", "topic_id", 201);
		post.put("state", -1);
		((SecretInvitation) host.current()).onRefresh();
		TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.bt_load);
		assertTrue(host.screen(), host.waitFor(5000, () -> "加载失败，滑动重试".contentEquals(footer.getText())));
		post.put("state", 0);
		assertTrue(host.scrollToEnd());
		assertTrue(host.screen(), host.waitFor(5000, () -> rows(list) >= 14));
		host.pump(500);
		assertEquals(14, rows(list));
	}

	/** A picture removed after its post failed is not published with the post sent again. */
	@Test
	public void removedPictureIsNotPublishedAfterAFailedPost() throws Exception {
		Host host = signedIn();
		backend.Store store = backend.Backend.start().store();
		host.open(new Intent(RuntimeEnvironment.getApplication(), SecretTopic.class).putExtra("discuz_id", 39));
		host.type("et_content", "今天偷偷吃了炸鸡");
		host.tap("btn_add_picture");
		host.tap("从相册选择");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("iv_trashcan") != null));
		// the picture is uploaded; the sign-in runs out before the post that follows it
		int uploads = store.table("uploads").size();
		host.find("action_view_publish").performClick();
		for (int i = 0; i < 300 && store.table("uploads").size() == uploads; i++) {
			Thread.sleep(50);
		}
		List<JSONObject> sessions = store.table("sessions");
		List<String> tokens = new ArrayList<>();
		for (JSONObject session : sessions) {
			tokens.add(session.getString("token"));
			session.put("token", "expired");
		}
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("登录已失效，请重新登录") != null));
		assertEquals(null, store.find("topics", "content", "今天偷偷吃了炸鸡"));
		for (int i = 0; i < tokens.size(); i++) {
			sessions.get(i).put("token", tokens.get(i));
		}
		host.back();
		host.tap("iv_trashcan");
		host.tap("action_view_publish");
		assertTrue(host.screen(), host.waitFor(5000, () -> store.find("topics", "content", "今天偷偷吃了炸鸡") != null));
		assertEquals("", store.find("topics", "content", "今天偷偷吃了炸鸡").getString("picture"));
	}

	/** Starts the app and signs in with the seed's account, through the login screen. */
	private static Host signedIn() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.waitFor(8000, () -> host.current() instanceof Plaza));
		host.tap("iv_me");
		assertTrue(host.waitFor(3000, () -> host.find("btn_login") != null));
		host.tap("btn_login");
		assertTrue(host.waitFor(3000, () -> host.current() instanceof Login));
		host.type("et_username", "13800138000");
		host.type("et_password", "abc123");
		host.tap("btn_login");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof Plaza));
		return host;
	}

	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}
}

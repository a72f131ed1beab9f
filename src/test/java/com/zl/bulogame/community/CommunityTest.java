/*
 * Drives the app's community screens through Host under Robolectric and checks each screen against
 * rows in the backend's store and values in Prefs. The helper toBoard builds on toCategory, so
 * every test that needs a board's topics starts from a fresh launch, optionally signed in, and
 * reaches the category and then the board. The helper topic reads a topics row by title so tests
 * can compare counts and contents before and after an action. Timed waits poll the screen until a
 * class and text appear together, so a test never acts on a half-loaded list.
 */
package com.zl.bulogame.community;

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
import android.widget.ListView;
import android.widget.TextView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.CookieDao;
import com.zl.bulogame.dao.DiscuzDao;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.DiscuzModel;
import com.zl.bulogame.ui.DiscuzSubscribe;
import com.zl.bulogame.ui.GameDiscuz;
import com.zl.bulogame.ui.HomeActivity;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.MyOrderCommunity;
import com.zl.bulogame.ui.NewsInvitation;
import com.zl.bulogame.ui.NewsInvitationFollow;
import com.zl.bulogame.ui.Plaza;
import com.zl.bulogame.ui.Reply;
import com.zl.bulogame.ui.Topic;
import com.zl.bulogame.ui.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import backend.Backend;

/** Boards, a board's topics, a thread, replying and news posts, from Plaza's tab 0. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	/**
	 * SplashScreen, the guide, Plaza (signing in with QQ, the sign-in stand-in, from the "me" tab
	 * when asked), then tab 0 and its category 减肥瘦身.
	 */
	private static Host toCategory(boolean logIn) {
		Host host = new Host().launchPastGuide();
		// Waiting for the category label shows that the community tab has loaded its categories
		// before anything is tapped.
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		// Signing in goes through the me tab, Login and the QQ button, and ends back on Plaza.
		if (logIn) {
			host.tap("iv_me");
			host.tap("btn_login");
			assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Login));
			host.tap("QQ登录");
			assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof Plaza));
			// The me tab was selected before signing in, so the home tab is selected again before
			// the category is looked for.
			host.tap("iv_home");
		}
		host.tap("减肥瘦身");
		// 减肥交流 is a board in this category, so its row confirms that the category's board list has
		// loaded.
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("减肥交流") != null));
		return host;
	}

	/** On to the board 减肥交流 and its topics. */
	private static Host toBoard(boolean logIn) {
		Host host = toCategory(logIn);
		host.tap("减肥交流");
		// The test waits for both the board screen and one of its topic titles, so callers start
		// with the topic list already filled.
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof GameDiscuz
				&& host.find("第一周减了两斤，坚持！") != null));
		return host;
	}

	/**
	 * Scans every row of the topics table and returns the first one whose title matches, or null
	 * when none does; callers poll it until a new topic appears. The title must not be null.
	 */
	private static JSONObject topic(String title) {
		for (JSONObject topic : Backend.start().store().table("topics")) {
			if (title.equals(topic.optString("title"))) {
				return topic;
			}
		}
		return null;
	}

	/** On the community tab: a label, then 订阅更多圈子 below its boards. */
	private static void subscribeMore(Host host, String label) {
		// Pumping after the label tap lets its boards load, and scrolling to the end brings the
		// footer into the layout so the tap can find it.
		host.tap(label);
		host.pump(1000);
		host.scrollToEnd();
		assertTrue(host.screen(), host.tap("footview_subscribe"));
	}

	/**
	 * Walks up the parents of a row until it reaches a ListView; the row must sit inside one, or
	 * the walk runs out of parents and throws.
	 */
	private static ListView listOf(View row) {
		while (!(row instanceof ListView)) {
			row = (View) row.getParent();
		}
		return (ListView) row;
	}

	@Test
	public void categoryListsItsBoardsAndSubscriptionsAreKept() throws Exception {
		Host host = toCategory(false);
		// As a guest, 孕期营养 is not listed under this category; it appears only on the subscribe
		// screen.
		assertFalse(host.screen(), host.find("孕期营养") != null);
		String before = Prefs.getString("key.join.discuz", "");
		// the footer below the boards: the list scrolled to its end
		ListView list = listOf(host.find("减肥交流"));
		// Selecting the last index makes the list lay out its footer row, and the short pump lets
		// that layout run before the footer is tapped.
		list.setSelection(list.getCount() - 1);
		host.pump(300);
		assertTrue(host.screen(), host.tap("footview_subscribe"));
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof DiscuzSubscribe
				&& host.find("孕期营养") != null));
		int boards = Backend.start().store().table("boards").size();
		// With no category chosen, the subscribe screen lists one row for each board in the
		// backend.
		assertEquals(boards, listOf(host.find("孕期营养")).getCount());
		host.pump(1000);
		// No cached board may store the literal text "null" as its latest topic, so an absent
		// value must not be written as that string.
		for (DiscuzModel board : new DiscuzDao(RuntimeEnvironment.getApplication()).loadAllDiscuzs()) {
			assertFalse(board.getDiscuzName(), "null".equals(board.getLastestInvitationStr()));
		}
		// the first row is the board 减肥交流 (id 1)
		assertTrue(host.tap("iv_subscribe"));
		// Leaving the subscribe screen returns to Plaza, where the joined-board preference is read
		// again.
		host.back();
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza));
		String after = Prefs.getString("key.join.discuz", "");
		// The expected value is the negation of whether id 1 was found before, so the tap must
		// toggle it. For example, before "1_" gives "_1_", which is found, so afterwards it must
		// be absent.
		assertEquals(after, !("_" + before).contains("_1_"), ("_" + after).contains("_1_"));
		// the first visit cached the categories: the next, from 推荐, lists them and every board
		subscribeMore(host, "推荐");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof DiscuzSubscribe
				&& host.find("母婴育儿") != null && host.find("减肥交流") != null && host.find("宝宝辅食") != null));
		assertEquals(boards, listOf(host.find("减肥交流")).getCount());
		// Choosing 母婴育儿 narrows the list to that category, so 宝宝辅食 shows and 减肥交流 disappears.
		host.tap("母婴育儿");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("宝宝辅食") != null && host.find("减肥交流") == null));
		// from a category, its boards alone
		host.back();
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza));
		subscribeMore(host, "减肥瘦身");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof DiscuzSubscribe
				&& host.find("减肥交流") != null && host.find("孕期营养") == null));
		// Starting from 减肥瘦身, the screen lists exactly as many boards as the backend holds with
		// category_id 1.
		assertEquals(Backend.start().store().findAll("boards", "category_id", 1).size(), listOf(host.find("减肥交流")).getCount());
	}

	@Test
	public void headerTapOutsideTheRecommendedRowsOpensNothing() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("减肥瘦身") != null));
		// The indicator sits in the header but outside the recommended rows, so Plaza must still
		// be current right after the tap, with no wait.
		host.tap("page_indicator");
		assertTrue(host.screen(), host.current() instanceof Plaza);
	}

	@Test
	public void boardListsTopicsByLabelAndSubscribes() {
		Host host = toBoard(false);
		assertNotNull(host.find("晚上跑步后饿了吃什么好？"));
		// The 打卡 label filters the topics, so the running question disappears while the 第一周 topic
		// stays.
		host.tap("打卡");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("晚上跑步后饿了吃什么好？") == null
				&& host.find("第一周减了两斤，坚持！") != null));
		host.tap("tv_subscribe");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("已订阅") != null));
		// The board's id 1 must now be in the preference, either as the only entry or appended
		// after an underscore.
		assertTrue(Prefs.getString("key.join.discuz", "").endsWith("_1") || "1".equals(Prefs.getString("key.join.discuz", "")));
	}

	@Test
	public void boardReloadsTopicsLoadedOverAnHourAgoOnReturn() throws Exception {
		Host host = toBoard(false);
		host.tap("晚上跑步后饿了吃什么好？");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.current() instanceof InvitationDetail));
		// The topic is added while the thread is open, so only a reload on return can show it; its
		// dateline is in seconds.
		Backend.start().store().insert("topics", new JSONObject().put("topic_id", 901).put("discuz_id", 1).put("uid", 10001)
				.put("title", "新的打卡帖").put("content", "换了新跑鞋，跑了六公里。").put("dateline", System.currentTimeMillis() / 1000));
		// the board's topics were last loaded two hours ago
		Prefs.putLong("label-0", System.currentTimeMillis() - 2 * 3600 * 1000L);
		// Back on the board, the stale timestamp makes it reload, and the new topic's content
		// appears.
		host.back();
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof GameDiscuz && host.find("换了新跑鞋，跑了六公里。") != null));
	}

	@Test
	public void threadLikesBrowsesLandlordOnlyAndCollects() {
		Host host = toBoard(true);
		host.tap("第一周减了两斤，坚持！");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof InvitationDetail
				&& host.find("厉害！我也在喝杂粮粥。") != null));
		// Topic 1 is the thread opened here, as both the likes check and the favorites check use
		// that id; a single tap must add exactly one like.
		host.tap("layout_zan");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("1 已赞") != null));
		assertEquals(1, Backend.start().store().findAll("likes", "tie_id", 1).size());
		// The landlord-only view hides the other member's reply and keeps the author's own.
		host.tap("tv_browse_landlord");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("厉害！我也在喝杂粮粥。") == null
				&& host.find("收到，谢谢营养师！") != null));
		// Collecting is in the share menu. The poll scans the signed-in uid's favorites, with 0
		// when the uid is absent, until one has topic_id 1.
		host.menu("action_share");
		host.tap("layout_collect");
		int uid = Prefs.getInt("user.uid", 0);
		assertTrue(host.screen(), host.waitFor(10000, () -> {
			for (JSONObject favorite : Backend.start().store().findAll("favorites", "uid", uid)) {
				if (favorite.optInt("topic_id") == 1) {
					return true;
				}
			}
			return false;
		}));
	}

	@Test
	public void replyShowsInTheThread() {
		Host host = toBoard(true);
		host.tap("第一周减了两斤，坚持！");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("厉害！我也在喝杂粮粥。") != null));
		host.tap("layout_reply_toolbar");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Reply));
		// Publishing before any text is typed must leave the Reply screen open.
		host.tap("action_view_publish");
		assertTrue(host.screen(), host.current() instanceof Reply);
		host.type("et_content", "我也要一起坚持");
		host.tap("action_view_publish");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof InvitationDetail
				&& host.find("4回复") != null));
		// The new reply is added at the end of the thread, so the list is scrolled before
		// searching.
		host.scrollToEnd();
		assertNotNull(host.screen(), host.find("我也要一起坚持"));
	}

	@Test
	public void newsPostCountsAReadAndOpensItsReplies() {
		Host host = toBoard(true);
		// The read count is taken before opening the post, so the wait below needs exactly one
		// more read.
		int reads = topic("营养师说：晚餐怎么吃不长胖").optInt("read_num");
		host.tap("tv_title");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof NewsInvitation));
		assertTrue(host.waitFor(5000, () -> topic("营养师说：晚餐怎么吃不长胖").optInt("read_num") == reads + 1));
		host.tap("layout_reply_toolbar");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof NewsInvitationFollow
				&& host.find("先吃菜这个方法很实用。") != null));
		// the post's title header, then a reply to the first comment, which quotes it
		assertNotNull(host.screen(), host.find("tv_collect"));
		assertNotNull(host.screen(), host.find("只看楼主"));
		host.tap("iv_reply");
		// The popup on the first comment starts a reply that quotes it.
		host.tap("tv_popup_reply");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Reply));
		host.type("et_content", "我也试试先吃菜");
		host.tap("action_view_publish");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof NewsInvitationFollow));
		// a key other than back leaves the replies open after the reply
		host.current().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(host.current().isFinishing());
		JSONObject quoted = Backend.start().store().find("replies", "content", "先吃菜这个方法很实用。");
		// The new reply's to_comment_id must equal the quoted reply's reply_id.
		assertEquals(quoted.optInt("reply_id"), Backend.start().store().find("replies", "content", "我也试试先吃菜").optInt("to_comment_id"));
	}

	@Test
	public void newsRepliesOpenedOfflineLoadFromTheWarningBar() {
		Host host = new Host().launchPastGuide();
		assertTrue(host.waitFor(8000, () -> host.current() instanceof Plaza));
		JSONObject post = topic("营养师说：晚餐怎么吃不长胖");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored; setting it to null makes the
		// device look offline.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		host.open(new Intent(RuntimeEnvironment.getApplication(), NewsInvitationFollow.class)
				.putExtra("discuz_id", post.optInt("discuz_id")).putExtra("tie_id", post.optInt("topic_id")));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("无法检测到可用网络") != null
				&& host.find("layout_net_warn").getVisibility() == View.VISIBLE));
		// The network is restored before the warning bar is tapped, so the reload it starts can
		// succeed.
		shadowOf(network).setActiveNetworkInfo(online);
		assertTrue(host.tap("layout_net_warn"));
		// the post's header above its replies, as on a first load
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("先吃菜这个方法很实用。") != null && host.find("tv_collect") != null));
	}

	@Test
	public void publishedTopicShowsInItsBoard() {
		Host host = toBoard(true);
		// menu returns whether the item was found, and the post item opens the Topic form.
		assertTrue(host.screen(), host.menu("action_post"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Topic));
		host.type("et_title", "今天的早餐打卡");
		host.type("et_content", "燕麦加牛奶，饱到中午");
		assertTrue(host.tap("btn_pic_from_album")); // the gallery answers its ACTION_PICK
		// The trashcan icon appears only once a picture is attached to the draft.
		assertTrue(host.screen(), host.find("iv_trashcan") != null);
		host.tap("action_view_publish");
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof GameDiscuz
				&& topic("今天的早餐打卡") != null));
		assertEquals("燕麦加牛奶，饱到中午", topic("今天的早餐打卡").optString("content"));
		// The attached picture is uploaded first, so the topic stores an image address under the
		// topic prefix.
		assertTrue(topic("今天的早餐打卡").optString("picture").startsWith("http://img.example/topic/"));
		// the board reloads its list (result 10) and shows the new topic first
		assertTrue(host.screen(), host.waitFor(15000, () -> host.find("今天的早餐打卡") != null));
	}

	@Test
	public void oldSubscribedBoardScreensListBoards() {
		// nothing in the app opens MyOrderCommunity any more: opened through the manifest, by a guest
		// (HomeActivity reads no gender then)
		Host host = toCategory(false);
		assertTrue(host.waitFor(15000, () -> CookieDao.loadCookieUid(RuntimeEnvironment.getApplication()) > 0)); // the guest is signed up
		host.open(new Intent(RuntimeEnvironment.getApplication(), MyOrderCommunity.class));
		// The screen is ready once its member-count text ends with 人已加入.
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof MyOrderCommunity
				&& host.find("tv_member_num") instanceof TextView
				&& ((TextView) host.find("tv_member_num")).getText().toString().endsWith("人已加入")));
		// The 看Ta menu leads to HomeActivity, which must list the board 减肥交流.
		assertTrue(host.screen(), host.menu("看Ta"));
		assertTrue(host.screen(), host.waitFor(15000, () -> host.current() instanceof HomeActivity
				&& host.find("减肥交流") != null));
	}
}

package com.zl.bulogame.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.FollowDao;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.FriendZone;
import com.zl.bulogame.ui.Global;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The friends' feed shows the latest topic of each member I follow, ten to a page. */
@RunWith(RobolectricTestRunner.class)
public class FriendZoneTest {
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void feedShowsLatestTopicOfMyFollowsPageByPage() throws Exception {
		Host host = Guest.signIn();
		int me = Global.get().getUid();
		backend.Store store = backend.Backend.start().store();
		long now = System.currentTimeMillis() / 1000;
		// eleven members with topics: the seed's six writers and five who wrote in the last hour;
		// 10002's latest topic (a day old) is the oldest, so it comes on the second page
		for (int uid = 10001; uid <= 10006; uid++) {
			store.insert("follows", new JSONObject().put("uid", me).put("fuid", uid));
		}
		for (int uid = 10101; uid <= 10105; uid++) {
			store.insert("follows", new JSONObject().put("uid", me).put("fuid", uid));
			store.insert("topics", new JSONObject().put("topic_id", uid).put("discuz_id", 1).put("uid", uid)
					.put("title", "打卡第" + (uid - 10100) + "天").put("content", "今天也坚持了。").put("dateline", now - 60 * (uid - 10100)));
		}

		host.open(new Intent(RuntimeEnvironment.getApplication(), FriendZone.class));
		ListView list = (ListView) host.current().findViewById(R.id.listView);
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("打卡第1天") != null && rows(list) == 10));
		assertTrue(host.scrollToEnd());
		assertTrue(host.screen(), host.waitFor(10000, () -> rows(list) == 11 && host.find("空腹血糖偏高要注意什么") != null));
	}

	/** A follow's reply shows the picture that came with the reply, not its post's (which has none). */
	@Test
	public void replyShowsItsOwnPicture() throws Exception {
		Host host = Guest.signIn();
		long now = System.currentTimeMillis() / 1000;
		JSONObject reply = new JSONObject().put("uid", 10001).put("content", "这是我今天的早餐").put("dateline", now)
				.put("pic", "http://img.example/topic/breakfast.jpg").put("width", 300).put("height", 200);
		JSONObject row = new JSONObject().put("mtype", 1).put("uid", 10001).put("nickname", "小林").put("face", "").put("gender", 1)
				.put("level", 1).put("score", 0).put("topic_id", 1).put("title", "晒晒早餐").put("content", "").put("pic", "")
				.put("width", 0).put("height", 0).put("dateline", now).put("discuz_id", 1).put("discuz_name", "减肥交流")
				.put("replay_count", 1).put("floor", 2).put("reply", reply);
		// the feed as the last answer left it, fetched a moment ago
		FollowDao follows = new FollowDao(RuntimeEnvironment.getApplication());
		follows.saveFollows(follows.parseFollows(new JSONArray().put(row)));
		Prefs.putLong("follow.refresh.time", System.currentTimeMillis());

		host.open(new Intent(RuntimeEnvironment.getApplication(), FriendZone.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("这是我今天的早餐") != null));
		ImageView picture = (ImageView) host.find("picture_iv");
		assertEquals("http://img.example/topic/breakfast.jpg", picture.getTag());
		assertTrue(host.waitFor(5000, () -> picture.getDrawable() != null));
	}
}

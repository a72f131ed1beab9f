package com.zl.bulogame.social;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.FriendZone;
import com.zl.bulogame.ui.Global;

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
}

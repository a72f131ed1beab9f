/*
 * Checks the follow and fan lists against the backend store. Rows inserted into the store must
 * show on FollowActivity and FansActivity, a long fan list must load ten rows and then the rest on
 * scroll, and edit mode must delete rows from the store. Both tests sign in as the guest first,
 * because the inserted rows and the screens key on Global's uid.
 */
package com.zl.bulogame.social;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.FansActivity;
import com.zl.bulogame.ui.FollowActivity;
import com.zl.bulogame.ui.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Who I follow and who follows a member, ten to a page; my own lists drop rows in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class FansFollowTest {
	/**
	 * Counts data rows only: the list's adapter is a HeaderViewListAdapter, and its wrapped
	 * adapter leaves out header and footer views such as load-more.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void myFollowShowsInBothListsAndFansPageOn() throws Exception {
		Host host = Guest.signIn();
		int me = Global.get().getUid();
		// A row means uid follows fuid, so this one lists 10006 among my follows and lists me
		// among 10006's fans.
		JSONObject follow = new JSONObject().put("uid", me).put("fuid", 10006);
		backend.Backend.start().store().insert("follows", follow);

		host.open(new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("fuid", me));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("陈静营养师") != null));
		host.open(new Intent(RuntimeEnvironment.getApplication(), FansActivity.class).putExtra("fuid", 10006));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find(Guest.NICKNAME) != null));

		// 10001 has twelve fans (seed): ten on the first page, the rest once the list is scrolled to its end
		host.open(new Intent(RuntimeEnvironment.getApplication(), FansActivity.class).putExtra("fuid", 10001));
		// The pull-to-refresh widget wraps the real ListView, and getRefreshableView returns the
		// list whose rows are counted.
		ListView list = ((PullToRefreshListView) host.current().findViewById(R.id.lv_fans_list)).getRefreshableView();
		assertTrue(host.screen(), host.waitFor(10000, () -> rows(list) == 10));
		assertTrue(host.scrollToEnd());
		assertTrue(host.screen(), host.waitFor(10000, () -> rows(list) == 12));
	}

	@Test
	public void editModeRemovesMyFanAndMyFollow() throws Exception {
		Host host = Guest.signIn();
		int me = Global.get().getUid();
		backend.Store store = backend.Backend.start().store();
		store.insert("follows", new JSONObject().put("uid", 10003).put("fuid", me));
		store.insert("follows", new JSONObject().put("uid", me).put("fuid", 10006));

		host.open(new Intent(RuntimeEnvironment.getApplication(), FansActivity.class).putExtra("fuid", me));
		// Waiting for both the fan and the end-of-list text, then checking that there is no reload
		// prompt, ensures the list finished loading before edit mode starts.
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("小米粥") != null && host.find("已显示全部内容") != null));
		assertNull(host.screen(), host.find("点击重新加载"));
		// The three taps must come in this order: the 拉黑 label, the row's oper_iv, then iv_edit.
		// The follow list below repeats them with 移除.
		host.tap("拉黑");
		host.tap("oper_iv");
		host.tap("iv_edit");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("小米粥") == null));
		// Rows with fuid equal to me are people following me, and the list is empty only if the
		// delete reached the backend.
		assertTrue(store.findAll("follows", "fuid", me).isEmpty());

		host.open(new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("fuid", me));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("陈静营养师") != null));
		host.tap("移除");
		host.tap("oper_iv");
		host.tap("iv_edit");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("陈静营养师") == null));
		// Rows with uid equal to me are my own follows.
		assertTrue(store.findAll("follows", "uid", me).isEmpty());
	}
}

/*
 * Checks the me tab's topic list and collection list against the backend store. A topic inserted
 * for my uid must be listed and then deleted, and a topic collected from its thread must be listed
 * and then removed from the collection. Each removal is checked twice, once in the store and once
 * on screen. A further test runs both screens through their whole lifecycle before their first
 * page can answer.
 */
package com.zl.bulogame.social;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.MyCollection;
import com.zl.bulogame.ui.MyTopic;
import com.zl.bulogame.ui.Plaza;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** My topics and the topics I collected, opened from the "me" tab; a row's delete panel removes it. */
@RunWith(RobolectricTestRunner.class)
public class MyTopicCollectionTest {
	/** Signed in, past the guide, on Plaza's "me" tab. */
	private static Host toMe() {
		// The two swipes and the rl_open tap pass the guide that follows sign-in, and Plaza must
		// show before the me tab can be tapped.
		Host host = Guest.signIn();
		host.swipe(true);
		host.swipe(true);
		host.tap("rl_open");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.current() instanceof Plaza));
		host.tap("iv_me");
		return host;
	}

	/** My topics and my collection, opened and left with Back before their first page answers. */
	@Test
	public void listsLeftBeforeTheirFirstAnswerCloseQuietly() {
		Host host = Guest.signIn();
		// Each screen goes from create to destroy in one chain, so its first page request is still
		// pending when the screen is gone. The pump then delivers that answer with no screen left,
		// and the test passes only if nothing throws.
		for (Class<? extends Activity> screen : Arrays.asList(MyTopic.class, MyCollection.class)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("fuid", Global.get().getUid());
			Robolectric.buildActivity(screen, intent).create().start().resume().pause().stop().destroy();
		}
		host.pump(3000);
	}

	@Test
	public void myTopicIsListedAndDeleted() throws Exception {
		Host host = toMe();
		backend.Store store = backend.Backend.start().store();
		// dateline is in seconds, so the milliseconds clock is divided by 1000.
		store.insert("topics", new JSONObject().put("topic_id", 900).put("discuz_id", 6).put("uid", Global.get().getUid())
				.put("title", "我的控糖日记").put("content", "今天走了一万步。").put("dateline", System.currentTimeMillis() / 1000));

		host.tap("rl_discovery_topic");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.current() instanceof MyTopic && host.find("我的控糖日记") != null));
		// rl_right is the row's delete panel, and topic 900 leaving the store shows the delete was
		// sent to the backend.
		host.tap("rl_right");
		assertTrue(host.screen(), host.waitFor(10000, () -> store.find("topics", "topic_id", 900) == null));
		assertTrue(host.screen(), host.find("我的控糖日记") == null);
	}

	@Test
	public void topicCollectedInItsThreadIsListedUntilCancelled() throws Exception {
		Host host = toMe();
		backend.Store store = backend.Backend.start().store();
		int me = Global.get().getUid();
		host.open(new Intent(RuntimeEnvironment.getApplication(), InvitationDetail.class).putExtra("discuz_id", 6).putExtra("tie_id", 7));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("空腹血糖偏高要注意什么") != null));
		host.menu("action_share");
		// Collecting is reached through the share menu, and a favorites row for my uid shows it
		// was saved.
		host.tap("layout_collect");
		assertTrue(host.screen(), host.waitFor(10000, () -> store.find("favorites", "uid", me) != null));
		// Back returns to the me tab, where rl_discovery_collection is found.
		host.back();

		host.tap("rl_discovery_collection");
		assertTrue(host.screen(), host.waitFor(10000, () -> host.current() instanceof MyCollection
				&& host.find("空腹血糖偏高要注意什么") != null));
		host.tap("rl_right");
		assertTrue(host.screen(), host.waitFor(10000, () -> store.find("favorites", "uid", me) == null));
		assertTrue(host.screen(), host.find("空腹血糖偏高要注意什么") == null);
	}
}

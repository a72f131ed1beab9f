/*
 * Checks that the consult-record screen lists a guest's topics from an expert board and leaves out
 * that guest's topics from an ordinary board. Both topics are inserted directly into the backend's
 * topics table before the screen opens, so only the screen's filtering decides which of them
 * appears.
 */
package com.zl.bulogame.consult;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.SeekRecordActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My consult records are my topics in the experts' boards (is_yys), not those elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class SeekRecordTest {
	@Test
	public void showsMyQuestionsInExpertBoardsOnly() throws Exception {
		Host host = new Host();
		int uid = Guest.register(host);
		backend.Store store = backend.Backend.start().store();
		// The same guest posts in board 2 and in board 1, so only the board decides which topic is
		// listed.
		store.insert("topics", topic(store, uid, 2, "宝宝不爱吃蔬菜怎么办"));
		store.insert("topics", topic(store, uid, 1, "今天跑了五公里"));

		host.open(new Intent(RuntimeEnvironment.getApplication(), SeekRecordActivity.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("宝宝不爱吃蔬菜怎么办") != null));
		assertNull(host.screen(), host.find("今天跑了五公里"));
		// The list footer text shows once the records have loaded.
		assertNotNull(host.screen(), host.find("滑动查看更多"));
	}

	/**
	 * Builds a topics row with the next free topic_id, using the title as content and zero
	 * replies; the caller inserts it.
	 */
	private static JSONObject topic(backend.Store store, int uid, int discuzId, String title) throws Exception {
		JSONObject topic = new JSONObject();
		topic.put("topic_id", store.nextId("topics", "topic_id"));
		topic.put("discuz_id", discuzId);
		topic.put("uid", uid);
		topic.put("title", title);
		topic.put("content", title);
		topic.put("dateline", backend.Store.now());
		topic.put("reply_num", 0);
		return topic;
	}
}

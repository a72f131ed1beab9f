package com.zl.bulogame.social;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyCollection;
import com.zl.bulogame.ui.MyTopic;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22: my topics and the topics I collected are listed. */
@RunWith(RobolectricTestRunner.class)
public class MyTopicCollectionTest {
	@Test
	public void myTopicsAndFavouritesShow() throws Exception {
		Host host = Guest.signIn();
		int me = Global.get().getUid();
		long now = System.currentTimeMillis() / 1000;
		backend.Backend.start().store().insert("topics", new JSONObject().put("topic_id", 900).put("discuz_id", 6)
				.put("uid", me).put("title", "我的控糖日记").put("content", "今天走了一万步。").put("dateline", now));
		backend.Backend.start().store().insert("favorites", new JSONObject().put("uid", me).put("topic_id", 7));

		host.open(new Intent(RuntimeEnvironment.getApplication(), MyTopic.class).putExtra("fuid", me));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("我的控糖日记") != null));
		host.open(new Intent(RuntimeEnvironment.getApplication(), MyCollection.class));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("空腹血糖偏高要注意什么") != null));
	}
}

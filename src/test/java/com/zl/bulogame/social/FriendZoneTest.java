package com.zl.bulogame.social;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.FriendZone;
import com.zl.bulogame.ui.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: the friends' feed shows the latest topic of each member I follow. */
@RunWith(RobolectricTestRunner.class)
public class FriendZoneTest {
	@Test
	public void feedShowsLatestTopicOfMyFollow() throws Exception {
		Host host = Guest.signIn();
		JSONObject follow = new JSONObject().put("uid", Global.get().getUid()).put("fuid", 10002);
		backend.Backend.start().store().insert("follows", follow);

		host.open(new Intent(RuntimeEnvironment.getApplication(), FriendZone.class));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("空腹血糖偏高要注意什么") != null));
	}
}

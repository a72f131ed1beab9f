/*
 * Opens Plaza on its notices tab as a guest, pages through the activity notices and opens one. It
 * then signs the user in and checks the notices screen and the user's own notices, the last of
 * which opens the follower's profile. Sign-in happens only halfway, so the first part runs as a
 * guest and the rest as a member.
 */
package com.zl.bulogame.messages;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Guide;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.MyProfileOther;
import com.zl.bulogame.ui.Notification;
import com.zl.bulogame.ui.NotifyActivity;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity notices (Plaza's tab 2 and the old screen) and the user's own notices. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	@Test
	public void noticesPageOnAndOpenWhatTheyName() throws Exception {
		Host host = Guest.launch();
		host.waitFor(5000, () -> host.current() instanceof Guide);
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), Plaza.class);
		// The tab_index extra 2 makes Plaza open on its notices tab.
		tab.putExtra("tab_index", 2);
		host.open(tab);
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Plaza
				&& host.screen().contains("周末商城特惠")));
		assertTrue(host.scrollToEnd()); // the first page's end stays shown while the next page comes
		assertTrue(host.tap("控糖小知识"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof InvitationDetail));
		host.back();
		// scrollToEnd runs again on each poll, so rows loaded later are brought into view until
		// 欢迎来到健康达人 shows.
		assertTrue(host.screen(), host.waitFor(5000, () -> host.scrollToEnd() && host.screen().contains("欢迎来到健康达人")));

		Guest.signIn(host);
		host.open(new Intent(RuntimeEnvironment.getApplication(), Notification.class));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("周末商城特惠")));
		host.back();

		host.open(new Intent(RuntimeEnvironment.getApplication(), NotifyActivity.class));
		// The follow notice is waited for only after empty_ll is tapped.
		assertTrue(host.tap("empty_ll"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("小米粥关注了你")));
		assertTrue(host.tap("小米粥关注了你"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof MyProfileOther));
	}
}

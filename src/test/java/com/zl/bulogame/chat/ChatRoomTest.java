package com.zl.bulogame.chat;

import static org.junit.Assert.assertTrue;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.ChatRooms;
import com.zl.bulogame.ui.CommunityMember;
import com.zl.bulogame.ui.GameDiscuz;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.Plaza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A board's chat room from its page: history, a message (shown at once) and a photo sent stay in it, the member list, back to the board. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
	@Test
	public void sentMessageIsInTheRoomWhenOpenedAgain() {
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
		host.tap("iv_home");
		host.tap("减肥瘦身");
		host.tap("减肥交流");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof GameDiscuz && host.find("tv_member_count") != null));
		host.tap("action_view_reddot");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof ChatRooms
				&& host.find("杂粮饭加清蒸鱼<ef0001ef>") != null));
		host.type("et_content", "晚上吃了杂粮粥");
		host.tap("btn_send");
		assertTrue(host.screen(), host.find("晚上吃了杂粮粥") != null);
		host.pump(1000);
		// a photo from the album: uploaded, then sent with its address
		host.tap("btn_add");
		host.tap("从相册选择");
		host.pump(2000);
		host.back();
		assertTrue(host.waitFor(3000, () -> host.current() instanceof GameDiscuz));
		host.tap("action_view_reddot");
		assertTrue(host.waitFor(5000, () -> host.current() instanceof ChatRooms && host.find("李娜营养师") != null));
		host.scrollToEnd();
		assertTrue(host.screen(), host.find("晚上吃了杂粮粥") != null);
		android.widget.ListView list = (android.widget.ListView) host.find("listview1");
		ChatMessage last = (ChatMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertTrue(last.getPicture(), last.getPicture().startsWith("http://img.example/chatroom/") && last.getWidth() == 64);
		host.menu("action_member");
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof CommunityMember
				&& host.find("跑步的阿杰") != null));
		// leaving a room whose history was loaded (its last message id kept) for a board whose topics reload
		Prefs.putLong("label-1", System.currentTimeMillis() - 2 * 3600 * 1000L);
		host.back();
		host.back();
		host.pump(2000);
		assertTrue(host.screen(), host.current() instanceof GameDiscuz);
	}
}

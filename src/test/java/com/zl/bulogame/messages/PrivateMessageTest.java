/*
 * Checks private messaging between the signed-in guest and member 10001 from both sides: the app's
 * screens, and what the backend answers when asked as the peer through Guest.api. Each test starts
 * a fresh guest. The send helper opens the member's profile, sends text from its chat and returns
 * the first IMessage of the chat service's dataList once its inMsgState is 0. The first test
 * follows that message into the session list, shares a topic into the chat and hides the session;
 * the second feeds the chat an answer holding a message already stored; the third reports a
 * message the member sent.
 */
package com.zl.bulogame.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.IMessage;
import com.zl.bulogame.ui.ChatSession;
import com.zl.bulogame.ui.Dynamic;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfileOther;
import com.zl.bulogame.ui.ShareSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.List;

import backend.Backend;

/** A private chat, the session list, sharing a topic into a chat, hiding a session. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {
	@Test
	public void sentMessageShowsInSessionListAndPeerHistoryThenShareAndHide() throws Exception {
		Host host = Guest.start();
		int me = Global.get().getUid();
		// The pmid names the session and is reused in every later backend query of this test.
		int pmid = send(host, "想问问减脂餐怎么搭配").getPmid();

		// Asked as member 10001, so this is the session as the peer sees it; its first entry must
		// be the guest's text under the guest's uid.
		JSONArray peer = Guest.api(10001, "/user/msg/get_private_msgv3?pmid=" + pmid + "&flag=0&lastid=0&limit=20")
				.getJSONObject("result").getJSONArray("data");
		assertEquals("想问问减脂餐怎么搭配", peer.getJSONObject(0).getString("content"));
		assertEquals(me, peer.getJSONObject(0).getInt("uid"));

		host.back();
		host.open(new Intent(RuntimeEnvironment.getApplication(), Dynamic.class));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("想问问减脂餐怎么搭配")));
		assertTrue(host.tap("李娜营养师"));
		assertTrue(host.screen(), host.waitFor(3000,
				() -> host.current() instanceof ChatSession && host.screen().contains("想问问减脂餐怎么搭配")));
		host.back();

		Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareSession.class);
		share.putExtra("discuzId", 2);
		share.putExtra("topicId", 3);
		share.putExtra("shareTitle", "低脂高蛋白午餐");
		host.open(share);
		assertTrue(host.screen(), host.waitFor(3000, () -> host.find("李娜营养师") != null));
		assertTrue(host.tap("李娜营养师"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.screen().contains("分享了《低脂高蛋白午餐》")));
		host.pump(1000); // what the chat fetches besides holds the share too
		// With text after it, one occurrence splits into 2 parts and two occurrences into 3, so a
		// doubled share bubble fails here.
		assertEquals(host.screen(), 2, host.screen().split("分享了《低脂高蛋白午餐》").length);
		// With lastid=1 instead of 0, the first entry returned is the share that the next two
		// lines check.
		JSONObject shared = Guest.api(10001, "/user/msg/get_private_msgv3?pmid=" + pmid + "&flag=0&lastid=1&limit=20")
				.getJSONObject("result").getJSONArray("data").getJSONObject(0);
		// The share is stored as type 4, with the topicId extra 3 kept as extends.topic_id.
		assertEquals(4, shared.getInt("type"));
		assertEquals(3, shared.getJSONObject("extends").getInt("topic_id"));

		host.back();
		host.waitFor(2000, () -> host.current() instanceof Dynamic);
		assertTrue(host.tap("删除"));
		assertTrue(host.screen(), host.waitFor(3000, () -> !host.screen().contains("李娜营养师")));
		// Hiding must reach the backend: the guest's session list becomes empty and
		// key_upload_hide_pim becomes empty. The default "?" makes an absent key fail rather than
		// pass.
		assertTrue(host.waitFor(3000, () -> {
			try {
				return Guest.api(me, "/user/msg/get_private_sessionv3?limit=20").getJSONArray("result").length() == 0
						&& com.zl.bulogame.Prefs.getString("key_upload_hide_pim", "?").isEmpty();
			} catch (Exception e) {
				// A failed request counts as not done yet, so waitFor keeps polling instead of
				// ending the test.
				return false;
			}
		}));
	}

	@Test
	public void anAnswerOfMessagesStoredAlreadyLeavesTheChatAsItIs() throws Exception {
		Host host = Guest.start();
		IMessage sent = send(host, "餐后两小时血糖多少算正常");
		Throwable[] uncaught = new Throwable[1];
		// The default handler is replaced so that an exception thrown on another thread is
		// recorded, and it is put back before the assertions run.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		IMessage from = new IMessage(); // asked from the start, as a chat with nothing stored asks
		from.setPmid(sent.getPmid());
		((ChatSession) host.current()).chatService.getUnReceived(from); // answers with the message stored on sending
		host.pump(2000);
		Thread.setDefaultUncaughtExceptionHandler(before);
		// String.valueOf gives the caught exception's text as the failure message, or "null" when
		// nothing was caught.
		assertNull(String.valueOf(uncaught[0]), uncaught[0]);
		// The message must still show once; a second bubble from the answer would split the screen
		// into 3 parts.
		assertEquals(host.screen(), 2, host.screen().split("餐后两小时血糖多少算正常").length);
	}

	@Test
	public void reportOnThePeersMessageNamesThePeer() throws Exception {
		Host host = Guest.start();
		int me = Global.get().getUid();
		// Sending as 10001 with fuid set to the guest starts the session that the guest opens
		// next.
		Guest.api(10001, "/user/msg/send_private_msgv3?fuid=" + me + "&content=" + URLEncoder.encode("你好呀", "UTF-8"));
		host.open(new Intent(RuntimeEnvironment.getApplication(), Dynamic.class));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("李娜营养师")));
		assertTrue(host.tap("李娜营养师"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof ChatSession && host.find("你好呀") != null));
		assertTrue(host.find("你好呀").performLongClick());
		assertTrue(host.tap("layout_report"));
		// The report is polled from the backend store by reporter; its uid must be the peer 10001,
		// not the reporting guest.
		assertTrue(host.waitFor(3000, () -> Backend.start().store().find("member_reports", "reporter", me) != null));
		assertEquals(10001, Backend.start().store().find("member_reports", "reporter", me).getInt("uid"));
	}

	/** Opens 李娜营养师's profile as a thread's author face does, sends text from its chat and waits till it is sent. */
	private static IMessage send(Host host, String text) throws Exception {
		// The wait for 咨询 lets the profile show before btn_chat is tapped.
		Intent profile = new Intent(RuntimeEnvironment.getApplication(), MyProfileOther.class);
		profile.putExtra("fuid", 10001);
		host.open(profile);
		assertTrue(host.screen(), host.waitFor(5000, () -> host.screen().contains("咨询")));
		assertTrue(host.tap("btn_chat"));
		host.type("et_content", text);
		assertTrue(host.tap("btn_send"));
		// dataList is read by reflection, and the list object itself is kept, so the wait below
		// sees later changes to its first element.
		List<?> bubbles = (List<?>) readField(((ChatSession) host.current()).chatService, "dataList");
		// The first element is taken as the message just sent; the wait ends when its inMsgState
		// becomes 0.
		assertTrue(host.screen(), host.waitFor(5000, () -> ((IMessage) bubbles.get(0)).inMsgState == 0));
		return (IMessage) bubbles.get(0);
	}

	/**
	 * getDeclaredField searches only the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object readField(Object target, String name) throws Exception {
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}

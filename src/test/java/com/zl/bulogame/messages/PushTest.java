/*
 * Feeds JSON push payloads through host.push and checks where each one lands: the session list,
 * Prefs counters and flags, an EventCenter listener, stored notices and posted notifications. Most
 * payloads hold a numeric code in content, and custom carries their short-keyed fields. The first
 * test builds a private-message push from a message really sent by member 10001, so its ids match
 * the backend. The second checks that a deleted follower notice stays deleted. The third covers a
 * room message, a push addressed to another receiver, and the tp-coded ad, activity, topic and
 * version pushes.
 */
package com.zl.bulogame.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zl.bulogame.Prefs;
import com.zl.bulogame.dao.NotifyModelUtil;
import com.zl.bulogame.event.EventCenter;
import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.ChatMessage;
import com.zl.bulogame.ui.ChatSession;
import com.zl.bulogame.ui.ChatSessionExp;
import com.zl.bulogame.ui.Dynamic;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.InvitationDetail;
import com.zl.bulogame.ui.Plaza;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/** Push payloads reach their results (GeTuiReceiver behind the push SDK stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void privateMessageFollowerAndReplyPushesShowInSessionsAndOpenTheirScreens() throws Exception {
		Host host = Guest.start();
		int me = Global.get().getUid();
		// The message is sent through the backend first, so the push can carry its real lastid,
		// pmid, msgid and dateline.
		JSONObject sent = Guest.api(10001, "/user/msg/send_private_msgv3?fuid=" + me + "&content="
				+ URLEncoder.encode("记得多喝水", "UTF-8")).getJSONArray("result").getJSONObject(0);
		host.open(new Intent(RuntimeEnvironment.getApplication(), Dynamic.class));
		host.push("{\"content\":\"20\",\"receiver_uid\":\"" + me + "\",\"custom\":{\"l\":" + sent.getInt("lastid")
				+ ",\"m\":" + sent.getInt("pmid") + ",\"i\":" + sent.getInt("msgid") + ",\"d\":" + sent.getLong("dateline")
				+ ",\"u\":10001,\"g\":0,\"n\":\"李娜营养师\",\"f\":\"http://img.example/u/10001.png\",\"c\":\"记得多喝水\","
				+ "\"p\":\"\",\"pw\":0,\"ph\":0,\"mtype\":0}}");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("记得多喝水")));
		// One private-message push raises the unread count to 1.
		assertEquals(1, Prefs.getInt("unread_count_sms", 0));

		host.push("{\"content\":\"11\",\"custom\":{\"i\":7,\"u\":10003,\"g\":0,\"n\":\"小米粥\",\"f\":\"\",\"d\":"
				+ sent.getLong("dateline") + ",\"c\":\"小米粥关注了你\"}}");
		// The follower push (content 11) shows as a 朋友关注 entry in the session list.
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("朋友关注")));
		// The reply push carries b 2 and t 3, and tapping its notification must open
		// InvitationDetail showing that topic's title.
		host.push("{\"content\":\"12\",\"custom\":{\"i\":8,\"u\":10001,\"g\":0,\"n\":\"李娜营养师\",\"f\":\"\",\"d\":"
				+ sent.getLong("dateline") + ",\"c\":\"低脂午餐\",\"b\":2,\"t\":3,\"t_u\":\"\",\"t_n\":5,\"t_t\":\"低脂午餐\",\"t_y\":0}}");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("李娜营养师回复了你的帖子")));
		assertTrue(host.tapNotification());
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof InvitationDetail
				&& host.screen().contains("低脂高蛋白午餐：鸡胸肉藜麦沙拉")));

		host.open(new Intent(RuntimeEnvironment.getApplication(), Dynamic.class));
		assertTrue(host.waitFor(2000, () -> host.screen().contains("朋友关注")));
		assertTrue(host.tap("朋友关注"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof ChatSessionExp
				&& host.screen().contains("小米粥关注了你")));
		host.back();
		assertTrue(host.tap("记得多喝水"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof ChatSession
				&& host.screen().contains("记得多喝水")));
		// Opening the chat brings the unread count back to 0; the default -1 makes an absent key
		// fail.
		assertEquals(0, Prefs.getInt("unread_count_sms", -1));
	}

	@Test
	public void deletedFollowerNoticeStaysGone() throws Exception {
		Host host = Guest.start();
		host.open(new Intent(RuntimeEnvironment.getApplication(), Dynamic.class));
		host.push("{\"content\":\"11\",\"custom\":{\"i\":7,\"u\":10003,\"g\":0,\"n\":\"小米粥\",\"f\":\"\",\"d\":1700000000,"
				+ "\"c\":\"小米粥关注了你\"}}");
		assertTrue(host.screen(), host.waitFor(3000, () -> host.screen().contains("朋友关注")));
		assertTrue(host.tap("删除"));
		assertTrue(host.screen(), host.waitFor(2000, () -> !host.screen().contains("朋友关注")));
		host.back();
		host.open(new Intent(RuntimeEnvironment.getApplication(), Dynamic.class));
		// The pump gives the reopened list time to load before the deleted entry is checked to be
		// still gone.
		host.pump(2000);
		assertTrue(host.screen(), !host.screen().contains("朋友关注"));
	}

	@Test
	public void customRoomAndForeignPayloads() throws Exception {
		Host host = Guest.start();
		ChatMessage[] room = new ChatMessage[1];
		// The listener on event 104 casts the event's data to ChatMessage and keeps it for the
		// checks below.
		EventCenter.getInstance().register(104, (o, data) -> room[0] = (ChatMessage) ((EventCenter.EventMessage) data).data);
		host.push("{\"content\":\"40\",\"custom\":{\"r\":7,\"i\":55,\"u\":10002,\"g\":1,\"n\":\"王建国医生\",\"f\":\"\","
				+ "\"c\":\"大家好\",\"p\":\"\",\"w\":0,\"h\":0,\"a\":\"\",\"d\":1700000000,\"t\":1}}");
		assertTrue(host.waitFor(2000, () -> room[0] != null));
		assertEquals("大家好", room[0].getContent());
		// The room id r 7 and message id i 55 are kept as key_message_id_7 with the value 55.
		assertEquals(55, Prefs.getInt("key_message_id_7", 0));

		host.push("{\"content\":\"20\",\"receiver_uid\":\"1\",\"custom\":{\"l\":1,\"m\":1,\"i\":1,\"d\":1,\"u\":10001,"
				+ "\"g\":0,\"n\":\"李娜营养师\",\"f\":\"\",\"c\":\"不是给你的\",\"p\":\"\",\"pw\":0,\"ph\":0,\"mtype\":0}}");
		// This push's receiver_uid is 1, and the unread count must stay 0 after it.
		assertEquals(0, Prefs.getInt("unread_count_sms", 0));

		host.push("{\"content\":\"健康早餐\",\"custom\":{\"tp\":\"00\",\"b\":2,\"t\":3,\"p\":\"\",\"c\":\"早餐吃好\"}}");
		// The tp 00 push keeps its t (3) under ad.topic.id and its c under ad.content.
		assertEquals(3, Prefs.getInt("ad.topic.id", 0));
		assertEquals("早餐吃好", Prefs.getString("ad.content", ""));

		// the activities' answer is parsed and handed on on a thread of its own, which must not die
		Throwable[] uncaught = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
		host.push("{\"content\":\"新活动上线\",\"custom\":{\"tp\":\"10\",\"id\":\"3,4\"}}");
		// id "3,4" names two activities, and the wait ends when two notices are stored.
		assertTrue(host.waitFor(3000, () -> NotifyModelUtil.loadNotifies(RuntimeEnvironment.getApplication(), 0).size() == 2));
		// The short pump lets the other thread finish before the handler is put back.
		host.pump(300);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull(String.valueOf(uncaught[0]), uncaught[0]);
		// Notification 10's saved intent must open Plaza on tab 2.
		Intent opened = shadowOf(notification(10).contentIntent).getSavedIntent();
		assertEquals(Plaza.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra("tab_index", 0));

		host.push("{\"content\":\"控糖小知识\",\"custom\":{\"tp\":\"02\",\"url\":\"\",\"b\":6,\"t\":7,\"type\":0}}");
		// The tp 02 push posts notification 2, whose intent opens InvitationDetail with tie_id
		// taken from t, 7.
		opened = shadowOf(notification(2).contentIntent).getSavedIntent();
		assertEquals(InvitationDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals(7, opened.getIntExtra("tie_id", 0));

		// Version 99.0 sets app.new.version and posts notification 11; the later 0.1 clears the
		// flag, and its default true makes an absent key fail.
		host.push("{\"content\":\"有新版本\",\"custom\":{\"tp\":\"11\",\"version\":\"99.0\"}}");
		assertTrue(Prefs.getBoolean("app.new.version", false));
		assertNotNull(notification(11));
		host.push("{\"content\":\"旧版本\",\"custom\":{\"tp\":\"11\",\"version\":\"0.1\"}}");
		assertTrue(!Prefs.getBoolean("app.new.version", true));
	}

	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}
}

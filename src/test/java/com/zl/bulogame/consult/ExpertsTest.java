package com.zl.bulogame.consult;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Dietitian;
import com.zl.bulogame.ui.Dietitian3;
import com.zl.bulogame.ui.GameDiscuz;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.Login;
import com.zl.bulogame.ui.MySeekActivity;
import com.zl.bulogame.ui.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The consult area lists the experts' notes; 我问专家 lists the expert boards and leads to the
 * dietitians' address book; an expert's board has a 咨询 button that opens the consult form.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertsTest {
	@Test
	public void expertNotesThenExpertBoardsThenAddressBook() {
		Host host = new Host();
		Guest.register(host);
		host.open(new Intent(RuntimeEnvironment.getApplication(), MySeekActivity.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("擅长减脂期饮食搭配，有问必答") != null));
		assertNotNull(host.screen(), host.find("国家二级公共营养师"));

		host.open(new Intent(RuntimeEnvironment.getApplication(), Dietitian3.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("陈静营养师") != null));
		assertTrue(host.tap("btn_dietitian"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof Dietitian
				&& host.find("李娜营养师") != null));
		assertNotNull(host.screen(), host.find("王建国医生"));
		assertNotNull(host.screen(), host.find("LV3"));

		host.open(new Intent(RuntimeEnvironment.getApplication(), Login.class)); // a member may consult
		assertTrue(host.tap("QQ登录"));
		assertTrue(host.screen(), host.waitFor(8000, () -> Global.get().getUserinfo() != null));
		Intent board = new Intent(RuntimeEnvironment.getApplication(), GameDiscuz.class);
		board.putExtra("discuzId", 2);
		board.putExtra("property", 2); // an expert's board, as the consult list opens it
		host.open(board);
		assertTrue(host.screen(), host.screen().contains("#action_view_consult \"咨询\""));
		assertTrue(host.tap("action_view_consult"));
		assertTrue(host.screen(), host.waitFor(3000, () -> host.current() instanceof Topic
				&& host.current().getIntent().getIntExtra("property", 1) == 2));
	}
}

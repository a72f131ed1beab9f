package com.zl.bulogame.consult;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.Dietitian;
import com.zl.bulogame.ui.Dietitian3;
import com.zl.bulogame.ui.MySeekActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: the consult area lists the experts' notes; 我问专家 lists the expert boards and leads to the dietitians' address book. */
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
	}
}

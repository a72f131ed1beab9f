package com.zl.bulogame.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.po.Userinfo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfile;
import com.zl.bulogame.ui.MyProfileOther;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18: another member's card and profile page, and following them from the page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Test
	public void followFromProfileCountsMeAsFan() {
		Host host = Guest.signIn();
		host.open(new Intent(RuntimeEnvironment.getApplication(), MyProfileOther.class).putExtra("fuid", 10002));
		// the card caches the profile that MyProfile then shows
		assertTrue(host.waitFor(10000, () -> FinalDb.create(RuntimeEnvironment.getApplication())
				.findAllByWhere(Userinfo.class, "uid=10002").size() > 0));
		host.open(new Intent(RuntimeEnvironment.getApplication(), MyProfile.class).putExtra("fuid", 10002));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("txt_nickname") != null
				&& "王建国医生".contentEquals(((TextView) host.find("txt_nickname")).getText())));
		int fans = Integer.parseInt(((TextView) host.find("txt_fans_num")).getText().toString());
		assertTrue(host.tap("btn_follow"));
		assertTrue(host.screen(), host.waitFor(10000, () -> "已关注".contentEquals(((TextView) host.find("txt_follow")).getText())));
		assertEquals(String.valueOf(fans + 1), ((TextView) host.find("txt_fans_num")).getText().toString());
		assertTrue(backend.Backend.start().store().findAll("follows", "fuid", 10002).stream()
				.anyMatch(f -> f.optInt("uid") == Global.get().getUid()));
	}
}

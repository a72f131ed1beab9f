/*
 * Checks profile pages against the backend store. In the first test, following another member from
 * MyProfile must raise that member's shown fan count by one and add a follows row. MyProfileOther
 * is opened first only so that it caches member 10002 in the local FinalDb, which MyProfile then
 * reads. In the second test, my own page must load, then upload a face and a wall picture from the
 * album, with each result matched between the store and the app's cached Userinfo.
 */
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another member's card and profile page, following them; my own page and its uploads. */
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
		// The fan count is read from the screen before following, so the later check holds
		// whatever the seed contains.
		int fans = Integer.parseInt(((TextView) host.find("txt_fans_num")).getText().toString());
		assertTrue(host.tap("btn_follow"));
		assertTrue(host.screen(), host.waitFor(10000, () -> "已关注".contentEquals(((TextView) host.find("txt_follow")).getText())));
		// The shown count must rise by exactly one; for example, 5 becomes 6.
		assertEquals(String.valueOf(fans + 1), ((TextView) host.find("txt_fans_num")).getText().toString());
		// A follows row with fuid 10002 must carry my uid.
		assertTrue(backend.Backend.start().store().findAll("follows", "fuid", 10002).stream()
				.anyMatch(f -> f.optInt("uid") == Global.get().getUid()));
	}

	@Test
	public void myProfileLoadsThenUploadsFaceAndWall() {
		Host host = Guest.signIn();
		int me = Global.get().getUid();
		// my own page, not fetched within the hour, loads over the network (user/profile/detail_v2)
		host.open(new Intent(RuntimeEnvironment.getApplication(), MyProfile.class));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("txt_nickname") != null
				&& Guest.NICKNAME.contentEquals(((TextView) host.find("txt_nickname")).getText())));
		assertTrue(host.tap("iv_face"));
		assertTrue(host.screen(), host.tap("从相册选择"));
		JSONObject user = backend.Backend.start().store().user(me);
		// Each poll reads face_count and face from the store's user row, and the app's cached
		// Userinfo must hold the same face.
		assertTrue(host.screen(), host.waitFor(10000, () -> user.optInt("face_count") == 1
				&& user.optString("face").equals(Global.get().getUserinfo().getFace())));
		assertTrue(host.tap("iv_walls"));
		assertTrue(host.screen(), host.tap("从相册选择"));
		// skin holds the wall picture; it must be set and must match the cached profile.
		assertTrue(host.screen(), host.waitFor(10000, () -> !user.optString("skin").isEmpty()
				&& user.optString("skin").equals(Global.get().getUserinfo().getSkin())));
		// The wall upload also lands in photos, and the first photo's url must equal skin.
		assertEquals(user.optString("skin"), backend.Backend.start().store().findAll("photos", "uid", me).get(0).optString("url"));
	}
}

package com.zl.bulogame.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.MyProfile;
import com.zl.bulogame.ui.PhotoWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My photo wall, from my profile: add a picture from the album, then remove it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoWallTest {
	@Test
	public void addFromAlbumThenRemove() {
		Host host = Guest.signIn();
		int me = Global.get().getUid();
		// my own profile (nothing in the app opens it, so it is opened here); its photo area opens the wall
		host.open(new Intent(RuntimeEnvironment.getApplication(), MyProfile.class));
		assertTrue(host.screen(), host.waitFor(10000, () -> host.find("layout_photo") != null));
		assertTrue(host.tap("layout_photo"));
		assertTrue(host.screen(), host.current() instanceof PhotoWall);
		GridView grid = (GridView) host.current().findViewById(R.id.gv_photo_wall);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(host.tap("+ 添加"));
		assertTrue(host.screen(), host.tap("从相册选择"));
		assertTrue(host.screen(), host.waitFor(10000, () -> grid.getAdapter().getCount() == 2));
		assertEquals(1, backend.Backend.start().store().findAll("photos", "uid", me).size());

		assertTrue(host.tap("移除"));
		assertTrue(host.tap("iv_photo"));
		assertTrue(host.tap("iv_edit"));
		assertTrue(host.screen(), host.waitFor(10000,
				() -> backend.Backend.start().store().findAll("photos", "uid", me).isEmpty()));
		assertTrue(host.screen(), host.waitFor(5000, () -> grid.getAdapter().getCount() == 1));
	}
}

package com.zl.bulogame.consult;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zl.bulogame.host.Host;
import com.zl.bulogame.ui.SpecialColumn;
import com.zl.bulogame.ui.SpecialColumnDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J28: the columns list their labels by category; a label opens its articles. */
@RunWith(RobolectricTestRunner.class)
public class ColumnsTest {
	@Test
	public void labelOpensItsArticles() {
		Guest.start();
		Host host = new Host().open(new Intent(RuntimeEnvironment.getApplication(), SpecialColumn.class));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.find("减脂餐") != null));
		assertNotNull(host.screen(), host.find("饮食营养"));
		assertTrue(host.tap("减脂餐"));
		assertTrue(host.screen(), host.waitFor(5000, () -> host.current() instanceof SpecialColumnDetail
				&& host.find("一份管饱的减脂午餐") != null));
		assertNotNull(host.screen(), host.find("减脂期怎么吃主食"));
	}
}

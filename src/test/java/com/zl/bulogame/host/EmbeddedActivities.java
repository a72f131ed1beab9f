package com.zl.bulogame.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part for activities shown inside another (a TabActivity's tabs): Robolectric's own
 * shadows of TabActivity and TabHost keep a detached tab host that starts no tab content, so these
 * let the framework's TabActivity and TabHost run, and the LocalActivityManager's part (which the
 * system's ActivityThread does on a device) starts each tab's activity with the tab screen as its
 * parent and hands its window to the tab host.
 */
public class EmbeddedActivities {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class Children {
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> child = started.get(id);
			if (child == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					child = Robolectric.buildActivity(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				ReflectionHelpers.setField(Activity.class, child.get(), "mEmbeddedID", id);
				child.create().start().postCreate(null).resume();
				started.put(id, child);
			}
			return child.get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : started.values()) {
				child.pause().stop().destroy();
			}
			started.clear();
		}
	}
}

package com.zl.bulogame.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: starts activities and services as the app asks for them, keeps
 * the back stack, runs the main looper while the app's network threads answer, and reads the screen
 * as text.
 * Used by the tests and by the start command (StartHost).
 */
public class Host {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** Each host starts on the backend's seed data, so tests that share a JVM don't see each other's changes. */
	public Host() {
		try {
			backend.Backend.start().store().reset();
			// The app's signed-in user lives in a static that outlives a test's application.
			com.zl.bulogame.ui.Global.get().setUserinfo(null);
			com.zl.bulogame.ui.Global.get().cookieStore = null;
			// So do the app's settings (Prefs reads those of the first test's application): a new install has none.
			if (com.zl.bulogame.ContextHolder.getContext() != null) {
				android.preference.PreferenceManager.getDefaultSharedPreferences(com.zl.bulogame.ContextHolder.getContext()).edit().clear().commit();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Host launch(Class<? extends Activity> launcher) {
		backend.Backend.start();
		stack.add(Robolectric.buildActivity(launcher, new Intent(Intent.ACTION_MAIN)).setup());
		pump(200);
		return this;
	}

	/** Launches SplashScreen and passes the first run's guide: two pages, then its start button. */
	public Host launchPastGuide() {
		launch(com.zl.bulogame.ui.SplashScreen.class);
		if (!waitFor(5000, () -> current() instanceof com.zl.bulogame.ui.Guide)) {
			throw new AssertionError("no guide; screen:\n" + screen());
		}
		swipe(true);
		swipe(true);
		tap("rl_open");
		return this;
	}

	/** Opens one screen directly, as another app or the system would through the manifest. */
	public Host open(Intent intent) {
		backend.Backend.start();
		if (intent.getComponent() == null) {
			intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		pump(200);
		return this;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the app for about ms milliseconds of its own clock, with real time for its threads. */
	public void pump(long ms) {
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			follow();
			if (current() != null) {
				finishPages(current().getWindow().getDecorView());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs until check holds or ms pass, of both the app's clock and real time (at least 15 s of it,
	 * for a loaded machine); returns whether it held.
	 */
	public boolean waitFor(long ms, java.util.function.BooleanSupplier check) {
		long deadline = System.currentTimeMillis() + Math.max(ms, 15000);
		for (long t = 0; t < ms || System.currentTimeMillis() < deadline; t += 150) {
			pump(100);
			if (check.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private final java.util.Map<android.webkit.WebView, String> pages = new java.util.WeakHashMap<>();

	/**
	 * The renderer's part: a page a WebView was given counts as loaded, as its client is told; and,
	 * as drawing each frame does, a view's scroll animation (a pager turned by setCurrentItem) moves on.
	 */
	private void finishPages(View v) {
		v.computeScroll();
		if (v instanceof android.webkit.WebView) {
			android.webkit.WebView web = (android.webkit.WebView) v;
			String url = shadowOf(web).getLastLoadedUrl();
			android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
			if (url != null && client != null && !url.equals(pages.get(web))) {
				pages.put(web, url);
				client.onPageFinished(web, url);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				finishPages(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private void follow() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> starts = new ArrayList<>();
		if (!stack.isEmpty()) {
			Activity top = current();
			org.robolectric.shadows.ShadowActivity.IntentForResult r;
			while ((r = shadowOf(top).getNextStartedActivityForResult()) != null) {
				requests.add(new Request(top, r.intent, r.requestCode));
				starts.add(r.intent);
			}
		}
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (!starts.contains(next)) {
				starts.add(next);
			}
		}
		for (Intent intent : starts) {
			// as Android resolves: by component, else by action (an intent with neither opens nothing)
			if (intent.getComponent() == null && intent.getAction() != null) {
				intent.setComponent(intent.resolveActivity(app.getPackageManager()));
			}
			if (intent.getComponent() == null && pickPicture(intent)) {
				continue;
			}
			if (intent.getComponent() == null) {
				System.err.println("host: nothing answers " + intent);
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				boolean over = false;
				for (ActivityController<? extends Activity> below : stack) {
					over |= !below.get().isFinishing();
				}
				if (!stack.isEmpty() && !current().isFinishing()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent);
				// the first screen of a task is its root; one started over others is not
				shadowOf(started.get()).setIsTaskRoot(!over);
				stack.add(started.setup());
			} catch (ClassNotFoundException e) {
				System.err.println("host: no activity " + intent.getComponent());
			}
		}
		startServices(app);
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing()) {
				continue;
			}
			boolean top = i == stack.size() - 1;
			c.pause().stop().destroy();
			stack.remove(i);
			if (top && !stack.isEmpty()) {
				ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
				for (Request r : requests) {
					if (r.from == under.get() && r.intent.getComponent() != null
							&& r.intent.getComponent().getClassName().equals(c.get().getClass().getName())) {
						requests.remove(r);
						shadowOf(under.get()).callOnActivityResult(r.code, shadowOf(c.get()).getResultCode(),
								shadowOf(c.get()).getResultIntent());
						break;
					}
				}
				if (!under.get().isFinishing()) {
					under.restart().resume();
				}
			}
		}
	}

	private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
	private int startId;

	/**
	 * The system's part for started services: creates each once and hands it each start command;
	 * one that stopped itself is destroyed, and the next start creates it again.
	 */
	private void startServices(Application app) {
		services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				System.err.println("host: nothing answers " + intent);
				continue;
			}
			String name = intent.getComponent().getClassName();
			try {
				if (!services.containsKey(name)) {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
					services.put(name, Robolectric.buildService(cls, intent).create());
				}
				services.get(name).get().onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				System.err.println("host: no service " + name);
			}
		}
	}

	private final List<Request> requests = new ArrayList<>();

	private static class Request {
		final Activity from;
		final Intent intent;
		final int code;

		Request(Activity from, Intent intent, int code) {
			this.from = from;
			this.intent = intent;
			this.code = code;
		}
	}

	/**
	 * The gallery's part: a request for a picture (ACTION_GET_CONTENT of image/*) is answered with
	 * a small picture file made here, and ACTION_PICK of the media store's images with that
	 * picture put in the media store. The camera's part: ACTION_IMAGE_CAPTURE writes one to the
	 * file the request names (EXTRA_OUTPUT).
	 */
	private boolean pickPicture(Intent intent) {
		android.net.Uri output = android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
				? (android.net.Uri) intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT) : null;
		boolean image = intent.getType() != null ? intent.getType().startsWith("image/")
				: android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(intent.getData());
		if (output == null && (!Intent.ACTION_GET_CONTENT.equals(intent.getAction())
				&& !Intent.ACTION_PICK.equals(intent.getAction()) || !image) || stack.isEmpty()) {
			return false;
		}
		try {
			java.io.File file = output != null ? new java.io.File(output.getPath())
					: java.io.File.createTempFile("picked", ".png");
			file.getParentFile().mkdirs();
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xff4c9d42);
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
				bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
			}
			android.net.Uri picked = android.net.Uri.fromFile(file);
			if (Intent.ACTION_PICK.equals(intent.getAction())) {
				// the media store's part: the picture becomes one of its images, which the answer names
				android.content.ContentValues values = new android.content.ContentValues();
				values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, file.getName());
				values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
				picked = current().getContentResolver().insert(intent.getData(), values);
				byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
				// read as Robolectric serves a content stream (its ParcelFileDescriptor can't open here)
				shadowOf(current().getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(bytes));
			}
			shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, output != null ? null : new Intent().setData(picked));
			return true;
		} catch (java.io.IOException | RuntimeException e) {
			System.err.println("host: no picture for " + intent + ": " + e);
			return false;
		}
	}

	private View root() {
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.getContentView() != null) {
			return popup.getContentView();
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			return d.getWindow().getDecorView();
		}
		return current().getWindow().getDecorView();
	}

	/** Finds a shown view by id name or by its text (a shown one before a hidden one with the same id). */
	public View find(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		View v = id == 0 ? null : findShown(root(), id, null);
		if (v == null) {
			v = findShown(root(), 0, name);
		}
		return v;
	}

	/** The first shown view with the id, or (id 0) with the text. */
	private View findShown(View v, int id, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (id != 0 ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findShown(g.getChildAt(i), id, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public boolean tap(String name) {
		View v = find(name);
		while (v != null && !v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				boolean done = list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				pump(300);
				return done;
			}
			v = (View) v.getParent();
		}
		boolean done = v != null && v.performClick();
		pump(300);
		return done;
	}

	public boolean type(String name, String text) {
		View v = find(name);
		if (!(v instanceof EditText)) {
			return false;
		}
		((EditText) v).setText(text);
		pump(100);
		return true;
	}

	/** Swipes the first shown ViewPager one page on (or back when forward is false). */
	public boolean swipe(boolean forward) {
		android.support.v4.view.ViewPager pager = findPager(root());
		if (pager == null) {
			return false;
		}
		pager.setCurrentItem(pager.getCurrentItem() + (forward ? 1 : -1), false);
		pump(300);
		return true;
	}

	private android.support.v4.view.ViewPager findPager(View v) {
		if (v instanceof android.support.v4.view.ViewPager && v.isShown()) {
			return (android.support.v4.view.ViewPager) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.support.v4.view.ViewPager found = findPager(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Scrolls the first shown list to its end and lets go, as a finger would; false when none shows. */
	public boolean scrollToEnd() {
		android.widget.AbsListView list = findList(root());
		if (list == null) {
			return false;
		}
		// a finger puts the window in touch mode, where a list keeps no selected row to return to
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(list.getViewRootImpl(), "ensureTouchMode",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		list.setSelection(list.getCount() - 1);
		pump(100);
		try {
			java.lang.reflect.Method report = android.widget.AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
			report.setAccessible(true);
			report.invoke(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			report.invoke(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		pump(300);
		return true;
	}

	/** Drags the first shown list back (towards its start) by a screen, as a finger would; false when none shows. */
	public boolean scrollBack() {
		android.widget.AbsListView list = findList(root());
		if (list == null) {
			return false;
		}
		list.scrollListBy(-list.getHeight());
		pump(100);
		return true;
	}

	private android.widget.AbsListView findList(View v) {
		// A list on a pager's page that is off screen is shown too, but has no visible rectangle.
		if (v instanceof android.widget.AbsListView && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return (android.widget.AbsListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.AbsListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The push service's part: hands a payload to the app's receiver as the push SDK does. */
	public void push(String payload) {
		com.igexin.sdk.PushManager.deliver(RuntimeEnvironment.getApplication(),
				payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		pump(300);
	}

	/** Taps the newest status-bar notification (opens its content intent); false when none shows. */
	public boolean tapNotification() {
		android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification newest = null;
		for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
			if (newest == null || n.when >= newest.when) {
				newest = n;
			}
		}
		if (newest == null || newest.contentIntent == null) {
			return false;
		}
		try {
			newest.contentIntent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			return false;
		}
		nm.cancelAll();
		pump(300);
		return true;
	}

	public void back() {
		Dialog d = ShadowDialog.getLatestDialog();
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing() && popup.isFocusable()) {
			popup.dismiss(); // a focusable popup takes the back key first, as on a device
		} else if (d != null && d.isShowing()) {
			d.onBackPressed();
		} else {
			Activity a = current();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		pump(300);
	}

	/** Picks an options-menu item by its id name, or by its title where it has no id name. */
	public boolean menu(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		android.view.Menu options = shadowOf(current()).getOptionsMenu();
		for (int i = 0; id == 0 && options != null && i < options.size(); i++) {
			if (name.contentEquals(String.valueOf(options.getItem(i).getTitle()))) {
				id = options.getItem(i).getItemId();
			}
		}
		if (id != 0) {
			// the screen's handler may answer false and still have acted
			shadowOf(current()).clickMenuItem(id);
		}
		pump(300);
		return id != 0;
	}

	/** The current screen as text: the activity's name, then each shown view's id name and text. */
	public String screen() {
		if (current() == null) {
			return "(no activity: the app has closed)";
		}
		StringBuilder sb = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
		CharSequence title = current().getTitle();
		if (title != null) {
			sb.append("title: ").append(title).append('\n');
		}
		dump(root(), sb, 0);
		return sb.toString();
	}

	private void dump(View v, StringBuilder sb, int depth) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		String idName = "";
		if (v.getId() > 0) {
			try {
				idName = v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				idName = "";
			}
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		if (!idName.isEmpty() || !text.isEmpty()) {
			for (int i = 0; i < depth; i++) {
				sb.append(' ');
			}
			sb.append(v.getClass().getSimpleName());
			if (!idName.isEmpty()) {
				sb.append(" #").append(idName);
			}
			if (!text.isEmpty()) {
				sb.append(" \"").append(text.replace('\n', ' ')).append('"');
			}
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), sb, depth + 1);
			}
		}
	}
}

package com.zl.bulogame.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: starts activities as the app asks for them, keeps the back
 * stack, runs the main looper while the app's network threads answer, and reads the screen as text.
 * Used by the tests and by the start command (StartHost).
 */
public class Host {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public Host launch(Class<? extends Activity> launcher) {
		backend.Backend.start();
		stack.add(Robolectric.buildActivity(launcher, new Intent(Intent.ACTION_MAIN)).setup());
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
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs until check holds or ms pass; returns whether it held. */
	public boolean waitFor(long ms, java.util.function.BooleanSupplier check) {
		for (long t = 0; t <= ms; t += 100) {
			pump(100);
			if (check.getAsBoolean()) {
				return true;
			}
		}
		return false;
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
			if (intent.getComponent() == null) {
				intent.setComponent(intent.resolveActivity(app.getPackageManager()));
			}
			if (intent.getComponent() == null) {
				System.err.println("host: nothing answers " + intent);
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				if (!stack.isEmpty() && !current().isFinishing()) {
					stack.get(stack.size() - 1).pause().stop();
				}
				stack.add(Robolectric.buildActivity(cls, intent).setup());
			} catch (ClassNotFoundException e) {
				System.err.println("host: no activity " + intent.getComponent());
			}
		}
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

	private View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			return d.getWindow().getDecorView();
		}
		return current().getWindow().getDecorView();
	}

	/** Finds a shown view by id name or by its text. */
	public View find(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		View v = id == 0 ? null : root().findViewById(id);
		if (v == null || !v.isShown()) {
			v = findText(root(), name);
		}
		return v;
	}

	private View findText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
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

	public void back() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			d.onBackPressed();
		} else {
			Activity a = current();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		pump(300);
	}

	public boolean menu(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		boolean done = id != 0 && shadowOf(current()).clickMenuItem(id);
		pump(300);
		return done;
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
		if (!v.isShown()) {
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

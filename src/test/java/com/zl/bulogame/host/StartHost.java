package com.zl.bulogame.host;

import android.content.Intent;

import com.zl.bulogame.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command's host: launches SplashScreen against the backend stand-in (the services the
 * app starts run too, and have a moment to finish once it closes) and reads typed lines from
 * standard input, printing the screen after each. Lines:
 * tap NAME | type NAME TEXT | swipe [back] | back | menu NAME | wait [MS] | push JSON (a push payload)
 * | notification (taps the newest status-bar notification) | scroll [back] (a shown list to its end, or a screen back) | screen | quit
 * | open SCREEN [key=value ...] (a screen of com.zl.bulogame.ui that nothing in the app opens, as the manifest allows;
 * an int value goes as an int extra, any other as a String)
 * (NAME is a view's id name or its text; for menu, an item's id name or title). Run by the start script through JUnitCore; surefire's
 * test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
	/** The toast last printed (a new one is printed once, before the screen). */
	private android.widget.Toast lastToast;

	/** A screen of com.zl.bulogame.ui by its class name, with extras as "key=value ..." (an int where the value is one, else a String). */
	static Intent intent(String screen, String extras) {
		Intent intent = new Intent().setClassName("com.zl.bulogame.jiankang", "com.zl.bulogame.ui." + screen);
		for (String pair : extras.trim().split("\\s+")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				try {
					intent.putExtra(kv[0], Integer.parseInt(kv[1]));
				} catch (NumberFormatException e) {
					intent.putExtra(kv[0], kv[1]);
				}
			}
		}
		return intent;
	}

	@Test
	public void run() throws Exception {
		Host host = new Host().launch(SplashScreen.class);
		host.pump(2000);
		System.out.println(host.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].isEmpty()) {
				continue;
			}
			try {
				switch (w[0]) {
				case "tap":
					String name = line.trim().substring(3).trim(); // a text may hold spaces
					System.out.println(host.tap(name) ? "tapped " + name : "no view " + name);
					break;
				case "type":
					System.out.println(host.type(w[1], w.length > 2 ? w[2] : "") ? "typed" : "no field " + w[1]);
					break;
				case "swipe":
					System.out.println(host.swipe(w.length < 2 || !"back".equals(w[1])) ? "swiped" : "no pager");
					break;
				case "back":
					host.back();
					break;
				case "menu":
					System.out.println(host.menu(w[1]) ? "picked " + w[1] : "no menu item " + w[1]);
					break;
				case "scroll":
					if (w.length > 1 && "back".equals(w[1])) {
						System.out.println(host.scrollBack() ? "scrolled back" : "no list");
					} else {
						System.out.println(host.scrollToEnd() ? "scrolled to the end" : "no list");
					}
					break;
				case "push":
					host.push(line.trim().substring(4).trim());
					System.out.println("pushed");
					break;
				case "notification":
					System.out.println(host.tapNotification() ? "opened notification" : "no notification");
					break;
				case "wait":
					host.pump(w.length > 1 ? Long.parseLong(w[1]) : 3000);
					break;
				case "screen":
					break;
				case "open":
					host.open(intent(w[1], w.length > 2 ? w[2] : ""));
					break;
				case "quit":
					return;
				default:
					System.out.println("lines: tap NAME | type NAME TEXT | swipe [back] | back | menu NAME | wait [MS] | push JSON | notification | scroll [back] | open SCREEN [key=value ...] | screen | quit");
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
				e.printStackTrace();
			}
			android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
			if (toast != null && toast != lastToast) {
				lastToast = toast;
				System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
			System.out.println(host.screen());
			if (host.current() == null) {
				host.pump(3000); // the services the app started on its way out still do their work
				return;
			}
		}
	}
}

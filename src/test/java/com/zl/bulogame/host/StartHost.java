package com.zl.bulogame.host;

import com.zl.bulogame.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command's host: launches SplashScreen against the backend stand-in and reads typed
 * lines from standard input, printing the screen after each. Lines:
 * tap NAME | type NAME TEXT | back | menu NAME | wait [MS] | screen | quit
 * (NAME is a view's id name or its text). Run by the start script through JUnitCore; surefire's
 * test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {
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
					System.out.println(host.tap(w[1]) ? "tapped " + w[1] : "no view " + w[1]);
					break;
				case "type":
					System.out.println(host.type(w[1], w.length > 2 ? w[2] : "") ? "typed" : "no field " + w[1]);
					break;
				case "back":
					host.back();
					break;
				case "menu":
					System.out.println(host.menu(w[1]) ? "picked " + w[1] : "no menu item " + w[1]);
					break;
				case "wait":
					host.pump(w.length > 1 ? Long.parseLong(w[1]) : 3000);
					break;
				case "screen":
					break;
				case "quit":
					return;
				default:
					System.out.println("lines: tap NAME | type NAME TEXT | back | menu NAME | wait [MS] | screen | quit");
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			System.out.println(host.screen());
			if (host.current() == null) {
				return;
			}
		}
	}
}

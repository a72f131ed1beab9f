/*
 * Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), written for this project.
 * The app calls this class under the name j: a/b(Context) report a page resume/pause,
 * a/b(Context, String) begin/end a named page. Nothing is recorded; the calls are logged.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class j {

	/** Page resumed. */
	public static void a(Context context) {
		Log.d(StatService.TAG, "resume " + context);
	}

	/** Page paused. */
	public static void b(Context context) {
		Log.d(StatService.TAG, "pause " + context);
	}

	/** Begin tracking a named page. */
	public static void a(Context context, String page) {
		StatService.trackBeginPage(context, page);
	}

	/** End tracking a named page. */
	public static void b(Context context, String page) {
		StatService.trackEndPage(context, page);
	}
}

/*
 * Stand-in for the Weibo Android SDK (com.weibo.net), written for this project, under the name q
 * that the app's code uses: a loading dialog, whose a() is the dialog shown.
 */
package com.weibo.net;

import android.app.Dialog;
import android.content.Context;

public class q {

	private final Dialog dialog;

	public q(Context context) {
		dialog = new Dialog(context);
	}

	public Dialog a() {
		return dialog;
	}
}

/*
 * Broadcast receiver whose onReceive only reads the intent's extras and keeps the context in a
 * field; it dispatches nothing.
 */
package com.zl.bulogame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JPushReceiver extends BroadcastReceiver {
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getExtras();

		this.context = context;
	}


}

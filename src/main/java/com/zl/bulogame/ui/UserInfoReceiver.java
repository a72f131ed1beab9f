/*
 * Broadcast receiver that reacts only to the UPDATE_USERINFO action, and then just prints a line
 * to standard output.
 */
package com.zl.bulogame.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserInfoReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		if ("com.zl.bulogame.action.UPDATE_USERINFO".equals(intent.getAction())) {
			System.out.println("=========用户更新广播========");
		}
	}

}

/*
 * Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android), written for this
 * project, under the name i that the app's code uses: reads a value (such as "ACCESS_TOKEN" or
 * "OPEN_ID") that the Weibo sign-in keeps in its preferences; "" when none is kept.
 */
package com.tencent.weibo.sdk.android.a.b;

import android.content.Context;

public class i {

	public static String a(Context context, String key) {
		return context.getSharedPreferences("tencent_weibo_stand_in", Context.MODE_PRIVATE)
				.getString(key, "");
	}
}

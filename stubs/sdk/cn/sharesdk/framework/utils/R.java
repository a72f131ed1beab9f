/*
 * Stand-in for ShareSDK (cn.sharesdk), written for this project: finds a string resource of the
 * app by its name.
 */
package cn.sharesdk.framework.utils;

import android.content.Context;

public class R {

	/** The id of the app's string resource of that name, or 0 when it has none. */
	public static int getStringRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}

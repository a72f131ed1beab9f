/*
 * Small helpers: a toast with an optional duration, a blank-string test and a check for an http,
 * https or file URL.
 */
package com.zl.bulogame.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * 弹出提示; duration 可省, 省略时为 Toast.LENGTH_SHORT.
	 */
	public static void show(Context context, CharSequence text, int... duration) {
		// Only the first extra argument is used; any further ones are ignored.
		Toast.makeText(context, text, duration.length > 0 ? duration[0] : Toast.LENGTH_SHORT).show();
	}

	public static boolean isNotEmpty(String str) {
		// A string of only whitespace counts as empty, as does null.
		return !TextUtils.isEmpty(str) && str.trim().length() > 0;
	}

	/** 是否为可直接加载的地址 (http, https 或 file) */
	public static boolean isValidUrl(String url) {
		// matches must cover the whole string, so at least one character has to follow "://".
		return url != null && url.matches("^(https?|file)://.+");
	}
}

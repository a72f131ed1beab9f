/*
 * Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), written for this project.
 * The real service can't be had: this one records nothing and only logs the calls.
 */
package com.tencent.stat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class StatService {

	static final String TAG = "StatService";

	public static boolean startStatService(Context context, String appKey, String sdkVersion)
			throws MtaSDkException {
		if (context == null || TextUtils.isEmpty(appKey)) {
			throw new MtaSDkException("no context or app key");
		}
		Log.d(TAG, "start " + appKey + " " + sdkVersion);
		return true;
	}

	public static void trackBeginPage(Context context, String page) {
		Log.d(TAG, "begin page " + page);
	}

	public static void trackEndPage(Context context, String page) {
		Log.d(TAG, "end page " + page);
	}
}

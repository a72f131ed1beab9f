/*
 * Stand-in for the GeTui push SDK (com.igexin.sdk), written for this project. No push service can
 * be had, so this plays its part on the device: initialize() gives this install a client id (kept
 * in its own preferences) and hands it to the app as the real SDK does, by a broadcast with a
 * Bundle whose int "action" is 10002 and whose "clientid" holds the id. deliver() hands a
 * transparent message to the app: "action" 10001 with "payload" bytes, "taskid" and "messageid".
 * Both broadcasts go to the app's own package with the action "com.igexin.sdk.action." + the
 * application's meta-data PUSH_APPID (the package name when it has none), which is what the
 * app's receiver registers for.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class PushManager {

	static final String TAG = "PushManager";

	private static final PushManager instance = new PushManager();

	private Context context;
	private String clientId;
	private Tag[] tags = new Tag[0];

	public static PushManager getInstance() {
		return instance;
	}

	public synchronized void initialize(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		SharedPreferences prefs = this.context.getSharedPreferences("igexin_stand_in",
				Context.MODE_PRIVATE);
		clientId = prefs.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", clientId).commit();
		}
		Bundle bundle = new Bundle();
		bundle.putInt("action", 10002);
		bundle.putString("clientid", clientId);
		send(this.context, bundle);
	}

	/** Returns 0, the success code, and keeps the tags. */
	public synchronized int setTag(Context context, Tag[] tags) {
		this.tags = tags == null ? new Tag[0] : tags.clone();
		Log.d(TAG, "setTag " + this.tags.length);
		return 0;
	}

	public synchronized Tag[] getTags() {
		return tags.clone();
	}

	/** Hands a transparent message to the app, as the push service would. */
	public static void deliver(Context context, byte[] payload) {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 10001);
		bundle.putByteArray("payload", payload);
		bundle.putString("taskid", UUID.randomUUID().toString());
		bundle.putString("messageid", UUID.randomUUID().toString());
		send(context, bundle);
	}

	/** The action the app's receiver is registered for. */
	@SuppressWarnings("deprecation")
	public static String action(Context context) {
		String appId = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("PUSH_APPID") != null) {
				appId = String.valueOf(info.metaData.get("PUSH_APPID"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "no package info", e);
		}
		return "com.igexin.sdk.action." + (appId != null ? appId : context.getPackageName());
	}

	private static void send(Context context, Bundle bundle) {
		Intent intent = new Intent(action(context));
		intent.setPackage(context.getPackageName());
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
}

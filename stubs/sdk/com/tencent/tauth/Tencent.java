/*
 * Stand-in for the Tencent QQ connect SDK (com.tencent.tauth), written for this project. QQ can't
 * be had; this is a sign-in stand-in: login() signs in at once and hands the listener's onComplete
 * a JSONObject with openid (kept for this install and app id), a fresh access_token and
 * expires_in (seconds). The session lasts until logout or expiry.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent extends d {

	private static final long EXPIRES_IN = 7776000L;
	private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

	private final String appId;
	private String accessToken;
	private long expiresAt;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = instances.get(appId);
		if (tencent == null) {
			tencent = new Tencent(appId);
			instances.put(appId, tencent);
		}
		return tencent;
	}

	public synchronized boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresAt;
	}

	/** Returns 0 once the listener has been told. */
	public int login(Activity activity, String scope, IUiListener listener) {
		SharedPreferences prefs = activity.getSharedPreferences("tauth_stand_in",
				Context.MODE_PRIVATE);
		String openId = prefs.getString("openid_" + appId, null);
		if (openId == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			prefs.edit().putString("openid_" + appId, openId).commit();
		}
		JSONObject response = new JSONObject();
		synchronized (this) {
			accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000L;
			try {
				response.put("ret", 0);
				response.put("openid", openId);
				response.put("access_token", accessToken);
				response.put("expires_in", String.valueOf(EXPIRES_IN));
			} catch (JSONException e) {
				listener.onError(new UiError(-1, e.getMessage(), null));
				return 0;
			}
		}
		listener.onComplete(response);
		return 0;
	}

	public synchronized void logout(Context context) {
		accessToken = null;
		expiresAt = 0;
	}
}

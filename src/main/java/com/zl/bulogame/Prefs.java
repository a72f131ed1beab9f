/*
 * Reads and writes single settings in the app's default SharedPreferences. Each call fetches the
 * store through prefs() with the Context that ContextHolder holds, so ContextHolder must be set
 * before the first call. Every put commits at once on the calling thread and returns only after
 * the write. resetPreferences wipes every key except those in DEVICE_KEYS.
 */
package com.zl.bulogame;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * 应用的键值设置, 存在默认的 SharedPreferences 里. 所用的 Context 来自 ContextHolder, 由启动流程设置.
 */
public class Prefs {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ContextHolder.getContext());
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	/** 设备自身的设置 (首次运行、引导页、推送 client id、位置), 换用户时保留 */
	private static final List<String> DEVICE_KEYS = Arrays.asList("first_running", "key_show_guide", "gt_cid_name",
			"latitude", "longitude", "key_last_location_time", "key_location_province",
			"key_location_city", "key_location_address");

	/** 清空登录用户的设置 (注册、登录、退出登录时), 保留设备自身的设置 */
	public static void resetPreferences() {
		// One editor collects every removal and a single commit applies them, so the key set read
		// from getAll() is not changed while it is walked. For example, stored keys latitude and
		// uid leave latitude and remove uid.
		SharedPreferences.Editor editor = prefs().edit();
		for (String key : prefs().getAll().keySet()) {
			if (!DEVICE_KEYS.contains(key)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}
}

package com.zl.bulogame;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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

	/** 清空全部设置 (退出登录时) */
	public static void resetPreferences() {
		prefs().edit().clear().commit();
	}
}

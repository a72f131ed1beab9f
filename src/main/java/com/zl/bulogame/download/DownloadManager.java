package com.zl.bulogame.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the state of every download the app started, by URL, in its own preferences file, so a
 * finished file is known as finished after a restart too. DownloadTask writes it.
 */
public class DownloadManager {

	private static final String STORE_NAME = "download_info";

	private final SharedPreferences store;

	public DownloadManager(Context context) {
		store = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
	}

	/** The last known state of the download of url, or null when it was never started. */
	public DownloadInfo getDownloadInfo(String url) {
		if (url == null) {
			return null;
		}
		String json = store.getString(url, null);
		return json == null ? null : DownloadInfo.fromJson(json);
	}

	void save(DownloadInfo info) {
		store.edit().putString(info.getUrl(), info.toJson()).commit();
	}
}

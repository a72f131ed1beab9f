package com.zl.bulogame.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zl.bulogame.download.DownloadInfo;
import com.zl.bulogame.download.DownloadManager;
import com.zl.bulogame.download.DownloadTask;

import java.io.File;

/**
 * New version of the app. The caller fills url, fileName and description from the version check
 * (preload/vcv2) and calls start() when isNewVersion says the offered version is newer: a dialog
 * shows what is new and, when confirmed, DownloadTask fetches the package into the "apk" storage
 * folder. Installing it is left to the user.
 */
public class ApkUpdater {

	private static final String TAG = "ApkUpdater";

	private final Context context;

	/** Where the new package is downloaded from. */
	public String url;
	/** Name of the package file, the last part of url. */
	public String fileName;
	/** What is new in this version, shown in the dialog. */
	public String description;

	public ApkUpdater(Context context) {
		this.context = context;
	}

	/**
	 * True when newVersion is later than currentVersion, comparing the dot-separated numbers in
	 * order, so "1.2.10" is newer than "1.2.9" and "1.3" is newer than "1.2.9".
	 */
	public static boolean isNewVersion(String currentVersion, String newVersion) {
		if (newVersion == null || newVersion.trim().length() == 0) {
			return false;
		}
		if (currentVersion == null || currentVersion.trim().length() == 0) {
			return true;
		}
		String[] current = currentVersion.trim().split("\\.");
		String[] latest = newVersion.trim().split("\\.");
		int n = Math.max(current.length, latest.length);
		for (int i = 0; i < n; i++) {
			int c = i < current.length ? number(current[i]) : 0;
			int l = i < latest.length ? number(latest[i]) : 0;
			if (l != c) {
				return l > c;
			}
		}
		return false;
	}

	private static int number(String part) {
		String digits = part.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	/** Asks whether to update now; on yes the package is downloaded in the background. */
	public void start() {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage(description == null ? "" : description)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private void download() {
		if (url == null || url.length() == 0) {
			return;
		}
		String name = fileName == null || fileName.length() == 0 ? "update.apk" : fileName;
		File file = new File(AppUtil.getStorageDir(context, "apk"), name);
		DownloadInfo info = new DownloadManager(context).getDownloadInfo(url);
		if (info != null && info.getStatus() == DownloadInfo.STATUS_COMPLETE && file.exists()) {
			ToastUtil.show(context, "新版本已下载到" + file.getAbsolutePath());
			return;
		}
		Logger.log(TAG, "下载新版本 " + url);
		new DownloadTask(context, url, description, "新版本", file.getAbsolutePath()).start();
		ToastUtil.show(context, "正在后台下载新版本");
	}
}

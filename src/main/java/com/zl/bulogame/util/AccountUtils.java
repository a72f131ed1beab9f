package com.zl.bulogame.util;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

/**
 * 本机保存的账号资料: 本地头像缓存文件.
 */
public class AccountUtils {

	/** 本地头像缓存文件 (可能还不存在) */
	public static File getFaceFile(Context context) {
		return new File(AppUtil.getStorageDir(context, "face"), "face.jpg");
	}

	/** 本地头像的路径; 没有缓存时为 "" */
	public static String getFacePath(Context context) {
		File face = getFaceFile(context);
		return face.exists() ? face.getPath() : "";
	}

	/** 退出账号时清除本机的账号资料 */
	public static void clearAccount(Context context) {
		getFaceFile(context).delete();
	}

	/** 退出应用 (账号保持登录): 撤下应用发出的通知 */
	public static void logout(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}

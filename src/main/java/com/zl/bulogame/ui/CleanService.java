package com.zl.bulogame.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Started at launch: keeps the folders of picked pictures, voice downloads and recordings under
 * their size limits by deleting their oldest files first (FileModifiedComparator order), then
 * stops itself.
 */
public class CleanService extends Service {

	private static final String TAG = "CleanService";

	/** Folder names under AppUtil.getStorageDir and the bytes each may keep. */
	private static final String[] FOLDERS = { "temp_pic", "audio", "record" };
	private static final long[] LIMITS = { 5L * 1024 * 1024, 2L * 1024 * 1024, 2L * 1024 * 1024 };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		ThreadPool.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < FOLDERS.length; i++) {
					trim(AppUtil.getStorageDir(getApplicationContext(), FOLDERS[i]), LIMITS[i]);
				}
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	static void trim(String path, long limit) {
		File[] array = new File(path).listFiles();
		if (array == null) {
			return;
		}
		List<File> files = new ArrayList<File>(Arrays.asList(array));
		Collections.sort(files, new FileModifiedComparator());
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		for (File file : files) {
			if (size <= limit) {
				break;
			}
			long length = file.length();
			if (file.isFile() && file.delete()) {
				size -= length;
				Logger.log(TAG, "删除文件" + file.getName());
			}
		}
	}
}

package com.zl.bulogame.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Records one user action (a screen's resume or pause) as a line of the behaviour log,
 * report/behavious.log, which ReportService uploads and empties. The line is
 * AppUtil.buildSignatureString(context, source, format, now). Runs on the single executor, so
 * lines are appended one at a time.
 */
class AsyncExecuteTask implements Runnable {

	private static final String TAG = "AsyncExecuteTask";

	private final Context context;
	private final String source;
	private final String format;

	AsyncExecuteTask(Context context, String source, String format) {
		this.context = context;
		this.source = source;
		this.format = format;
	}

	@Override
	public void run() {
		String line = AppUtil.buildSignatureString(context, source, format, System.currentTimeMillis());
		File file = new File(AppUtil.getStorageDir(context, "report"), "behavious.log");
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.write(line);
			writer.write("\n");
			writer.flush();
		} catch (IOException e) {
			Logger.log(TAG, "写入用户行为失败 " + e);
		} finally {
			AppUtil.closeQuietly(writer);
		}
	}
}

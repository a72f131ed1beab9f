/*
 * Runs one download on its own thread from start to end. It saves and broadcasts the downloading
 * state, opens an HTTP connection, streams the body into the .tmp file, renames that over the
 * target, then saves and broadcasts the final state. DownloadManager is written only at start,
 * completion or failure, so the received count stored there does not move during progress. A
 * Thread starts only once, so a retry needs a new task.
 */
package com.zl.bulogame.download;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zl.bulogame.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file on its own thread. It first writes path + ".tmp" and renames it to
 * path when complete, so a file at path is always whole. Its state goes to DownloadManager, and
 * each step is broadcast as com.zl.bulogame.action.DOWNLOAD_START, DOWNLOAD_PROGRESS,
 * DOWNLOAD_COMPLETE or DOWNLOAD_SUSPEND (on failure) with the extras url, total, receive and
 * complete.
 */
public class DownloadTask extends Thread {

	public static final String ACTION_START = "com.zl.bulogame.action.DOWNLOAD_START";
	public static final String ACTION_PROGRESS = "com.zl.bulogame.action.DOWNLOAD_PROGRESS";
	public static final String ACTION_COMPLETE = "com.zl.bulogame.action.DOWNLOAD_COMPLETE";
	public static final String ACTION_SUSPEND = "com.zl.bulogame.action.DOWNLOAD_SUSPEND";

	private static final String TAG = "DownloadTask";
	private static final long PROGRESS_INTERVAL = 300;

	private final Context context;
	private final DownloadManager manager;
	private final DownloadInfo info;

	/**
	 * Arguments come in a different order from DownloadInfo's constructor: description before
	 * title, and path last.
	 */
	public DownloadTask(Context context, String url, String description, String title, String path) {
		super("DownloadTask");
		this.context = context.getApplicationContext();
		this.manager = new DownloadManager(this.context);
		this.info = new DownloadInfo(url, path, title, description);
	}

	@Override
	public void run() {
		File file = new File(info.getPath());
		File tmp = new File(info.getPath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Saved before connecting, so a reader of DownloadManager sees the download as running
			// while it waits for the server.
			info.setStatus(DownloadInfo.STATUS_DOWNLOADING);
			manager.save(info);
			broadcast(ACTION_START, false);

			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			// Any final status other than 200 goes to the failure branch as an IOException.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			// getContentLength gives -1 when the server sends no length; that value stays in total
			// until completion replaces it.
			info.setTotal(conn.getContentLength());
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			long received = 0;
			long lastBroadcast = SystemClock.uptimeMillis();
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				received += len;
				info.setReceived(received);
				long now = SystemClock.uptimeMillis();
				// Progress goes out at most once per 300 ms on the uptime clock; bytes read after
				// the last one are reported only by the complete broadcast.
				if (now - lastBroadcast >= PROGRESS_INTERVAL) {
					lastBroadcast = now;
					broadcast(ACTION_PROGRESS, false);
				}
			}
			// Closed before the rename so every written byte is in the file, and nulled so the
			// finally block does not close it a second time.
			out.close();
			out = null;
			// An older file at path is removed first, since renameTo can fail while the target
			// exists.
			if (file.exists()) {
				file.delete();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("rename failed: " + file);
			}
			if (info.getTotal() <= 0) {
				info.setTotal(received);
			}
			info.setStatus(DownloadInfo.STATUS_COMPLETE);
			manager.save(info);
			Logger.log(TAG, "下载完成 " + info.getUrl());
			broadcast(ACTION_COMPLETE, true);
		} catch (IOException e) {
			Logger.log(TAG, "下载失败 " + info.getUrl() + ": " + e);
			// Partial data is thrown away; the next attempt starts again from byte 0.
			tmp.delete();
			info.setStatus(DownloadInfo.STATUS_SUSPEND);
			manager.save(info);
			broadcast(ACTION_SUSPEND, false);
		} finally {
			close(out);
			close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void broadcast(String action, boolean complete) {
		Intent intent = new Intent(action);
		// Limited to this app's package, so only its own receivers get the broadcast.
		intent.setPackage(context.getPackageName());
		intent.putExtra("url", info.getUrl());
		intent.putExtra("total", info.getTotal());
		intent.putExtra("receive", info.getReceived());
		intent.putExtra("complete", complete);
		context.sendBroadcast(intent);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}

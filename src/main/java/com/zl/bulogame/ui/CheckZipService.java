/*
 * On creation, the service fetches a JSON config holding a zip's md5 and url, and compares that
 * md5 with the one saved in md5.log under the ZipCache directory. If they differ, md5Exist stores
 * the new value in mPendingMd5 and downloadZip fetches the archive. On a pool thread, the
 * downloaded bytes are hashed and checked against mPendingMd5, then written to face.zip and
 * unzipped. The md5 is then saved and a completion broadcast is sent. md5Exist must run before
 * downloadZip, because the download path reads the field it sets.
 */
package com.zl.bulogame.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.HashUtil;
import com.zl.bulogame.util.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

public class CheckZipService extends Service {

	/**
	 * Set by md5Exist when md5.log is missing or holds a different value; read later on a
	 * ThreadPool thread to verify the download and to persist the new value.
	 */
	private String mPendingMd5;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The check runs from onCreate rather than onStartCommand, so repeated start requests
		// while the service is alive do not start a second check.
		checkZip();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info("CheckZipService", "检查zip服务销毁");
	}
	
	/**
	 * 查看md5是否是在本地已经存在
	 * 
	 * @param md5
	 *            待检测值
	 * @return 如果存在则返回 <code>true</code>
	 */
	final boolean md5Exist(String md5) throws IOException {
		boolean result = false;
		File file;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			String dir = AppUtil.getStorageDir(getApplicationContext(),
					"ZipCache");
			// The same file is rewritten by saveMd5, so this reads back the last md5 whose zip was
			// unzipped.
			file = new File(dir, "/md5.log");
			if (!file.exists()) {
				// A missing log is created empty and counts as a mismatch, so the first run always
				// downloads.
				file.createNewFile();
				mPendingMd5 = md5;
				return result;
			}
			StringWriter content = new StringWriter();
			String line;
			reader = new BufferedReader(new FileReader(file));
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so the single line written by saveMd5
				// compares as the bare md5 string.
				content.append(line);
			}
			// The comparison is exact and case-sensitive, unlike the case-insensitive hash check
			// in downloadZip.
			if (!md5.equals(content.toString())) {
				mPendingMd5 = md5;
				return result;
			}
			return true;
		} finally {
			AppUtil.closeQuietly(writer);
			AppUtil.closeQuietly(reader);
		}
	}
	/**
	 * 检查是否是最新的zip文件
	 */
	private void checkZip() {
		SingtonAsyncHttpClient.getInstance().get(
				"https://api.server.example/staticconfig/discuzuserface.html",
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						// A network failure ends the service with nothing downloaded or changed.
						stopSelf();
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// getString and getInt throw JSONException on missing keys; the catch
							// below logs it and stops the service.
							String message = response.getString("msg");
							int reqStatus = response.getInt("ret");
							Logger.info("CheckZipService", "检查zip服务器reqStatus = "
									+ reqStatus);
							Logger.info("CheckZipService", "检查zip服务器msg = "
									+ message);
							if (reqStatus == 0) {
								JSONObject obj = response
										.getJSONObject("result");
								final String md5 = obj.getString("md5");
								final String url = obj.getString("url");
								Logger.info("CheckZipService", "zip下载url " + url);
								// This also sets mPendingMd5 on a mismatch; an IOException reading
								// the log lands in the catch and stops the service.
								if (!md5Exist(md5)) {
									// 下载zip
									Logger.info("CheckZipService", "md5不一致, 下载头像");
									downloadZip(url);
								} else {
									Logger.info("CheckZipService", "md5一致, 结束进程");
									stopSelf();
								}
							} else {
								stopSelf();
							}
						} catch (Exception e) {
							Logger.log(e);
							stopSelf();
						}
					}
				});
	}

	/**
	 * 下载zip文件
	 */
	final void downloadZip(String url) {
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		// The handler accepts only responses whose content type is in this list.
		client.get(url, new BinaryHttpResponseHandler(new String[] {
				"application/zip", "image/png", "image/jpeg" }) {

			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// This runs after both success and failure, so the service is stopped in either
				// case.
				stopSelf();
				Logger.info("CheckZipService", "结束下载zip服务");
			}

			@Override
			public void onSuccess(int paramInt, final byte[] paramArrayOfByte) {
				// An empty body is ignored; md5.log is left unchanged, so the next check tries
				// again.
				if (paramArrayOfByte == null || paramArrayOfByte.length < 1) {
					return;
				}
				// Hashing, writing and unzipping run on the pool thread instead of the response
				// callback.
				ThreadPool.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The case-insensitive match means the config may send the hash in
							// upper or lower case hex.
							if (!HashUtil.hash(paramArrayOfByte).equalsIgnoreCase(mPendingMd5)) {
								Logger.info("CheckZipService", "zip的md5与配置不一致, 不解压");
								return;
							}
							final String path = saveZip(paramArrayOfByte);
							AppUtil.unzipFile(path);
							// An IOException from saving or unzipping skips this line, so md5.log
							// keeps the old value and the next check downloads again.
							saveMd5(mPendingMd5);
							Intent intent = new Intent(
									"com.zl.bulogame.jiankang.action.ACTION_ZIP_DOWNLOAD_COMPLETE");
							sendBroadcast(intent);
						} catch (IOException e) {
							Logger.log(e);
						}
					}
				});
			}

		});
	}

	/**
	 * 下载的二进制流缓存到本地磁盘
	 * 
	 * @param data
	 *            zip文件数据流
	 * @return 返回文件路径
	 */
	final String saveZip(byte[] data) throws IOException {
		// FileOutputStream truncates face.zip, so each download replaces the previous archive.
		Logger.info("CheckZipService", "缓存zip");
		String dir = AppUtil.getStorageDir(getApplicationContext(),
				"ZipCache");
		File file = new File(dir, "/face.zip");
		if (!file.exists()) {
			file.createNewFile();
		}
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(file));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * FileWriter without append truncates md5.log, leaving just this one md5 with no newline,
	 * which is what md5Exist expects.
	 */
	private void saveMd5(String md5) throws IOException {
		String dir = AppUtil.getStorageDir(getApplicationContext(),
				"ZipCache");
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(
				dir, "/md5.log")));
		try {
			writer.write(md5);
		} finally {
			writer.close();
		}
	}
}

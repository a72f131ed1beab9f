/*
 * Uploads crash logs, behaviour logs and an activation ping, one after another, each time the
 * service is started. onStartCommand hands reportError to the shared thread pool. reportError
 * either posts the text of err.log with device details or skips the upload, and on its normal
 * paths reportBehaviour runs next. reportBehaviour likewise leads to reportActive, which sends the
 * final GET. Each step starts the next from its request's onFinish callback or from an early
 * return, so the uploads run in sequence rather than in parallel.
 */
package com.zl.bulogame.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.Prefs;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ReportService extends Service {

	String tag = "ReportService";
	
	
	AsyncHttpClient httpClient;

	public ReportService() {
		super();
		// Assigned in the constructor, so the client is ready before any start command reaches the
		// worker thread.
		httpClient = SingtonAsyncHttpClient.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * 上报用户基本信息
	 */
	final void reportActive(){
		
		// The query is built by plain concatenation with no URL encoding, so each value goes in
		// exactly as the helper returns it.
		String url = "http://api.example/prism/activateReport?uid=" 
				+ Global.get().getUid() + "&marketid=health_secret_315&packname="
				+ AppUtil.getPackageName(getApplicationContext()) + "&imei=" 
				+ AppUtil.getDeviceId2(getApplicationContext()) + "&version="
				+ AppUtil.getVersionName(getApplicationContext()) + "&mac=" 
				+ AppUtil.getDeviceToken(getApplicationContext());
		
		
		// Last link of the chain, reached from reportBehaviour's early returns or from its
		// upload's onFinish.
		httpClient.get(url, new SyncJsonHandler(){

			@Override
			public void onFinish() {
				Logger.log(tag, "上报活跃用户统计完毕,结束上报服务");
			}
			
		});
	}
	/**
	 * 汇集上报用户的操作行为
	 */
	final void reportBehaviour(){
		
		FileReader reader = null;
		FileWriter writer = null;
		try {
			
			//判断用户是否为第一次下载并安装
			boolean isFirstRun = Prefs.getBoolean("first_running", true);
			String data = null;
			String dir = AppUtil.getStorageDir(getApplicationContext(), "report");
			final File file = new File(dir+"/behavious.log");
			
			// On the first run no log is read: the flag is cleared and the string built by
			// buildSignatureString from the tag, "firstRun" and the current time is uploaded
			// instead. Later runs send the log file's whole text.
			if(!isFirstRun){
				// A missing or empty log skips the upload but still sends the activation report,
				// so reportActive is reached on each normal path.
				if(!file.exists()){
					Logger.log(tag, "不存在用户行为log文件");
					reportActive();
					return;
				}
				
				reader = new FileReader(file);
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[1024];
				int len;
				// Reads 1024 chars at a time until read returns -1, so a log of any length ends up
				// in one string.
				while((len = reader.read(buffer)) != -1){
					builder.append(buffer, 0, len);
				}
				
				data = builder.toString();
				if(builder.toString() == null || "".equals(builder.toString())){
					Logger.log(tag, "无用户行为log");
					reportActive();
					return;
				}
			}else{
				// The flag is cleared before the upload starts, so a failed first-run upload is
				// not sent again on a later start.
				Prefs.putBoolean("first_running", false);
				data = AppUtil.buildSignatureString(getApplicationContext(), tag, "firstRun", System.currentTimeMillis());
			}
			
			Logger.log(tag, "上报用户行为数据" + data);
			RequestParams params = new RequestParams("data", data);
			httpClient.post("http://api.example/dataupload/android_traffic_analysis.php", params, new SyncJsonHandler(){

				@Override
				public void onFinish() {
					file.exists();
					/*
					 * 上报活跃数据
					 */
					reportActive();
					
				}
				
			});
			
			
			// The log is truncated right after the request is queued, without waiting for its
			// outcome. Anything recorded afterwards starts a fresh log, and on a first run
			// FileWriter creates the file empty.
			writer = new FileWriter(file);
			writer.write("");
			writer.flush();
			
		} catch (Exception e) {
			Logger.log(e);
		}finally{
			// Both streams are closed here whichever branch ran; the early returns above also pass
			// through this block.
			try {
				if(reader != null){
					reader.close();
				}
				if(writer != null){
					writer.close();
				}
			} catch (IOException e) {
				Logger.log(e);
			}
		}

	}

	final void reportError() throws IOException {
		Logger.log(tag, "IMEI = " + AppUtil.getDeviceId2(getApplicationContext()));
		Logger.log(tag, "MAC = " + AppUtil.getDeviceToken(getApplicationContext()));
		Logger.log(tag, "厂商 = " + AppUtil.getManufacturer());
		Logger.log(tag, "型号 = " + AppUtil.getModel());
		Logger.log(tag, "系统 = " + AppUtil.getOsRelease());
		Logger.log(tag, "设备ID = " +AppUtil.getAndroidId(getApplicationContext()));
		Logger.log(tag, "当前版本号 = " + AppUtil.getVersionName(getApplicationContext()));
		
		FileReader reader = null;
		try {
			String dir = AppUtil.getStorageDir(getApplicationContext(), "report");
			final File file = new File(dir+"/err.log");
			// With no crash log, or an empty one, the chain goes straight to the behaviour upload.
			if(!file.exists()){

				reportBehaviour();
				return;
			}

			reader = new FileReader(file);
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			int len;
			while((len = reader.read(buffer)) != -1){
				builder.append(buffer, 0, len);
			}

			if(builder.toString() == null || "".equals(builder.toString())){
				reportBehaviour();
				return;
			}

			// Device details are appended to the crash text, each on its own line, so the server
			// gets the log and its context in one data field.
			StringBuilder errInfo = builder.append("\n"+"IMEI = " + AppUtil.getDeviceId2(getApplicationContext()))
					.append("\n"+ "MAC = " + AppUtil.getDeviceToken(getApplicationContext()))
					.append("\n"+"厂商 = " + AppUtil.getManufacturer())
					.append("\n"+"型号 = " + AppUtil.getModel())
					.append("\n"+"系统 = " + AppUtil.getOsRelease())
					.append("\n"+"设备ID = " +AppUtil.getAndroidId(getApplicationContext()))
					.append("\n"+"当前版本名 = " + AppUtil.getVersionName(getApplicationContext()))
					.append("\n"+"当前版本号 = " + AppUtil.getVersionCode(getApplicationContext()));
			
			Logger.log(tag, "上报异常数据");
			
			RequestParams params = new RequestParams("data", errInfo.toString());
			httpClient.post("http://api.example/dataupload/android_collapse.php", params, new SyncJsonHandler(){

				@Override
				public void onFinish() {
					// onFinish runs after success or failure, so the crash log is deleted, and the
					// behaviour upload begins, only once the request has ended.
					if(file.exists()){
						file.delete();
					}
					reportBehaviour();
					Logger.log(tag, "上报异常数据完毕,开始行为数据上报");
				}
				
			});
		}finally{
			// Closes the reader on every exit, including the early returns; an IOException here
			// propagates to the runnable in onStartCommand, which logs it.
			if(reader != null){
				reader.close();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The whole chain starts off the main thread because reportError reads files before
		// sending any request.
		ThreadPool.getInstance().execute(new Runnable(){

			@Override
			public void run() {
				try {
					reportError();
				} catch (Exception e) {
					Logger.log(e);
				}
			}
			
		});
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log(tag, "上报服务销毁");
	}

}

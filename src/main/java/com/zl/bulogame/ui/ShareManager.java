/*
 * Shares a forum post to WeChat as a web-page link, sent either to a chat or to the timeline.
 * share fetches the post's share details from the tie_share endpoint with the session cookie. The
 * first fetch for a post goes through loadShareContent, which caches the parsed result in
 * shareModel and then requests again through share(ShareModel). That second response reaches
 * loadCallback, which stores it in shareData and downloads the avatar on the thread pool.
 * MyHandler then builds the WeChat request, using the avatar as the thumbnail, or the launcher
 * icon when the download fails; failures show a short-lived status-bar notification that
 * handleMessage cancels after a delay.
 */
package com.zl.bulogame.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.utils.UIHandler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zl.bulogame.jiankang.R;
import com.zl.bulogame.response.ShareDataHandler;
import com.zl.bulogame.task.ThreadPool;
import com.zl.bulogame.util.Logger;
import com.zl.bulogame.util.ViewUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Serves as the Handler.Callback for the delayed notification-cancel messages that
 * showNotification queues on UIHandler.
 */
public class ShareManager implements Handler.Callback {
	private static final String TAG = ShareManager.class.getSimpleName();
	private IWXAPI wxApi;
	private Context context;
	/**
	 * Created in the constructor, so its messages run on the Looper of the thread that built this
	 * object; the avatar task posts its result here.
	 */
	MyHandler handler;
	
	/**
	 * Parsed copy of the last share response; share(platform, ...) reuses it when both discuzId
	 * and tieId match.
	 */
	static class ShareModel {
		public String title;
		public String content;
		public String url;
		public String pic;
		public PlatformName platform;
		public String nickname;
		public String face;
		public int discuzId;
		public int tieId;
		public int userId;
	}
	
	public static class ShareData {
		public String title;
		public String content;
		public String url;
		public String pic;
		public String nickname;
		public String face;
		public int discuzId;
		public int userId;
		public int tieId;
		
		/**
		 * Returns null for a null or empty object; a missing key or a non-integer id throws
		 * JSONException instead of leaving a field unset.
		 */
		public static ShareData parse(JSONObject json) throws JSONException {
			if (json == null || json.length() <= 0) {
				return null;
			}
			ShareData data = new ShareData();
			data.url = json.getString("url");
			data.pic = json.getString("pic");
			data.title = json.getString("title");
			data.content = json.getString("content");
			data.nickname = json.getString("nickname");
			data.face = json.getString("face");
			data.discuzId = json.getInt("discuz_id");
			data.userId = json.getInt("user_id");
			data.tieId = json.getInt("tie_id");
			return data;
		}
	}
	
	public static enum PlatformName {		
		WECHAT_SESSION, WECHAT_TIMELINE;
	}
	
	/**
	 * Last successfully parsed post, used both as the cache and as the source of the avatar URL in
	 * face.
	 */
	ShareModel shareModel;
	/**
	 * Set by the latest loadCallback success and read by MyHandler once the avatar task finishes.
	 */
	ShareData shareData;
	OnShareListener shareListener;
	/**
	 * Platform of the latest share call, read when dispatching in loadCallback and when choosing
	 * the WeChat scene.
	 */
	PlatformName platform;
	private ShareDataHandler loadCallback;
	
	public interface OnShareListener {
		void onShareStart();
		void onShareFinish();
	}
	
	
	
	public ShareManager(Context context) {
		this.context = context;
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		// initHandler must run before any share call, since both request paths end in
		// share(ShareModel), which passes loadCallback.
		initHandler();
		handler = new MyHandler();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			NotificationManager nm = (NotificationManager) msg.obj;
			if (nm != null) {
				nm.cancel(msg.arg1);
			}
			break;
		default:
			break;
		}

		return false;
	}
	
	private String buildTransaction(final String type) {
        // Appends the current millisecond clock to type, so "webpage" becomes "webpage" followed
        // by the clock digits; with a null type the id is the clock value alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	public void  initHandler() {

        loadCallback = new ShareDataHandler() {
			
			@Override
			public void onStart() {
				if (shareListener != null) {
					shareListener.onShareStart();
				}
			}
			
			@Override
			public void onFinish() {
				if (shareListener != null) {
					shareListener.onShareFinish();
				}
			}

			@Override
			public void onError(Throwable e) {
				showNotification(2000, "分享失败");
			}

			@Override
			public void onLoadShareDataSuccess(ShareData data) {
				// Switches on the platform field from the latest share call, not on anything
				// carried in the response.
				switch (platform) {
				case WECHAT_SESSION:
				case WECHAT_TIMELINE:
					shareData = data;
					// Download the avatar off the main thread, then share on the handler
					ThreadPool.getInstance().execute(new Runnable() {
						
						@Override
						public void run() {
							// The avatar URL comes from the cached shareModel, not from the data
							// just received.
							String picUrl = shareModel.face;
							Bitmap bitmap = null;
							InputStream in = null;
							try {
								in = new URL(picUrl).openStream();
								// decodeStream returns null for data it cannot decode, which takes
								// the same 501 path as a network exception.
								bitmap = BitmapFactory.decodeStream(in);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (in != null) {
									try {
										in.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							// 501 means no bitmap and 502 carries the decoded bitmap in obj; both
							// end in shareToWeChat on the handler's thread.
							Message msg = handler.obtainMessage();
							if (bitmap == null) {
								// image load failed
								msg.what = 501;
							} else {
								// image load succeeded
								msg.what = 502;
								msg.obj = bitmap;
							}
							handler.sendMessage(msg);
							
						}
					});
					break;
				default:
					break;
				}
				
				
			}

			@Override
			public void onLoadShareDataFailure(int rspCode) {
			}
        	
		};
	}
	
	/**
	 * A matching cached model skips the parse step and requests the share data directly; otherwise
	 * loadShareContent fetches, caches and then calls share(ShareModel).
	 */
	public void share(PlatformName platform, int discuzId, int tieId, OnShareListener listener) {

		if (shareModel != null && shareModel.discuzId == discuzId && shareModel.tieId == tieId) {
			shareModel.platform = platform;
			share(shareModel);
		} else {
            loadShareContent(platform, String.valueOf(discuzId), String.valueOf(tieId));
		}
		// Both fields are stored after the request is issued; the callbacks and shareToWeChat read
		// them, so a later share call replaces what pending responses will use.
		this.platform = platform;
		this.shareListener = listener;

	}
	
	final void share(ShareModel model) {
		// Uses the shared client and attaches the cookie store from Global so the request carries
		// the login session.
		AsyncHttpClient httpClient = SingtonAsyncHttpClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("discuz_id", String.valueOf(model.discuzId));
		params.put("tie_id", String.valueOf(model.tieId));		
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://api.example/news/tie_share", params, loadCallback);
		
		Logger.debug(TAG, "url = http://api.example/news/tie_share?" + params);
	}
	
	/**
	 * Reads the nested result object; any missing key or wrong type returns null rather than a
	 * partly filled model.
	 */
	static ShareModel adapter(JSONObject response) {
        ShareModel data = new ShareModel();
        try {
            JSONObject json = response.getJSONObject("result");

            data.title = json.getString("title");
            data.content = json.getString("content");
            data.nickname = json.getString("nickname");
            data.face = json.getString("face");
            data.url = json.getString("url");
            data.pic = json.getString("pic");
            data.discuzId = json.getInt("discuz_id");
            data.tieId = json.getInt("tie_id");
            data.userId = json.getInt("user_id");
        } catch (JSONException e) {
        	e.printStackTrace();
        	return null;
        }
        return data;
    }
	
	class MyHandler extends Handler {
		private MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 501:
				shareToWeChat(shareData, null);
				break;
			case 502:
				shareToWeChat(shareData, (Bitmap) msg.obj);
				break;
			default:
				break;
			}
		}
		
	}
	
	private void loadShareContent(final PlatformName name, String discuzId, String tieId) {
		AsyncHttpClient httpClient = SingtonAsyncHttpClient.getInstance();
		RequestParams params = new RequestParams();
		params.put("discuz_id", discuzId);
		params.put("tie_id", tieId);		
		httpClient.setCookieStore(Global.get().getCookie());
		httpClient.get("http://api.example/news/tie_share", params, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] arg1, JSONObject response) {
				int reqStatus;
				try {
					// ret 0 means success; any other value, a null parse result or a JSON error
					// all route to onFailure, which shows the failure notification.
					reqStatus = response.getInt("ret");
					if (reqStatus == 0) {
						shareModel = adapter(response);
						if (shareModel == null) {
							onFailure(new Throwable(""), "");
							return;
						}
						// The model keeps the platform from this request, and the cached model is
						// then sent through the second request path.
						shareModel.platform = name;
						share(shareModel);
					} else {
						onFailure(new Throwable(""), "");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(e, "");
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				showNotification(2000, "分享失败");
			}
			
			@Override
			public void onFinish() {
			}
		});

	}
	
	private void shareToWeChat(final ShareData data, Bitmap bitmap) {
		// 初始化一个WXWebpageObject，填写url
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = data.url;
        
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = data.title;
		msg.description = data.content;
		
		// thumbnails are scaled to 100x100
		if (bitmap != null) {            
			
			// Scales to a fixed 100x100 whatever the aspect ratio; the source is recycled only
			// when a new bitmap was produced, so thumb is never a recycled bitmap.
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
			// createScaledBitmap may return the source itself when no scaling is needed
			if (thumb != bitmap) {
				bitmap.recycle();
			}
			
			msg.thumbData = ViewUtil.bitmapToByteArray(thumb, true);
		} else {
	    	// Fallback thumbnail from the launcher icon, scaled and recycled the same way.
	    	Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
	        Bitmap bmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
	        if (bmp != thumb) {
	            thumb.recycle();
	        }
            msg.thumbData = ViewUtil.bitmapToByteArray(bmp, true);
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WECHAT_TIMELINE selects the timeline scene; any other value, including WECHAT_SESSION,
		// sends to a chat.
		req.scene = platform == PlatformName.WECHAT_TIMELINE ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

		wxApi.sendReq(req);
		
		Logger.debug(TAG, "url = " + webpage.webpageUrl);
		Logger.debug(TAG, "title = " + msg.title);
		Logger.debug(TAG, "content = " + msg.description);
        Logger.debug(TAG, "scene = " + req.scene);
	}
	
	/**
	 * Reuses one fixed id, cancelling it first, so each call replaces the earlier notification.
	 * With cancelTime 2000 a message goes to UIHandler for 2000 ms later and handleMessage then
	 * cancels the same id; cancelTime 0 or less leaves the notification until the user dismisses
	 * it. Any exception is printed and swallowed.
	 */
	final void showNotification(long cancelTime, String text) {
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			final int id = 165191050;
			nm.cancel(id);

			long when = System.currentTimeMillis();
			android.app.Notification notification = new android.app.Notification(R.drawable.ic_status, text, when);
			PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), 0);
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), text, pi);
			// FLAG_AUTO_CANCEL removes the notification when it is tapped; its PendingIntent wraps
			// an empty Intent.
			notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
			nm.notify(id, notification);

			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = nm;
				msg.arg1 = id;
				UIHandler.sendMessageDelayed(msg, cancelTime, this);
			}
		} catch (Exception e) {
        	e.printStackTrace();
        }
	}

}

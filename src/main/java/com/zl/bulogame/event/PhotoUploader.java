package com.zl.bulogame.event;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zl.bulogame.po.Photo;
import com.zl.bulogame.ui.Global;
import com.zl.bulogame.ui.SingtonAsyncHttpClient;
import com.zl.bulogame.util.AppUtil;
import com.zl.bulogame.util.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uploads one photo file as the multipart field "image" to the upload URL (the photo wall's
 * unless setUploadUrl gives another), with the login cookie. A reply {ret, msg, result} with
 * ret 0 gives a Photo from result's image, width, height and id; any other ret is passed to
 * failure(ret, msg). A network failure is failure(-1, ...).
 */
public class PhotoUploader {

	private static final String TAG = "PhotoUploader";
	/** The photo wall's upload; the chat screens set their own. */
	private static final String PHOTO_WALL_URL = "http://api.community.example/uploads/walls";

	private final Context context;
	private String uploadUrl = PHOTO_WALL_URL;

	public PhotoUploader(Context context) {
		this.context = context;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void upload(File file, final UploadListener listener) {
		if (!AppUtil.isNetworkAvailable(context)) {
			listener.failure(-1, "网络不给力额..");
			return;
		}
		RequestParams params = new RequestParams();
		try {
			params.put("image", file);
		} catch (FileNotFoundException e) {
			listener.failure(-2, "文件不存在");
			return;
		}
		AsyncHttpClient client = SingtonAsyncHttpClient.getInstance();
		client.setCookieStore(Global.get().getCookie());
		client.post(uploadUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				listener.start();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int ret;
				String msg;
				Photo photo;
				try {
					ret = response.getInt("ret");
					msg = response.optString("msg");
					if (ret != 0) {
						listener.failure(ret, msg);
						return;
					}
					JSONObject result = response.getJSONObject("result");
					photo = new Photo();
					photo.setUrl(result.getString("image"));
					photo.setWidth(result.optInt("width"));
					photo.setHeight(result.optInt("height"));
					photo.setPhotoId(result.optInt("id"));
					photo.setUid(Global.get().getUid());
				} catch (JSONException e) {
					Logger.log(TAG, "上传结果解析失败 " + e);
					listener.failure(-1, "上传失败");
					return;
				}
				listener.success(photo);
			}

			@Override
			public void onFailure(Throwable error) {
				Logger.log(TAG, "上传失败 " + error);
				listener.failure(-1, "网络不给力额..");
			}
		});
	}

	public interface UploadListener {
		void start();

		void success(Photo photo);

		/** code is the reply's ret (2: logged out), or -1 when the upload did not get through. */
		void failure(int code, String msg);
	}
}

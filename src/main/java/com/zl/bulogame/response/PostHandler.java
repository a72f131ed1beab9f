/*
 * Routes post replies by ret: 0 passes result to onSuccess(JSONObject), 2 goes to onOffline, 4 to
 * onNoMoreData, 11 to onDeleted, and any other code to onFailure(int) with that code. JSON parse
 * errors and transport failures take a separate path through onFailure(Throwable) to onError.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zl.bulogame.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostHandler extends JsonHttpResponseHandler {

	private static final String TAG = PostHandler.class.getSimpleName();

	/**
	 * Overrides the library's single-argument onSuccess; the two-argument version below passes
	 * only the inner result object here.
	 */
	@Override
	public abstract void onSuccess(JSONObject result);

	public abstract void onFailure(int code);

	public abstract void onError(Throwable e);
	
	public abstract void onOffline();
	
	public abstract void onNoMoreData();

	/**帖子被删除
	 */
	public abstract void onDeleted();
	
	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		try {
			int ret = response.getInt("ret");
			String msg = response.getString("msg");
			Logger.log(TAG, "帖子服务器status = " + ret);
			Logger.log(TAG, "帖子服务器msg = " + msg);
			switch (ret) {
			case 0:
				onSuccess(response.getJSONObject("result"));
				break;
			case 2:
				onOffline();
				break;
			case 4:
				onNoMoreData();
				break;
			case 11:
				onDeleted();
				break;
			default:
				onFailure(ret);
				break;
			}
		} catch (JSONException e) {
			Logger.log(e);
			onFailure(e);
		}
	}

	public void onFinish() {
		Logger.log(TAG, TAG + "onFinish");
	};

	@Override
	public void onFailure(Throwable e) {
		Logger.log(e);
		onError(e);
	}
}

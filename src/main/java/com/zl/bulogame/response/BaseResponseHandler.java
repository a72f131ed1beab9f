/*
 * Declares the failure, offline and empty-result callbacks that the ret-code handlers in this
 * package dispatch to.
 */
package com.zl.bulogame.response;

import com.loopj.android.http.JsonHttpResponseHandler;

public abstract class BaseResponseHandler extends JsonHttpResponseHandler{

	/**响应失败
	 */
	public abstract void onResponseFailed();
	
	/**离线
	 */
	public abstract void onOffline();
	
	/**无更多数据
	 */
	public abstract void onNoMoreData();
}

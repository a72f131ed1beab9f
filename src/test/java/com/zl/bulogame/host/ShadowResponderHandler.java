package com.zl.bulogame.host;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * The host's part for android-async-http 1.4.4: its responder keeps the app's response handler
 * only weakly, so a garbage collection between the answer and the main looper's turn drops the
 * callback. Under Robolectric the looper runs in steps and collections come often, so this shadow
 * keeps the handler strongly until its messages are handled, as a device's prompt looper does in
 * effect.
 */
@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
public class ShadowResponderHandler {
	private AsyncHttpResponseHandler responder;

	@Implementation
	protected void __constructor__(AsyncHttpResponseHandler responder) {
		this.responder = responder;
	}

	@Implementation
	public void handleMessage(Message msg) throws Exception {
		Method handle = AsyncHttpResponseHandler.class.getDeclaredMethod("handleMessage", Message.class);
		handle.setAccessible(true);
		handle.invoke(responder, msg);
	}
}

package com.zl.bulogame.ui;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * A JSON handler for requests made on a pool thread (a SyncHttpClient there, or a client called
 * from a service's worker): such a thread has no Looper, so android-async-http 1.4.4 leaves the
 * handler without a Handler to post to; the parsed answer is handed on where it is parsed.
 */
public class SyncJsonHandler extends JsonHttpResponseHandler {
	@Override
	protected void postRunnable(Runnable runnable) {
		runnable.run();
	}
}

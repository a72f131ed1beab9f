/*
 * Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android), written for this
 * project, under the name b that the app's code uses: the callback of a Weibo call, whose
 * result (a b.e) comes to onResult.
 */
package com.tencent.weibo.sdk.android.c;

public interface b {
	void onResult(Object result);
}

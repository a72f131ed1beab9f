/*
 * Stand-in for the Tencent Weibo Android SDK (com.tencent.weibo.sdk.android), written for this
 * project, under the name e that the app's code uses: the result of a Weibo call, handed to
 * c.b.onResult; c() tells whether it succeeded (ret 0).
 */
package com.tencent.weibo.sdk.android.b;

public class e {

	private final int ret;
	private final String msg;

	public e(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
	}

	public boolean c() {
		return ret == 0;
	}

	@Override
	public String toString() {
		return ret + " " + msg;
	}
}

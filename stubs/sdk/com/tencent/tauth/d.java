/*
 * Stand-in for the Tencent QQ connect SDK (com.tencent.tauth), written for this project, under
 * the name d that the app's code uses: the QQ sign-in handle that takes an activity result,
 * a(requestCode, resultCode, data). Tencent is one. Sign-in here answers at once, so no result
 * is waited for and a() returns false.
 */
package com.tencent.tauth;

import android.content.Intent;

public class d {

	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}
}

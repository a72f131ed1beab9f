/*
 * Stand-in for the OAuth client library's string helpers (com.oauth.sdk.util), written for this
 * project.
 */
package com.oauth.sdk.util;

public class StringUtil {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}

/*
 * Stand-in for a small outside string utility library (com.common.lang.util), written for this project.
 */
package com.common.lang.util;

public class StringUtil {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}

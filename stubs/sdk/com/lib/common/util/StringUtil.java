/*
 * Stand-in for a small outside string utility library (com.lib.common.util), written for this project.
 */
package com.lib.common.util;

public class StringUtil {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}

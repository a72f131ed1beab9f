/*
 * Parses trimmed text into an Integer or a Long, depending on the requested class.
 */
package com.zl.bulogame.util;

public class TypeParser {

	/** 把文本解析成 Integer 或 Long; 格式不对时抛出 NumberFormatException. */
	public static Object parse(String value, Class<?> type) {
		if (type == Integer.class) {
			// Surrounding whitespace is trimmed first, so " 42 " parses as 42.
			return Integer.valueOf(value.trim());
		}
		if (type == Long.class) {
			return Long.valueOf(value.trim());
		}
		// Any class other than Integer or Long fails with IllegalArgumentException.
		throw new IllegalArgumentException("unsupported type " + type);
	}
}

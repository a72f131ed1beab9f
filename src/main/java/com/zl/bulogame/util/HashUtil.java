/*
 * Computes MD5 digests and renders them as lowercase hex text. The string form encodes its text as
 * UTF-8 and delegates to the byte form.
 */
package com.zl.bulogame.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtil {

	/** MD5, 32 位小写十六进制 */
	public static String hash(String input) {
		// The text is encoded as UTF-8, so the same text always gives the same digest on any
		// device.
		return hash(input.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 of raw data, 32 位小写十六进制 */
	public static String hash(byte[] input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from being sign-extended, so each byte
				// gives exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so callers never handle a checked exception.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), written for this project:
 * the exception StatService.startStatService throws when it can't start.
 */
package com.tencent.stat;

public class MtaSDkException extends Exception {

	private static final long serialVersionUID = 1L;

	public MtaSDkException(String message) {
		super(message);
	}
}

/*
 * Thin wrappers over android.util.Log at verbose, debug, info and error levels. The string methods
 * turn a null message into "null" instead of failing.
 */
package com.zl.bulogame.util;

import android.util.Log;

/**
 * 日志: log 为一般跟踪, debug/info 为对应级别, log(Throwable) 记下异常及其堆栈.
 */
public class Logger {

	public static void log(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void log(Throwable e) {
		// Passing the throwable makes Log print its stack trace; the tag is always "Logger".
		Log.e("Logger", String.valueOf(e), e);
	}
}

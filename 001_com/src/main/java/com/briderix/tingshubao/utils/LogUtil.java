/*
 * Prefixes each message with the caller's tag and writes everything under the single
 * Constants.SYS_TAG. The w and e methods log unconditionally, and only d is filtered by the flag.
 */
package com.briderix.tingshubao.utils;

import android.util.Log;

/**
 * 日志输出（调试日志受Constants.DEBUG控制）
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (Constants.DEBUG) {
			Log.d(Constants.SYS_TAG, tag + ": " + msg);
		}
	}

	public static void w(String tag, String msg) {
		Log.w(Constants.SYS_TAG, tag + ": " + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(Constants.SYS_TAG, tag + ": " + msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(Constants.SYS_TAG, tag + ": " + msg, tr);
	}
}

/*
 * Static debug switch: setDebugLog sets one shared flag, and d, i and e pass messages to
 * android.util.Log only while it is set, otherwise dropping them.
 */
package com.galmeto.statistics;

/**
 * 统计库自己的日志，由应用的 Debug_LOG meta-data 打开
 */
public class Log {

	/** 是否输出日志 */
	private static boolean debugLog = false;

	public static void setDebugLog(boolean setDebugLog) {
		debugLog = setDebugLog;
	}

	public static void d(String tag, String msg) {
		if (debugLog) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (debugLog) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (debugLog) {
			android.util.Log.e(tag, msg);
		}
	}
}

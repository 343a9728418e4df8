/*
 * Formats printf-style messages, prefixes them with the file name and line of the calling code,
 * and sends them to the native logger at a debug, info, verbose, warning or error level. The short
 * methods d, i, e and w format the message first. They then pass a fixed stack depth to the
 * matching log method, which finds the caller's frame through fileNameAndLine. The static tag is
 * shared by every caller and is used only by the paths that write to the Android log directly.
 */
package com.velrebex.core.util;

import android.text.TextUtils;
import android.util.Log;

import com.velrebex.core.jni.JLogger;
import com.velrebex.core.jni.JLoggerModuleJNI;

import java.util.Formatter;

public class Logger {
	/**
	 * Shared by all threads and callers; setTag changes it for every later dc and logV(String,
	 * int) call.
	 */
	private static String TAG = "VideoLibrary";
	/**
	 * Index into Thread.getStackTrace() of the frame to report. Five fits a chain such as caller,
	 * d, logD(String, int), fileNameAndLine(int), getStackTrace. The same depth is reached by
	 * caller, logD(String), fileNameAndLine(), fileNameAndLine(int), getStackTrace.
	 */
	static int STACK_TRACE_LEVEL = 5;


	public static void setTag(String tag) {
		TAG = tag;
	}

	public static String fileNameAndLine() {
		return fileNameAndLine(STACK_TRACE_LEVEL);
	}

	public static String fileNameAndLine(int traceLevel) {
		StackTraceElement[] stackElems = Thread.currentThread().getStackTrace();
		StackTraceElement stack;
		// If the stack is shallower than the requested depth, the bottom frame is reported instead
		// of throwing.
		if (stackElems.length > traceLevel) {
			stack = stackElems[traceLevel];
		} else {
			stack = stackElems[stackElems.length - 1];
		}
		return stack.getFileName() + ":" + stack.getLineNumber() + " ";
	}

	private static String format(final String msg, Object... args) {
		String formatted;
		// A null or empty pattern gives an empty message, and any arguments are ignored.
		if (TextUtils.isEmpty(msg)) {
			formatted = "";
		} else {
			// Only an initial capacity guess of ten characters per argument; for "x=%d, y=%d" with
			// two arguments it is 10 + 20 = 30, and the builder grows if the text is longer.
			int bufferSize = msg.length() + (args == null ? 0 : args.length * 10);
			StringBuilder builder = new StringBuilder(bufferSize);
			Formatter f = new Formatter(builder);
			formatted = f.format(msg, args).toString();
		}
		return formatted;
	}

	public static void d(String msg, Object... args) {
		logD(format(msg, args), STACK_TRACE_LEVEL);
	}

	public static void dc(String msg, Object... args) {
		// Writes straight to the Android log under TAG, without the native logger and without the
		// file and line prefix.
		Log.d(TAG, format(msg, args));
	}

	public static void i(String msg, Object... args) {
		logI(format(msg, args), STACK_TRACE_LEVEL);
	}

	public static void e(String msg, Object... args) {
		logE(format(msg, args), STACK_TRACE_LEVEL);
	}

	public static void w(String msg, Object... args) {
		logW(format(msg, args), STACK_TRACE_LEVEL);
	}

	public static void logD(String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_DBG_get(),
				fileNameAndLine() + msg);
	}

	public static void logD(String msg, int traceLevel) {
		JLogger.Log(JLoggerModuleJNI.IML_DBG_get(),
				fileNameAndLine(traceLevel) + msg);
	}

	public static void logD(String tag, String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_DBG_get(),
				fileNameAndLine(STACK_TRACE_LEVEL - 1) + msg);
	}

	public static void logI(String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_INF_get(),
				fileNameAndLine() + msg);
	}

	public static void logI(String msg, int traceLevel) {
		JLogger.Log(JLoggerModuleJNI.IML_INF_get(),
				fileNameAndLine(traceLevel) + msg);
	}

	public static void logI(String tag, String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_INF_get(),
				fileNameAndLine(STACK_TRACE_LEVEL - 1) + msg);
	}
	
	public static void logV(String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_VBS_get(),
				fileNameAndLine() + msg);
	}

	public static void logV(String msg, int traceLevel) {
		Log.v(TAG, msg);
	}

	public static void logV(String tag, String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_VBS_get(),
				fileNameAndLine(STACK_TRACE_LEVEL - 1) + msg);
	}

	public static void logE(String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_ERR_get(),
				fileNameAndLine() + msg);
	}

	public static void logE(String msg, int traceLevel) {
		JLogger.Log(JLoggerModuleJNI.IML_ERR_get(),
				fileNameAndLine(traceLevel) + msg);
	}

	public static void logE(String tag, String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_ERR_get(),
				fileNameAndLine(STACK_TRACE_LEVEL - 1) + msg);
	}

	public static void logW(String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_WRN_get(),
				fileNameAndLine() + msg);
	}

	public static void logW(String msg, int traceLevel) {
		JLogger.Log(JLoggerModuleJNI.IML_WRN_get(),
				fileNameAndLine(traceLevel) + msg);
	}

	public static void logW(String tag, String msg) {
		JLogger.Log(JLoggerModuleJNI.IML_WRN_get(),
				fileNameAndLine(STACK_TRACE_LEVEL - 1) + msg);
	}

}

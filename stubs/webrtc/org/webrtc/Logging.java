// Stand-in for the WebRTC Android library's logging (part of a native library that can't run
// here): the stand-in's messages go to android.util.Log at or above the chosen severity.
package org.webrtc;

import android.util.Log;

import java.util.EnumSet;

public class Logging {
    private static final String TAG = "org.webrtc.Logging";

    public enum TraceLevel { TRACE_CRITICAL }

    public enum Severity { LS_INFO, LS_WARNING, LS_ERROR }

    private static volatile Severity minSeverity = null;
    private static volatile EnumSet<TraceLevel> traceLevels = EnumSet.noneOf(TraceLevel.class);

    /** Only "logcat:" is a trace target here; critical traces are the stand-in's errors. */
    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
        if (!"logcat:".equals(path)) {
            Log.w(TAG, "Tracing to " + path + " is not supported, only to logcat:");
            return;
        }
        traceLevels = EnumSet.copyOf(levels);
    }

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    static void e(String tag, String message) {
        if (traceLevels.contains(TraceLevel.TRACE_CRITICAL)) {
            Log.e(tag, message);
        } else {
            log(Severity.LS_ERROR, tag, message);
        }
    }

    private static void log(Severity severity, String tag, String message) {
        Severity min = minSeverity;
        if (min == null || severity.compareTo(min) < 0) return;
        Log.println(severity == Severity.LS_ERROR ? Log.ERROR : severity == Severity.LS_WARNING ? Log.WARN : Log.INFO,
                tag, message);
    }
}

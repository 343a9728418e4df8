// Stand-in for Crashlytics' CrashlyticsCore (crash reporting needs the vendor's servers, not here).
// Keeps keys, writes a report of an uncaught exception to the app's files (crashlytics/) and logs
// it; the next start finds it and tells the listener, as the real one does after a crash.
package com.crashlytics.android.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Nothing leaves the device: unlike Crashlytics, a report is never sent to a server, and a report
 * found at start is only renamed with .seen, not removed.
 */
public class CrashlyticsCore {
    private static final String TAG = "CrashlyticsCore";
    private static volatile CrashlyticsCore sInstance;
    private static boolean sHandlerSet;

    private final CrashlyticsListener mListener;
    private final Map<String, String> mKeys = new LinkedHashMap<>();
    private File mDir;

    private CrashlyticsCore(CrashlyticsListener listener) {
        mListener = listener;
    }

    /** Null until Fabric has started a Crashlytics kit. */
    public static CrashlyticsCore getInstance() {
        return sInstance;
    }

    public synchronized void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    /**
     * Any number of keys of any length is kept here; Crashlytics keeps at most 64 custom keys and
     * cuts longer keys and values at 1024 characters.
     */
    public synchronized void setString(String key, String value) {
        mKeys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    public synchronized void setUserEmail(String email) {
        setString("user_email", email);
    }

    /** Called by the Crashlytics kit when Fabric starts it. */
    public void start(Context context) {
        sInstance = this;
        mDir = new File(context.getFilesDir(), "crashlytics");
        File[] reports = mDir.listFiles((dir, name) -> name.startsWith("crash-") && !name.endsWith(".seen"));
        if (reports != null && reports.length > 0) {
            for (File report : reports) {
                Log.w(TAG, "crash in the previous run: " + report);
                report.renameTo(new File(mDir, report.getName() + ".seen"));
            }
            if (mListener != null) {
                mListener.crashlyticsDidDetectCrashDuringPreviousExecution();
            }
        }
        synchronized (CrashlyticsCore.class) {
            if (!sHandlerSet) {
                sHandlerSet = true;
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                    sInstance.record(thread, e);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                });
            }
        }
    }

    private synchronized void record(Thread thread, Throwable e) {
        Log.e(TAG, "uncaught exception in " + thread.getName() + ", keys " + mKeys, e);
        mDir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(mDir, "crash-" + System.currentTimeMillis() + ".txt")))) {
            out.println("thread: " + thread.getName());
            out.println("keys: " + mKeys);
            e.printStackTrace(out);
        } catch (Exception io) {
            Log.e(TAG, "could not write the crash report", io);
        }
    }

    public static class Builder {
        private CrashlyticsListener mListener;

        public Builder listener(CrashlyticsListener listener) {
            mListener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mListener);
        }
    }
}

package com.velrebex.core.util;

import android.content.Context;
import android.util.Log;

import com.velrebex.core.InstacApp;

/**
 * The app's default handler for uncaught exceptions: it logs the thread and stack trace into the
 * native log (which LogsUpload sends), then hands over to the handler that was the default before
 * it, which keeps the normal crash behaviour. InstacApp installs it when it is created; crash
 * reporting and the call screen's handler wrap it afterwards and hand over to it in turn.
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static AppExceptionHandler _instance;

    private boolean mInstalled;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized AppExceptionHandler getInterfaces() {
        if (_instance == null) {
            _instance = new AppExceptionHandler();
        }
        return _instance;
    }

    /**
     * Installs the handler the first time only. Later calls change nothing, so whatever has wrapped
     * it since stays in front, and the handler never hands over to itself. The context is not
     * kept: the handler is process-wide.
     */
    public synchronized void Init(Context context) {
        if (mInstalled) {
            return;
        }
        mInstalled = true;
        // Read before installing: read afterwards it would be this handler, and handing over
        // would recurse.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logger.e("Fatal Exception uncaught: Thread: %s \nStackTrace: %s", InstacApp.getThreadSignature(thread), Log.getStackTraceString(ex));
        } catch (Throwable logError) {
            // A failing log must not keep the exception from the handler below.
            ex.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}

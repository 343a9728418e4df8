package com.velrebex.core.ui;

import android.app.Activity;

import com.velrebex.core.InstacApp;
import com.velrebex.core.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Default handler while the in-call screen exists: it gives the call's audio back and closes the
 * screen, then hands over to the handler that was the default before (AppExceptionHandler logs
 * the crash). A handler of an earlier call screen is skipped, so the chain does not grow.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final WeakReference<Activity> mActivity;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public UnhandledExceptionHandler(Activity activity) {
        mActivity = new WeakReference<>(activity);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        mDefaultHandler = previous instanceof UnhandledExceptionHandler
                ? ((UnhandledExceptionHandler) previous).mDefaultHandler : previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Best effort: a failure here must not keep the exception from the handler below.
        try {
            if (InstacApp.getApplication() != null && InstacApp.getApplication().getVcManager() != null) {
                InstacApp.getApplication().getVcManager().closeAudio();
            }
            Activity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            Logger.logE("Uncaught exception on the call screen: call audio and screen closed");
        } catch (Throwable cleanUpError) {
            cleanUpError.printStackTrace();
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            ex.printStackTrace();
        }
    }
}

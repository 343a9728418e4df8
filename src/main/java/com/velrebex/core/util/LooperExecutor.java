package com.velrebex.core.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Runs tasks one after another, in the order given, on one background thread that has a Looper.
 * The thread exists between requestStart and requestStop; a stopped executor can be started
 * again.
 */
public class LooperExecutor implements Executor {

    private HandlerThread mThread;
    private Handler mHandler;

    public LooperExecutor() {
    }

    /**
     * Starts the thread unless it runs already, and returns once it can take tasks.
     */
    public synchronized void requestStart() {
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread("LooperExecutor");
        mThread.start();
        // getLooper waits until the thread has prepared its Looper.
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * The tasks already queued still run, then the thread ends.
     */
    public synchronized void requestStop() {
        if (mThread == null) {
            return;
        }
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }

    public synchronized boolean checkOnLooperThread() {
        return mThread != null && Thread.currentThread() == mThread;
    }

    /**
     * Queues the task. Without a running thread the task is dropped with a warning.
     */
    @Override
    public synchronized void execute(Runnable command) {
        if (mHandler == null || !mHandler.post(command)) {
            Logger.logW("LooperExecutor is not running, task dropped");
        }
    }
}

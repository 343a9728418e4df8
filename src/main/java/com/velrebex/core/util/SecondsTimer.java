/*
 * Sends a tick to every registered listener from one shared java.util.Timer. getInstance creates
 * the single instance on first use, and its constructor schedules ticks every 1000 ms after a 1000
 * ms delay. setupTimer replaces that schedule with a new one. addListener and removeListener
 * change the list that the timer thread walks on each tick.
 */
package com.velrebex.core.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecondsTimer {

    private static SecondsTimer mInstance;
    private Timer timerTask;

    private long mDelay = 1000;
    private long mInterval = 1000;

    /**
     * A copy-on-write list lets the timer thread iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<SecondsTimerInterface> mListeners = new CopyOnWriteArrayList<>();

    private SecondsTimer() {
        setupTimer(mDelay, mInterval);
    }

    public static SecondsTimer getInstance() {
        if (mInstance == null) {
            synchronized (SecondsTimer.class) {
                if (mInstance == null) {
                    mInstance = new SecondsTimer();
                }
            }
        }
        return mInstance;
    }

    public void setupTimer(long delay, long interval) {
        this.mDelay = delay;
        this.mInterval = interval;

        // Cancelling the previous Timer keeps a single schedule running; otherwise each call would
        // add another thread ticking the same listeners.
        if(timerTask != null){
            timerTask.cancel();
        }
        timerTask = new Timer();
        // A cancelled java.util.Timer cannot be scheduled again, which is why a fresh Timer is
        // built each time.
        timerTask.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, so listeners must hand any UI work to the
                // main thread themselves.
                if (mListeners != null) {
                    for (SecondsTimerInterface listener : mListeners) {
                        if (listener != null) {
                            listener.onTimeTick();
                        }
                    }
                }
            }
        }, mDelay, mInterval);
    }

    /**
     * Ticks stop until setupTimer is called again, since that is the only place a new Timer is
     * created.
     */
    public void cancel() {
        if(timerTask != null){
            timerTask.cancel();
        }
    }

    public void addListener(SecondsTimerInterface listener) {
        mListeners.add(listener);
    }

    public void removeListener(SecondsTimerInterface listener) {
        mListeners.remove(listener);
    }

    public interface SecondsTimerInterface {
        void onTimeTick();
    }

}

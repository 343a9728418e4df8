/*
 * Fans native events out to registered Java listeners, with a pause flag that can suppress
 * delivery. RTC events are queued onto one worker thread, so listeners receive them off the
 * caller's thread and in arrival order. REST events are delivered straight away on the caller's
 * thread. The listener list and the pause flag share this object's monitor, so adding and removing
 * listeners, pausing and dispatch never interleave. Each event is first passed to the superclass
 * handler before any pause check or dispatch.
 */
package com.velrebex.core;

import com.velrebex.core.jni.JEventsProxy;
import com.velrebex.core.jni.JRTCEvent;
import com.velrebex.core.jni.JRestEvent;
import com.velrebex.core.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListenerProxy extends JEventsProxy {

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Unbounded queue, so execute never rejects a task while the pool is running; a backlog simply
     * waits for the single worker.
     */
    private final BlockingQueue<Runnable> mWorkQueue =
            new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both 1, so queued RTC tasks run one at a time in submission order.
     */
    private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT, mWorkQueue);
    private ArrayList<ProxyEventsListner> listners = new ArrayList<ProxyEventsListner>();
    /**
     * Read and written only under this object's lock.
     */
    private Boolean mPaused = false;

    public ListenerProxy() {
    }

    public void setPaused(Boolean paused){
        synchronized (this) {
            mPaused = paused;
        }
    }

    public synchronized void addProxyEventsListner(ProxyEventsListner listner){
        listners.add(listner);
    }

    public synchronized void removeProxyEventsListner(ProxyEventsListner listner){
        listners.remove(listner);
    }

    public synchronized void removeProxyEventsListners(){
        listners.clear();
    }

    /**
     * Null events are ignored entirely, including the superclass call.
     */
    public void onRTCEvent(JRTCEvent event){
        if(event != null) {
            super.onRTCEvent(event);

            synchronized (this) {
                // Delivery is dropped only when paused and background tasks are disabled; with
                // them enabled, a paused proxy still dispatches.
                if (mPaused && !Constants.BACKGROUND_TASKS_EANABLED) {
                    return;
                }
            }

            Logger.logI("onRTCEvent: event: " + event.getAction()
                    + " Type: " + event.getType()
                    + " Thread: " + ListenerProxy.getThreadSignature());


            // The worker receives the object returned by getRefPtr, not the argument itself.
            final JRTCEvent myEvent = event.getRefPtr();


            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {

                    Logger.logI("onRTCEvent: event: " + myEvent.getAction()
                            + " Type: " + myEvent.getType()
                            + " JAVA Thread: " + ListenerProxy.getThreadSignature());

                    synchronized (ListenerProxy.this) {
                        // Iterating a copy lets a listener add or remove listeners from inside its
                        // callback without disturbing the loop.
                        for (ProxyEventsListner listen : new ArrayList<ProxyEventsListner>(listners)) {
                            listen.onRTCEvent(myEvent);
                        }

                    }
                }
            });

        }
    }

    /**
     * Unlike onRTCEvent, this logs before the pause check and calls listeners on the caller's
     * thread while holding the lock.
     */
    public void onRestEvent(JRestEvent event){
        if(event != null) {
            super.onRestEvent(event);
            Logger.logI("onRestEvent: event: " + event.getAction()
                    + " Type: " + event.getType()
                    + " Thread: " + ListenerProxy.getThreadSignature());
            synchronized (this) {
                if (mPaused && !Constants.BACKGROUND_TASKS_EANABLED) {
                    return;
                }
                for (ProxyEventsListner listner : new ArrayList<ProxyEventsListner>(listners)) {
                    listner.onRestEvent(event);
                }
            }
        }
    }


    /**
     * For a thread named main with id 1, priority 5, in group main, this returns
     * main:(id)1:(priority)5:(group)main.
     */
    public static String getThreadSignature()
    {
        Thread t = Thread.currentThread();
        long l = t.getId();
        String name = t.getName();
        long p = t.getPriority();
        String gname = t.getThreadGroup().getName();
        return (name
                + ":(id)" + l
                + ":(priority)" + p
                + ":(group)" + gname);
    }

    public static interface ProxyEventsListner{
        public void onRTCEvent(JRTCEvent event);
        public void onRestEvent(JRestEvent event);
    }
}

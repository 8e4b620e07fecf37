/*
 * Runs submitted tasks in order on one background thread that has its own Looper. The first
 * execute, or the first after shutdown, starts that thread and waits until it has a Handler; tasks
 * are then posted to that handler's queue. A task's exception is logged and the loop is
 * re-entered, while shutdown ends it.
 */
package com.zalsanix.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Throwables;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

public class SingleThreadLoopExecutor implements Executor {

    private static final String TAG = SingleThreadLoopExecutor.class.getSimpleName();

    private CountDownLatch startupLatch = new CountDownLatch(1);
    private Handler handler;
    /**
     * Written by the loop thread and read by callers of execute and shutdown.
     */
    private volatile boolean started;

    private final Runnable loop = new Runnable() {

        @Override
        public void run() {
            started = true;
            Looper.prepare();
            handler = new Handler();
            startupLatch.countDown();

            // After quit, loop returns normally and the cleared flag ends the thread.
            while (started) {
                try {
                    Looper.loop();
                } catch (Throwable e) {
                    Log.e(TAG, "Unhandled exception in loop", e);
                }
            }
        }
    };

    @Override
    public void execute(Runnable command) {
        assertStarted();
        handler.post(command);
    }

    public void shutdown() {
        started = false;
        if (handler != null) {
            Looper looper = handler.getLooper();
            if (looper != null) {
                looper.quit();
            }
        }
    }

    /**
     * Synchronized, so concurrent first calls start just one thread; the loop thread sets started
     * before opening the latch, so later calls skip the start.
     */
    private synchronized void assertStarted() {
        if (!started) {
            startupLatch = new CountDownLatch(1);
            new Thread(loop).start();
        }

        try {
            // Blocks until the loop thread has created the handler. Each loop thread's latch opens
            // once, so later calls return at once.
            startupLatch.await();
        } catch (InterruptedException ex) {
            // Rethrows the interruption wrapped in a RuntimeException.
            Throwables.propagate(ex);
        }
    }
}

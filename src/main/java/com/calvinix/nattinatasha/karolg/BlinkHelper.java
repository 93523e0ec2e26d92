/*
 * Posts itself to the main-thread Handler and re-posts itself 500 ms later while running is set,
 * so the task first runs right after start() and then repeats until stop().
 */
package com.calvinix.nattinatasha.karolg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread between start and stop.
 */
final class BlinkHelper implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    BlinkHelper(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!this.running) {
            this.running = true;
            this.handler.post(this);
        }
    }

    void stop() {
        this.running = false;
        this.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // stop() clears the flag and removes the pending post, so a run that is already dispatched
        // does nothing and does not post again.
        if (this.running) {
            this.task.run();
            this.handler.postDelayed(this, 500L);
        }
    }
}

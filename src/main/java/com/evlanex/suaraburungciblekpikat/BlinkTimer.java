/*
 * Repeats a task on the main thread every 500 ms. start() posts the first tick, and each tick runs
 * the task and posts itself again while running is true. stop() clears the flag and removes the
 * waiting tick.
 */
package com.evlanex.suaraburungciblekpikat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    public void start() {
        // This guard keeps a second start() from queuing a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

/*
 * Repeats an action on the Handler's thread: the task runs the action, then re-posts itself after
 * the delay for as long as running stays true.
 */
package com.quavebex.ritas;

import android.os.Handler;

/**
 * Runs an action every delayMillis while running is set. The owner posts task once and sets
 * running; clearing running and removing the task stops it.
 */
public class DelayedBlinker {

    /**
     * A no-argument Handler binds to the constructing thread's Looper, so a blinker must be
     * created on a thread that has one.
     */
    final Handler handler = new Handler();
    final long delayMillis = 500;
    boolean running;

    final Runnable task;

    public DelayedBlinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}

/*
 * A process-wide counter that gives each caller a distinct int.
 */
package com.quavebex.ritas;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001. The atomic increment keeps codes distinct across threads.
        return counter.incrementAndGet();
    }
}

/*
 * Computes an exponential retry delay from a failure count, capped at a maximum.
 */
package com.privito.sdk.insights;

/* package */ class Backoff {
    private final int numFailures;
    private final long maximumMillis;

    /* package */ Backoff(int numFailures, long maximumMillis) {
        if (numFailures == 0) {
            throw new IllegalArgumentException("numFailures == 0");
        }
        this.numFailures = numFailures;
        this.maximumMillis = maximumMillis;
    }

    /* package */ long getDelayMillis() {
        // Doubles from one second per failure, e.g. 3 failures gives 1000 * 2^2 = 4000 ms, and a
        // cap of 3000 returns 3000.
        final long offset = (long) (1000d * Math.pow(2d, numFailures - 1));
        return Math.min(offset, maximumMillis);
    }
}

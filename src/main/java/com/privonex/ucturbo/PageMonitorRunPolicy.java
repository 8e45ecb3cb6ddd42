/*
 * Holds the worker's time limits and retry rules as static functions over error strings and
 * counters. FETCH_MS is the default per-page budget in PageMonitorFetch.get.
 */
package com.privonex.ucturbo;

/** Pure worker policy without WorkManager or Android types. */
final class PageMonitorRunPolicy {
    static final int MAX_RETRIES = 2;
    static final long FETCH_MS = 40_000L;
    static final long PAGES_MS = 300_000L;
    static final long RUN_MS = 360_000L;

    static boolean transientError(String error) {
        if (error == null) return false;
        // This matches the error strings produced by PageMonitorFetch.get. "HTTP 429" or "HTTP
        // 503" count as transient, while "HTTP 404" and "Blocked: ..." do not.
        return error.matches("HTTP (408|425|429|5[0-9][0-9])")
            || error.equals("SocketTimeoutException")
            || error.equals("InterruptedIOException")
            || error.equals("UnknownHostException")
            || error.equals("ConnectException")
            || error.equals("SocketException")
            || error.equals("Network error");
    }

    static boolean retry(boolean transientFailure, int attemptsUsed) {
        // With MAX_RETRIES at 2, attempts 0 and 1 retry and attempt 2 stops.
        return transientFailure && attemptsUsed < MAX_RETRIES;
    }

    static long backoffMs(int attemptsUsed) {
        // The attempt count is clamped to 0–2, giving 30 s, 60 s, then 120 s. A negative count
        // gives 30 s, and a count above 2 stays at 120 s.
        int shift = Math.max(0, Math.min(MAX_RETRIES, attemptsUsed));
        return (30_000L << shift);
    }

    /** Wraps a stored cursor into the current page count. */
    static int cursor(int cursor, int size) {
        // floorMod keeps the result non-negative: cursor 7 with size 3 gives 1, cursor -1 with
        // size 3 gives 2, and an empty list gives 0.
        return size <= 0 ? 0 : Math.floorMod(cursor, size);
    }
}

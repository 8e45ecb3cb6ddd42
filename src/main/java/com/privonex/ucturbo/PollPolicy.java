/*
 * Chooses polling intervals in milliseconds for download progress and the media library, running
 * faster only while work is active or media is visible.
 */
package com.privonex.ucturbo;

final class PollPolicy {
    static final long DOWNLOAD_ACTIVE_MS = 1_000;
    static final long DOWNLOAD_IDLE_MS = 15_000;
    static final long MEDIA_LIVE_MS = 1_000;
    static final long MEDIA_IDLE_MS = 5_000;

    static long downloadMs(boolean engineActive, long nextRunningMs) {
        if (engineActive) return DOWNLOAD_ACTIVE_MS;
        if (nextRunningMs < 0) return DOWNLOAD_IDLE_MS;
        // A negative next-run time means nothing is scheduled; otherwise it is bounded, e.g. 500
        // becomes 1000, 7000 stays 7000 and 40000 becomes 15000.
        return clamp(nextRunningMs, DOWNLOAD_ACTIVE_MS, DOWNLOAD_IDLE_MS);
    }

    static long mediaLibraryMs(boolean scanActive, boolean visibleMedia, boolean mediaTab) {
        // A running scan uses the slow interval even when media is visible.
        if (scanActive) return MEDIA_IDLE_MS;
        return visibleMedia && mediaTab ? MEDIA_LIVE_MS : MEDIA_IDLE_MS;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }
}

package com.privonex.ucturbo;

/**
 * Holds the sleep-timer state: either a fixed deadline or a stop once the
 * media reaches its end.
 */
final class PlayerSleepTimer {
    static long deadline;
    static boolean endOfMedia;

    static void clear() { deadline = 0; endOfMedia = false; }

    static void after(long now, int minutes) {
        endOfMedia = false;
        // The long multiply avoids int overflow. Setting a deadline also cancels end-of-media
        // mode.
        deadline = now + minutes * 60_000L;
    }

    static void atEnd() { deadline = 0; endOfMedia = true; }

    static boolean expired(long now, boolean mediaEnded) {
        boolean expired = (deadline > 0 && now >= deadline) || (endOfMedia && mediaEnded);
        // Fires once: expiry clears both modes.
        if (expired) clear();
        return expired;
    }

    static long remaining(long now) { return deadline > 0 ? Math.max(0, deadline - now) : 0; }
}

/*
 * Treats playback as finished within the last 5% of the duration (100000 ms is complete from
 * 95000), saves resume points only outside that window, and clamps seeks to between 0 and duration
 * minus 1.
 */
package com.privonex.ucturbo;

final class PlayerPositionState {
    static boolean complete(long position, long duration) { return duration > 0 && position >= duration - duration / 20; }
    static boolean save(long position, long duration) { return duration > 0 && position >= 1000L && duration > 2000L && !complete(position, duration); }
    static long clampSeek(long requested, long duration) { return Math.max(0, duration > 0 ? Math.min(requested, duration - 1) : requested); }
}

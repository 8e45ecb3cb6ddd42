package com.privonex.ucturbo;

/** Remembers when the last user gesture happened. */
final class NavigationIntent {
    long gestureAt = -1L;

    void gesture(long nowMs) { gestureAt = nowMs; }
    boolean recent(long nowMs) {
        // A gesture counts as recent for 5000 ms, inclusive. It is false if no gesture has been
        // recorded or the clock reads earlier than gestureAt.
        return gestureAt >= 0L && nowMs >= gestureAt && nowMs - gestureAt <= 5000L;
    }
    void clear() { gestureAt = -1L; }
}

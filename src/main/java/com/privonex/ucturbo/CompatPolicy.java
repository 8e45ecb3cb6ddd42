package com.privonex.ucturbo;

/** The legacy-compat dial. Out-of-range levels are clamped to the
 *  nearest valid one. */
final class CompatPolicy {
    /**
     * NAMES is indexed by these values, so the two must keep the same order.
     */
    static final int DEFAULT = 0, BALANCED = 1, COMPATIBILITY = 2, LEGACY = 3;
    static final String[] NAMES =
            { "Default", "Balanced", "Compatibility", "Legacy" };
    /**
     * For example, -1 becomes DEFAULT and 7 becomes LEGACY.
     */
    static int valid(int level) { return Math.max(DEFAULT, Math.min(LEGACY, level)); }
    /** Gesture bridges are on when the toggle is on, and always at
     *  Balanced. */
    static boolean gesture(int level, boolean toggle) {
        return toggle || valid(level) == BALANCED;
    }
    /** Shims follow the flag, except at Balanced where they are off. */
    static boolean shims(int level, boolean desktop) {
        return valid(level) == BALANCED ? false : desktop;
    }
}

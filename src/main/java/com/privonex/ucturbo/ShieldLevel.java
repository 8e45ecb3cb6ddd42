package com.privonex.ucturbo;

/** Shield strength: 0 Standard, 1 Strong, 2 Maximum; out-of-range values fall back to Strong. */
final class ShieldLevel {
    static final String[] NAMES = {"Standard", "Strong", "Maximum"};

    /**
     * Any level outside 0..2, including negative values, is treated as Strong (1).
     */
    static int valid(int level) { return level < 0 || level > 2 ? 1 : level; }
    static boolean cosmetic(int level) { return valid(level) >= 1; }
    static boolean navigation(int level, boolean blocking, boolean ads) {
        // Standard never navigates; Strong needs blocking or ads; Maximum always does.
        return valid(level) >= 1 && (blocking || ads || valid(level) == 2);
    }
}

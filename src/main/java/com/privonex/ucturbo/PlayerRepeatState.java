package com.privonex.ucturbo;

/** Cycles the repeat mode 0 -> 1 -> 2 -> 0. */
final class PlayerRepeatState {
    /**
     * Any value outside 0..2 restarts the cycle at 0.
     */
    static int next(int current) {
        return current == 0 ? 1 : current == 1 ? 2 : 0;
    }
}

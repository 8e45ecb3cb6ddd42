package com.privonex.ucturbo;

/**
 * Cycling state transitions for player controls.
 */
final class PlayerCycleState {

    private static final float[] SPEEDS = {
            0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f,
            2.0f, 2.5f, 3.0f, 4.0f
    };

    /**
     * Modes run 0 to 4; 4 or any out-of-range value gives 0.
     */
    static int aspect(int current) {
        // Next aspect mode, wrapping back to 0 after the last one.
        return current >= 0 && current < 4 ? current + 1 : 0;
    }

    static float speed(float current) {
        for (float value : SPEEDS) {
            // The 0.01 margin absorbs float noise: 0.999 steps to 1.25, and 4.0 wraps to 0.25.
            if (value > current + 0.01f) return value;
        }
        return SPEEDS[0];
    }
}

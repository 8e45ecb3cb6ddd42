/*
 * Plays view haptic feedback at most once per 40 ms across all callers, and only while the
 * "haptics" flag in the "uct" preferences is on (default true). Each public method picks a
 * feedback constant, choosing newer ones on API 30 or 34 and up, and passes it to fire.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Rate-limited haptic feedback that honours the "haptics" preference. Newer
 * feedback constants are used on API levels that have them; older devices
 * fall back to older constants.
 */
final class RabexHaptics {
    /**
     * Shared by all views; a call at 130 ms after one played at 100 ms is dropped and leaves this
     * unchanged.
     */
    private static long lastAt;

    private RabexHaptics() { }

    static boolean enabled(Context c) {
        return c != null && c.getSharedPreferences("uct", Context.MODE_PRIVATE)
                .getBoolean("haptics", true);
    }

    private static void fire(View v, int api34Constant) {
        long now = SystemClock.uptimeMillis();
        // The null check comes first, so getContext is never called on a null view.
        if (v == null || now - lastAt < 40 || !enabled(v.getContext())) return;
        lastAt = now;
        v.performHapticFeedback(api34Constant);
    }

    static void tick(View v) {
        fire(v, Build.VERSION.SDK_INT >= 34 ? HapticFeedbackConstants.SEGMENT_TICK
                : HapticFeedbackConstants.CLOCK_TICK);
    }

    static void soft(View v) { fire(v, HapticFeedbackConstants.CONTEXT_CLICK); }

    static void confirm(View v) {
        fire(v, Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM
                : HapticFeedbackConstants.LONG_PRESS);
    }

    static void reject(View v) {
        fire(v, Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.REJECT
                : HapticFeedbackConstants.LONG_PRESS);
    }
}

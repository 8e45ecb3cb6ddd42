package com.privonex.ucturbo;

// Maps a drag distance onto a progress value in [0, progressSpan], inverted so
// that no distance gives full progress.
final class VerticalBandMath {

    static int progress(float distancePx, int distanceSpanPx,
                        int progressSpan) {
        // Empty or negative spans and a NaN distance give 0.
        if (distanceSpanPx <= 0 || progressSpan <= 0
                || Float.isNaN(distancePx)) return 0;
        // Distance 50 over a 200 px span with progressSpan 100 gives 1 - 0.25 = 0.75, so 75.
        float position = 1f - distancePx / distanceSpanPx;
        if (position < 0f) position = 0f;
        if (position > 1f) position = 1f;
        return Math.round(position * progressSpan);
    }
}

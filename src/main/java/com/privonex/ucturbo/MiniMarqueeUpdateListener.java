/*
 * Forwards each animation frame to MediaLibrary, passing the start and end positions, scales and
 * step count captured at construction together with the animator, so the per-frame marquee work
 * runs inside the library's method.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;

public final class MiniMarqueeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final MediaLibrary library;
    public final long fromStart, fromEnd, toStart, toEnd;
    public final float fromScale, toScale;
    /**
     * All values are final, so every frame of one animation sees the same from and to range.
     */
    public final int steps;

    public MiniMarqueeUpdateListener(MediaLibrary library, long fromStart, long fromEnd, float fromScale, long toStart, long toEnd, float toScale, int steps) {
        this.library = library;
        this.fromStart = fromStart;
        this.fromEnd = fromEnd;
        this.fromScale = fromScale;
        this.toStart = toStart;
        this.toEnd = toEnd;
        this.toScale = toScale;
        this.steps = steps;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        library._lambda$miniMarquee$34$com_privonex_ucturbo_MediaLibrary(fromStart, fromEnd, fromScale, toStart, toEnd, toScale, steps, animation);
    }
}

package com.privonex.ucturbo;

import android.animation.ValueAnimator;

/**
 * Animator update listener that hands the captured values and the running animator to
 * PlayerActivity's title marquee handler on every frame.
 */
public final class PlayerTitleMarqueeListener implements ValueAnimator.AnimatorUpdateListener {
    public final PlayerActivity activity;
    public final long total;
    public final long hold;
    public final float scroll;
    public final long inward;
    public final long out;
    public final float end;
    public final int width;

    public PlayerTitleMarqueeListener(PlayerActivity activity, long total, long hold, float scroll, long inward, long out, float end, int width) {
        this.activity = activity;
        this.total = total;
        this.hold = hold;
        this.scroll = scroll;
        this.inward = inward;
        this.out = out;
        this.end = end;
        this.width = width;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Argument order must match the handler's parameters exactly, since several longs and
        // floats sit side by side.
        this.activity.titleMarqueeFrame(this.total, this.hold, this.scroll, this.inward, this.out, this.end, this.width, valueAnimator);
    }
}

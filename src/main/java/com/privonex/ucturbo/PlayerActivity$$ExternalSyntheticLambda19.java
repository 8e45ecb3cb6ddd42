package com.privonex.ucturbo;

import android.animation.ValueAnimator;

/**
 * Animator update listener that hands the captured values and the running animator to
 * PlayerActivity's title marquee handler on every frame.
 */
public final class PlayerActivity$$ExternalSyntheticLambda19 implements ValueAnimator.AnimatorUpdateListener {
    public final PlayerActivity f$0;
    public final long f$1;
    public final long f$2;
    public final float f$3;
    public final long f$4;
    public final long f$5;
    public final float f$6;
    public final int f$7;

    public PlayerActivity$$ExternalSyntheticLambda19(PlayerActivity activity, long arg1, long arg2, float arg3, long arg4, long arg5, float arg6, int arg7) {
        this.f$0 = activity;
        this.f$1 = arg1;
        this.f$2 = arg2;
        this.f$3 = arg3;
        this.f$4 = arg4;
        this.f$5 = arg5;
        this.f$6 = arg6;
        this.f$7 = arg7;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Argument order must match the handler's parameters exactly, since several longs and
        // floats sit side by side.
        this.f$0._lambda$titleMarquee$99$com_privonex_ucturbo_PlayerActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, valueAnimator);
    }
}

package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * "COMING SOON" capsule with a coral gradient and, unless motion is reduced,
 * a shine band that slowly sweeps across the pill - draws itself, no asset needed.
 */
final class ComingSoonPill extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private ValueAnimator anim;
    private float phase; // 0..1, drives the sweeping gradient
    private final String label;

    private ComingSoonPill(Context c, boolean reducedMotion) {
        this(c, reducedMotion, "COMING SOON");
    }

    private ComingSoonPill(Context c, boolean reducedMotion, String label) {
        super(c);
        this.label = label;
        dp = c.getResources().getDisplayMetrics().density;
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(8.5f * dp);
        textPaint.setLetterSpacing(0.12f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // With reduced motion, anim stays null. onDraw then skips the shine and nothing triggers
        // redraws.
        if (!reducedMotion) {
            anim = ValueAnimator.ofFloat(0f, 1f);
            // One sweep every 2.6 s, repeating until the view detaches.
            anim.setDuration(2600);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator()); // constant speed, no acceleration
            anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
            anim.start();
        }
    }

    static ComingSoonPill tag(Context c, boolean reducedMotion) {
        return new ComingSoonPill(c, reducedMotion);
    }

    static ComingSoonPill tag(Context c, boolean reducedMotion, String label) {
        return new ComingSoonPill(c, reducedMotion, label);
    }

    /**
     * Ignores the parent's measure specs. Width is the label plus 10dp on each side, and height is
     * a fixed 18dp.
     */
    @Override protected void onMeasure(int ws, int hs) {
        int w = (int) (textPaint.measureText(label) + 20 * dp);
        setMeasuredDimension(w, (int) (18 * dp));
    }

    @Override protected void onDraw(Canvas canvas) {
        // A radius of half the height makes fully round ends.
        float r = getHeight() / 2f;
        // Inset by 1px so the centred 1dp stroke is not cut off at the view edge.
        RectF rect = new RectF(1, 1, getWidth() - 1, getHeight() - 1);

        // Base coral gradient.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
            0xFFFF6A5C, 0xFFC4180F, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setShader(null);

        // Light coral outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xFFFFB3A8);
        canvas.drawRoundRect(rect, r, r, paint);

        if (anim != null) {
            // Sweeping shine band that continuously moves across the pill.
            paint.setStyle(Paint.Style.FILL);
            // Sweeps from -width to 2×width. With width 100, phase 0 gives -100, 0.5 gives 50 and
            // 1 gives 200. The 36dp band is on the pill for only part of each cycle, which leaves
            // a pause between passes.
            float sweepX = -getWidth() + phase * getWidth() * 3;
            Shader shine = new LinearGradient(sweepX - 18 * dp, 0, sweepX + 18 * dp, 0,
                new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
            paint.setShader(shine);
            // Clip the shine to the pill's own bounds.
            canvas.save();
            // The rectangular clip only bounds drawing. The rounded shape itself comes from
            // drawRoundRect.
            canvas.clipRect(rect);
            canvas.drawRoundRect(rect, r, r, paint);
            canvas.restore();
            paint.setShader(null);
        }
        // Centres the text vertically: ascent is negative, so this offsets the baseline below the
        // midpoint.
        float ty = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label, getWidth() / 2f, ty, textPaint);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (anim != null && !anim.isStarted()) anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the infinite animator so it no longer invalidates a detached view. It is
        // restarted when the view attaches again.
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

}

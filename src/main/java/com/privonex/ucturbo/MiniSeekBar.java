/*
 * Draws a horizontal progress track with a round thumb and turns touch drags into fractions from 0
 * to 1 that are reported to listeners. Progress lives in frac, which setProgress writes from a
 * permille value only while no drag is active, so external updates do not fight the finger. With
 * wave on, the fill is drawn as two layered closed paths whose heights come from waveEnv. The
 * paths are shifted by waveXr using wavePhase and faded at both ends by waveWin. The waveStep
 * runnable advances wavePhase about every 33 ms while wave and wavePlaying are set and the view is
 * attached.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/** Compact seek bar with an optional animated wave-shaped fill. */
final class MiniSeekBar extends View {
    /**
     * onStart fires on touch down. onStop fires on up or cancel with the final fraction, and
     * cancelled is true only for a cancel.
     */
    interface OnSeek { void onStart(); void onStop(float fraction, boolean cancelled); }
    /**
     * Called on every move during a drag with the current fraction.
     */
    interface OnSeekMove { void onMove(float fraction); }

    OnSeek listener; OnSeekMove moveListener; boolean enabled = true;
    /**
     * frac is the fill fraction in 0..1, and dragging is true from touch down until up or cancel.
     */
    float frac; boolean dragging;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF tmp = new RectF();
    Shader trackG, playG;
    boolean wave, wavePlaying;
    float wavePhase;
    /**
     * A value of -1 means there is no previous frame time, so the next step records a time without
     * advancing the phase.
     */
    long waveLastNs = -1L;
    final Path wavePath = new Path();
    final Runnable waveStep = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop. A setter or onAttachedToWindow must post
            // the step again to restart it.
            if (!wave || !wavePlaying || !isAttachedToWindow()) return;
            long now = System.nanoTime();
            // The phase advances 0.22 per second and wraps at 1, so one cycle takes about 4.5 s.
            // For example, a 33 ms gap adds about 0.0073.
            if (waveLastNs > 0) wavePhase = (wavePhase + (now - waveLastNs) / 1e9f * 0.22f) % 1f;
            waveLastNs = now;
            invalidate(); postOnAnimationDelayed(this, 33);
        }
    };

    MiniSeekBar(Context context) { super(context); }

    /** Toggles the wave-shaped fill. */
    void setWave(boolean enable) {
        if (wave == enable) return;
        wave = enable; invalidate();
        // Removing the callback before posting keeps two copies of waveStep from running when one
        // was already scheduled.
        if (enable && wavePlaying && isAttachedToWindow()) { removeCallbacks(waveStep); waveLastNs = -1L; postOnAnimation(waveStep); }
    }

    /** Starts or stops the wave animation. */
    void setWavePlaying(boolean play) {
        if (play == wavePlaying) return;
        wavePlaying = play;
        // Resetting waveLastNs keeps the time spent paused from causing a jump in phase.
        if (play) { waveLastNs = -1L; if (isAttachedToWindow()) postOnAnimation(waveStep); }
        else { removeCallbacks(waveStep); invalidate(); }
    }

    /**
     * Dropping the pending step on detach stops the loop from running without a window.
     * onAttachedToWindow restarts it.
     */
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); removeCallbacks(waveStep); waveLastNs = -1L; }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); if (wave && wavePlaying) { waveLastNs = -1L; postOnAnimation(waveStep); }
    }

    // Sum of three Gaussian bumps (head, dorsal, tail) evaluated at x.
    static float waveEnv(float x, float headX, float waistDepth, float headHalfWidth,
                         float dorsalX, float dorsalHeight, float dorsalHalfWidth,
                         float tailX, float tailHeight, float tailHalfWidth) {
        // Each bump equals height times exp(-((x-center)/halfWidth)^2). It gives the full height
        // at its center and about 0.37 of it one half-width away.
        float headDx = (x - headX) / headHalfWidth;
        float authored = waistDepth * (float) Math.exp(-headDx * headDx);
        float dorsalDx = (x - dorsalX) / dorsalHalfWidth;
        authored += dorsalHeight * (float) Math.exp(-dorsalDx * dorsalDx);
        float tailDx = (x - tailX) / tailHalfWidth;
        return authored + tailHeight * (float) Math.exp(-tailDx * tailDx);
    }

    float waveXr(float u) {
        // Maps track fraction u onto the model range 73 to 530, shifted by the phase and wrapped,
        // so the shape scrolls toward higher u as the phase grows. For example, u=0.1 with phase
        // 0.3 gives fishU 0.8 and x about 438.6.
        float fishU = u - wavePhase;
        fishU %= 1f; if (fishU < 0f) fishU += 1f;
        return 73f + fishU * 457f;
    }

    static float waveWin(float u) {
        // This is a smoothstep of the distance to the nearer end. The weight is 0 at u=0 and u=1
        // and reaches 1 at 0.08 from either end. For example, u=0.04 gives edge 0.5 and weight
        // 0.5.
        float edge = Math.min(u, 1f - u) / 0.08f;
        edge = Math.max(0f, Math.min(1f, edge));
        return edge * edge * (3f - 2f * edge);
    }

    void setProgress(int permille) {
        // Input is clamped to 0..1000, so 1500 gives frac 1, and it is ignored during a drag.
        if (!dragging) { frac = Math.max(0, Math.min(1000, permille)) / 1000f; invalidate(); }
    }
    int getProgress() { return Math.round(frac * 1000f); }
    @Override public void setEnabled(boolean state) { enabled = state; invalidate(); }
    @Override public boolean isEnabled() { return enabled; }

    float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    void shaders(int width, int height, boolean dark) {
        // Gradients are rebuilt only when the size or theme changes. gw starts at -1, so the first
        // draw always builds them.
        if (width == gw && height == gh && gdark == dark && trackG != null) return;
        gw = width; gh = height; gdark = dark;
        if (dark) trackG = new LinearGradient(0, 0, width, 0,
                new int[] { 0x50FFFFFF, 0x50FFFFFF, 0x00FFFFFF }, new float[] { 0f, 0.45f, 1f }, Shader.TileMode.CLAMP);
        playG = new LinearGradient(0, 0, width, 0, 0xFF1A62D1, 0xFF0977E6, Shader.TileMode.CLAMP);
    }
    int gw = -1, gh = -1; boolean gdark;

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        boolean dark = FeatureTheme.dark(getContext());
        shaders(width, height, dark);
        float trackHeight = dp(3), top = (height - trackHeight) / 2f, padding = dp(10);
        // fillX maps frac linearly between 10 dp insets on both sides.
        float endX = width - dp(10), fillX = padding + frac * (endX - padding);
        paint.setShader(dark ? trackG : null); if (!dark) paint.setColor(0x37101828);
        tmp.set(padding, top, endX, top + trackHeight); canvas.drawRoundRect(tmp, trackHeight / 2f, trackHeight / 2f, paint);
        // No fill is drawn until it extends past the rounded cap radius.
        if (fillX > padding + trackHeight / 2f) {
            if (wave) {
                float base = top + trackHeight / 2f;
                // Scales the authored wave shape to the track height.
                float modelToDp = trackHeight / 13f * Math.min(1f, height / dp(24f));
                // The view is shorter than 24 dp shrinks the shape further. Sampling uses at most
                // about 256 points across the fill, spaced at least one pixel apart.
                float trackSpan = fillX - padding; float step = Math.max(1f, trackSpan / 256f);
                paint.setShader(null); paint.setColor(dark ? 0xD7BEDCFA : 0xEB8CB9F5);
                // Each path starts at the track bottom and traces the bump outline above the track
                // top. It then drops at fillX and closes, so the filled area covers the track plus
                // the raised shape.
                wavePath.rewind(); wavePath.moveTo(padding, top + trackHeight);
                for (float sx = padding; sx < fillX; sx += step) { float u = (sx - padding) / trackSpan;
                    wavePath.lineTo(sx, top - waveEnv(waveXr(u), 172f, 6f, 55f, 327f, 19f, 58f, 425f, 2.2f, 30f) * waveWin(u) * modelToDp); }
                wavePath.lineTo(fillX, top); wavePath.lineTo(fillX, top + trackHeight); wavePath.close();
                canvas.drawPath(wavePath, paint);
                // The second shape uses the gradient and different bump centers and heights. It is
                // drawn over the first, which shows only where the first rises higher.
                paint.setShader(playG); wavePath.rewind(); wavePath.moveTo(padding, top + trackHeight);
                for (float sx = padding; sx < fillX; sx += step) { float u = (sx - padding) / trackSpan;
                    wavePath.lineTo(sx, top - waveEnv(waveXr(u), 235f, 7f, 55f, 348f, 11.2f, 42f, 425f, 2f, 40f) * waveWin(u) * modelToDp); }
                wavePath.lineTo(fillX, top); wavePath.lineTo(fillX, top + trackHeight); wavePath.close();
                canvas.drawPath(wavePath, paint);
                // Redraws the left cap in solid colour over the path's square start.
                paint.setShader(null); paint.setColor(0xFF1A62D1); canvas.drawCircle(padding + trackHeight / 2f, base, trackHeight / 2f, paint);
            } else {
                paint.setShader(playG); tmp.set(padding, top, fillX, top + trackHeight); canvas.drawRoundRect(tmp, trackHeight / 2f, trackHeight / 2f, paint);
                paint.setShader(null); paint.setColor(0x33FFFFFF);
                // This is a thin highlight along the top edge, inset by the cap radius at each
                // end.
                tmp.set(padding + trackHeight / 2f, top, fillX - trackHeight / 2f, top + Math.max(1f, dp(0.8f)));
                canvas.drawRect(tmp, paint);
            }
        }
        // The thumb is a white ring, a blue core inset by 1.6 dp, and a small offset highlight
        // dot.
        paint.setShader(null); paint.setColor(0xFFFFFFFF); canvas.drawCircle(fillX, top + trackHeight / 2f, dp(5), paint);
        paint.setColor(0xFF0977E6); canvas.drawCircle(fillX, top + trackHeight / 2f, dp(5) - dp(1.6f), paint);
        paint.setColor(0x40FFFFFF); canvas.drawCircle(fillX - dp(1.2f), top + trackHeight / 2f - dp(1.4f), dp(1.1f), paint);
    }

    float fractionAt(MotionEvent event) {
        float padding = dp(10), endX = getWidth() - dp(10);
        // Uses the same insets as onDraw, so a touch maps to the point under the finger. Positions
        // beyond the insets clamp to 0 or 1.
        return Math.max(0f, Math.min(1f, (event.getX() - padding) / (endX - padding)));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still finishes a drag that is already in progress.
        if (!MiniTouchPolicy.deliver(enabled, dragging)) return false;
        switch (event.getActionMasked()) {
            // Blocking parent interception stops a scrolling container from taking over the drag.
            case MotionEvent.ACTION_DOWN: getParent().requestDisallowInterceptTouchEvent(true); dragging = true; frac = fractionAt(event); invalidate(); if (listener != null) listener.onStart(); return true;
            case MotionEvent.ACTION_MOVE: if (dragging) { frac = fractionAt(event); invalidate(); if (moveListener != null) moveListener.onMove(frac); } return true;
            case MotionEvent.ACTION_UP: if (dragging) { dragging = false; frac = fractionAt(event); invalidate(); if (listener != null) listener.onStop(frac, false); } return true;
            // A cancel keeps the last frac rather than reading the event's position.
            case MotionEvent.ACTION_CANCEL: if (dragging) { dragging = false; invalidate(); if (listener != null) listener.onStop(frac, true); } return true;
            default: return super.onTouchEvent(event);
        }
    }
}

/*
 * Draws a circular control that moves through three stages: a tappable start circle, a spinning
 * connecting arc, and a 0–1000 speed gauge whose needle and fill follow a piecewise scale. stage()
 * switches between stages and cross-fades from previousStage to stage by animating transition from
 * 0 to 1; drawGauge blends the two drawings. set() clamps a value, maps it through frac onto the
 * 270° arc, and either snaps to it or starts a per-frame follow loop. That loop steps the readout
 * and the needle on springs until both settle, and it sends the readout to the optional listener
 * on every frame. Touches count only inside the start circle, and a release inside it clicks.
 * Attaching and detaching the view stop and resume the animations.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Circular speed gauge drawn entirely on Canvas. Stage 0 shows a GO button,
 * stage 1 a connecting ring, and later stages the 0-1000 Mbps arc with the
 * needle and a gradient fill.
 *
 * Values are animated locally with a critically damped spring.
 */
public class GaugeView extends View {

    /**
     * Scale ladder with one entry per tick. The arc is split into 7 equal segments between
     * neighbouring entries, so equal angles do not cover equal value ranges. The last entry is the
     * full-scale cap used by frac.
     */
    static final float[] LAD = {0, 5, 10, 50, 100, 250, 500, 1000};

    /**
     * ink colours the primary text, the needle and the hub; sub colours the secondary labels, tick
     * numbers and unit line.
     */
    final int ink, sub;

    int stage;            // 0 GO, 1 connecting, 2 and above gauge
    /**
     * stageFraction is the needle position as a fraction 0..1 of the 270° sweep; it also sets how
     * much of the arc is filled.
     */
    float stageFraction, stageVelocity; // needle spring state (gauge stage)
    /**
     * following is true while a followFrame callback is scheduled. A frameNanos of 0 makes the
     * next step use a default 1/60 s.
     */
    boolean following;
    long frameNanos;

    /**
     * target is the clamped requested value; displayShown is the spring-animated readout, and
     * dispVel is its velocity.
     */
    float target, displayShown, dispVel;

    final float density;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public GaugeView(Context context, int ink, int sub) {
        super(context);
        this.ink = ink;
        this.sub = sub;
        density = getResources().getDisplayMetrics().density;
        // Software rendering lets the shadow layer set on the filled arc draw on shapes and not
        // just on text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Drive the center content: stage 0 = GO button, 1 = connecting, 2 and above = gauge. */
    public void stage(int nextStage, boolean motionAllowed) {
        // This returns early only once the earlier cross-fade has finished; during a fade, calling
        // with the same stage restarts the fade from that stage to itself.
        if (nextStage == stage && transition == 1f) return;
        previousStage = stage;
        stage = nextStage;
        this.motionAllowed = motionAllowed;
        // Cancelling both animators first keeps at most one of each running; spinDeg resets so the
        // connecting arc restarts from the top.
        if (stageAnimator != null) { stageAnimator.cancel(); stageAnimator = null; }
        if (ring != null) { ring.cancel(); ring = null; }
        spinDeg = 0;
        if (stage == 1 && motionAllowed) {
            // Turns through 0..360 every 1100 ms without end; if motion is not allowed, the
            // connecting arc is drawn still at spinDeg 0.
            ring = ValueAnimator.ofFloat(0, 360);
            ring.setDuration(1100);
            ring.setRepeatCount(ValueAnimator.INFINITE);
            ring.setInterpolator(new LinearInterpolator());
            ring.addUpdateListener(a -> { spinDeg = (float) a.getAnimatedValue(); invalidate(); });
            ring.start();
        }
        // Cross-fade between stages over 280 ms when motion is allowed.
        transition = motionAllowed ? 0f : 1f;
        // If motion is not allowed, transition stays at 1, so the new stage shows at once with no
        // fade.
        if (motionAllowed) {
            stageAnimator = ValueAnimator.ofFloat(0f, 1f);
            stageAnimator.setDuration(280);
            stageAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            stageAnimator.addUpdateListener(a -> { transition = (float) a.getAnimatedValue(); invalidate(); });
            stageAnimator.start();
        }
        // The accessibility text follows the requested stage.
        setContentDescription(nextStage == 0 ? "GO: start sustained speed test; data charges may apply"
                : nextStage == 1 ? "Measuring HTTP response. Test in progress"
                : "Download gauge. Test in progress");
        invalidate();
    }

    String unit = "Mbps · DOWNLOAD";
    boolean pressedCircle;
    float downX, downY;
    android.animation.ValueAnimator ripple;
    float rippleProgress = 1f;                 // 1 = settled, animates 0 -> 1 on tap

    interface DisplayListener { void value(float value); }
    DisplayListener displayListener;
    void displayListener(DisplayListener l) { displayListener = l; }
    /**
     * Sends the current readout, not the target; called on every follow frame and on each snap.
     */
    void publish() { if (displayListener != null) displayListener.value(displayShown); }

    int previousStage;                 // outgoing stage for the cross-fade
    boolean motionAllowed;
    float transition = 1f;             // 0 = previous stage, 1 = current stage
    android.animation.ValueAnimator stageAnimator;


    /** Animate toward `v`, or jump straight there when `animate` is false. */
    public void set(float v, boolean animate) {
        // NaN and infinities become 0 and negative values clamp to 0. Values above 1000 are kept
        // for the readout, but frac pins the needle at 1: set(2000) shows 2000.0 with the needle
        // at full scale.
        target = Math.max(0f, Float.isFinite(v) ? v : 0f);
        targetFraction = frac(target);
        // Snap path: stops the loop and sets both springs to their targets with zero velocity.
        if (!animate) {
            stopFollowing();
            displayShown = target;
            stageFraction = targetFraction;
            stageVelocity = 0; dispVel = 0;
            publish(); invalidate();
            return;
        }
        // Only one loop runs at a time; later calls just move target, which the running loop picks
        // up on its next frame.
        if (!following) {
            following = true; frameNanos = 0;
            postOnAnimation(followFrame);
        }
    }

    public void setUnit(String u) { unit = u; invalidate(); }

    /**
     * A single Runnable instance lets stopFollowing remove exactly the callback that was posted.
     */
    final Runnable followFrame = this::follow;
    void stopFollowing() {
        removeCallbacks(followFrame);
        following = false; frameNanos = 0;
    }

    /** One critically damped spring step; returns the new position and velocity. */
    static float[] spring(float position, float velocity, float target, float dt) {
        float dx = position - target;
        float decay = (float) Math.exp(-18f * dt);
        float ax = dx * 18f + velocity;
        return new float[]{target + (dx + ax * dt) * decay, (velocity - ax * 18f * dt) * decay};
    }

    void follow() {
        // Guards against a callback still queued after stopFollowing. A detached view ends the
        // loop, and onAttachedToWindow restarts it if the springs had not settled.
        if (!following) return;
        if (!isAttachedToWindow()) { stopFollowing(); return; }
        // The time comes from uptimeMillis, so it only has millisecond resolution despite being
        // stored in nanoseconds.
        long now = android.os.SystemClock.uptimeMillis() * 1_000_000L;
        // The step is clamped to 1–50 ms. After a 200 ms stall dt is 0.05, so the spring advances
        // in a bounded step and does not leap.
        float dt = frameNanos == 0 ? 1f / 60f
                : Math.max(0.001f, Math.min(0.05f, (now - frameNanos) / 1_000_000_000f));
        frameNanos = now;
        stepDisplay(dt);
        // Both springs must settle. The needle tolerance of 0.00005 of the sweep is about 0.0135°.
        boolean settled = Math.abs(displayShown - target) < 0.015f
                && Math.abs(dispVel) < 0.15f
                && Math.abs(stageFraction - targetFraction) < 0.00005f
                && Math.abs(stageVelocity) < 0.0005f;
        if (settled) {
            // Snapping exactly makes the inequality check in onAttachedToWindow see no leftover
            // difference.
            displayShown = target; stageFraction = targetFraction;
            stopFollowing();
        }
        publish(); invalidate();
        if (following) postOnAnimation(followFrame);
    }

    /** Steps the readout and the needle along a critically damped spring. */
    void stepDisplay(float dt) {
        // Closed-form critically damped step with rate 18/s. From 0 toward 100 at rest with dt =
        // 1/60: decay ≈ 0.741 and ax = -1800, so the position becomes 100 + (-100 - 30)·0.741 ≈
        // 3.7 and the velocity (0 + 540)·0.741 ≈ 400.
        final float SPRING = 18f;
        float decay = (float) Math.exp(-SPRING * dt);
        float dx = displayShown - target;
        float ax = dispVel + dx * SPRING;
        // The readout is floored at 0 so it never prints a negative number.
        displayShown = Math.max(0f, target + (dx + ax * dt) * decay);
        dispVel = (dispVel - ax * SPRING * dt) * decay;
        float dy = stageFraction - targetFraction;
        float ay = stageVelocity + dy * SPRING;
        // Clamping to [0,1] keeps the needle within the drawn sweep.
        stageFraction = Math.max(0f, Math.min(1f, targetFraction + (dy + ay * dt) * decay));
        stageVelocity = (stageVelocity - ay * SPRING * dt) * decay;
    }

    /**
     * Equals the orbit radius in drawStage (0.77 of r, where r is 0.42 of the width), so the hit
     * area matches the visible start circle.
     */
    float circleRadius() { return (float) (getWidth() * 0.42f * 0.77f); }

    boolean insideCircle(float x, float y) {
        // The centre matches drawStage: half the width across and 46% of the width down.
        float cx = getWidth() / 2f, cy = (float) (getWidth() * 0.46f), r = circleRadius();
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) {
        // A disabled or non-clickable view claims no touches.
        if (!isEnabled() || !isClickable()) return false;
        switch (e.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means the view receives no later events from this
                // gesture.
                if (!insideCircle(e.getX(), e.getY())) return false;    // touches outside the circle are ignored
                pressedCircle = true; downX = e.getX(); downY = e.getY();
                setPressed(true);
                startRipple();
                return true;
            case android.view.MotionEvent.ACTION_MOVE:
                if (!pressedCircle) return false;
                // The press is dropped if the finger leaves the circle or moves more than the
                // touch slop from the down point; squared distances avoid a square root. MOVE is
                // still consumed afterwards.
                float slop = android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!insideCircle(e.getX(), e.getY())
                        || (e.getX() - downX) * (e.getX() - downX) + (e.getY() - downY) * (e.getY() - downY) > slop * slop) {
                    pressedCircle = false; setPressed(false);
                    if (ripple != null) ripple.cancel(); rippleProgress = 1f; invalidate();
                }
                return true;
            case android.view.MotionEvent.ACTION_UP:
                // A click fires only if the finger lifts inside the circle; the ripple is left to
                // finish its 300 ms.
                if (!pressedCircle) return false;
                boolean inside = insideCircle(e.getX(), e.getY());
                pressedCircle = false; setPressed(false);
                if (inside) performClick();
                return true;
            case android.view.MotionEvent.ACTION_CANCEL:
            // A second finger going down ends the press the same way a cancel does.
            case android.view.MotionEvent.ACTION_POINTER_DOWN:
                if (!pressedCircle) return false;
                pressedCircle = false; setPressed(false);
                if (ripple != null) ripple.cancel(); rippleProgress = 1f; invalidate();
                return true;
            default:
                // Other actions are consumed only during an active press.
                if (!pressedCircle) return false;
                return true;
        }
    }

    @Override
    public boolean performClick() { super.performClick(); return true; }

    void startRipple() {
        // A new tap restarts the ripple from zero.
        if (ripple != null) ripple.cancel();
        rippleProgress = 0f;
        ripple = android.animation.ValueAnimator.ofFloat(0f, 1f);
        ripple.setDuration(300);
        ripple.addUpdateListener(a -> { rippleProgress = (float) a.getAnimatedValue(); invalidate(); });
        ripple.start();
    }

    void drawRipple(Canvas canvas) {
        // A progress of 1 means no ripple is active.
        if (rippleProgress >= 1f) return;
        float cx = getWidth() / 2f, cy = (float) (getWidth() * 0.46f), r = circleRadius();
        // The ripple is clipped to the start circle. Its radius grows from 0 to r while its alpha
        // falls from 40 to 0; halfway through it has radius r/2 and alpha 20.
        android.graphics.Path clip = new android.graphics.Path();
        clip.addCircle(cx, cy, r, android.graphics.Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        paint.setShader(null); paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF4A88FF);
        paint.setAlpha(Math.round(40f * (1f - rippleProgress)));
        canvas.drawCircle(cx, cy, r * rippleProgress, paint);
        // Restores full alpha because the same Paint is reused by the gauge drawing.
        paint.setAlpha(255);
        canvas.restoreToCount(save);
    }

    float spinDeg;                 // arc rotation while connecting
    android.animation.ValueAnimator ring;

    float targetFraction;
    /**
     * Finds the ladder segment that holds v and interpolates linearly within it, each segment
     * being 1/7 of the sweep. For v = 75, i = 4 (50..100), so (3 + 25/50)/7 = 0.5 and the needle
     * points straight up.
     */
    float frac(float v) {
        if (v <= 0) return 0;
        if (v >= 1000) return 1;
        for (int i = 1; i < LAD.length; i++)
            if (v <= LAD[i]) return (i - 1 + (v - LAD[i - 1]) / (LAD[i] - LAD[i - 1])) / 7f;
        return 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 90% of the available width.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Ignores the height spec; 0.9 of the width fits the circle, whose bottom edge sits at
        // 0.46w + 0.42w = 0.88w.
        setMeasuredDimension(w, (int) (w * 0.90f));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume the connecting spinner that a detach stopped.
        if (ring != null && !ring.isStarted()) ring.start();
        // Resume the needle and readout that a detach stopped mid-spring.
        if (displayShown != target || stageFraction != targetFraction) set(target, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops every animation, and the ripple and cross-fade jump to their settled ends. ring is
        // kept rather than nulled, so onAttachedToWindow can start it again.
        stopFollowing();
        pressedCircle = false;
        if (ripple != null) { ripple.cancel(); rippleProgress = 1f; }
        if (ring != null) ring.cancel();
        if (stageAnimator != null) { stageAnimator.cancel(); transition = 1f; }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGauge(canvas);
        drawRipple(canvas);
    }

    void drawGauge(Canvas canvas) {
        // At either end one stage is drawn with no offscreen layer. In between, both stages are
        // drawn into alpha layers: at transition 0.25 the outgoing stage gets alpha 191 and the
        // incoming one 64.
        if (transition >= 1f) { drawStage(canvas, stage); return; }
        if (transition <= 0f) { drawStage(canvas, previousStage); return; }
        if (transition < 1f) {
            // Outgoing stage fades out
            int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255 * (1f - transition)));
            drawStage(canvas, previousStage);
            canvas.restoreToCount(save);
        }
        // Incoming stage fades in
        int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255 * transition));
        drawStage(canvas, stage);
        canvas.restoreToCount(save);
    }

    void drawStage(Canvas canvas, int st) {
        float w = getWidth();
        // The circle is centered horizontally, at 46% of the width vertically.
        float cx = w / 2f;
        float cy = w * 0.46f;
        float r = w * 0.42f;
        float stroke = w * 0.043f;

        RectF arcBounds = new RectF(cx - r, cy - r, cx + r, cy + r);
        // Clears state left on the shared Paint by the ripple or a previous stage.
        paint.setShader(null); paint.clearShadowLayer();
        if (st < 2) {
            // ── GO button / Connecting ──
            // Outer ring
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 2f);
            paint.setColor(0xFF10B9C4);
            float rr = r * 0.77f;
            RectF orbit = new RectF(cx - rr, cy - rr, cx + rr, cy + rr);
            if (st == 0) {
                // Full circle on GO, plus a faint outer ring
                canvas.drawOval(orbit, paint);
                paint.setColor(0x334A88FF);
                canvas.drawCircle(cx, cy, r * 0.84f, paint);
            } else {
                // The arc begins at spinDeg − 90 (the top) and its sweep swings between 245° and
                // 325° with sin(spinDeg); without motion it is a fixed 285° arc from the top.
                canvas.drawArc(orbit, spinDeg - 90f, motionAllowed ? 285f + (float) Math.sin(Math.toRadians(spinDeg)) * 40f : 285f, false, paint);
            }
            // Center content
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(ink);
            paint.setTextSize(w * (st == 0 ? 0.085f : 0.040f));
            canvas.drawText(st == 0 ? "GO" : "Connecting...", cx, cy + w * 0.028f, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(w * 0.032f);
            paint.setColor(sub);
            canvas.drawText(st == 0 ? "Tap the circle to start" : "Test in progress", cx, cy + r * 0.99f, paint);
            return;
        }
        // ── Main gauge arc ──
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x33849ABC);
        // The background track starts at 135° (lower left) and sweeps 270° clockwise to 45°,
        // leaving the gap at the bottom.
        canvas.drawArc(arcBounds, 135f, 270f, false, paint);
        float f = stageFraction;
        if (f > 0) {
            // A SweepGradient starts at 0° (pointing right). Rotating it 135° puts its first
            // colour at the arc start, and stop 0.75 (270°) at the arc end, so the teal-to-blue
            // blend spans the full sweep.
            SweepGradient grad = new SweepGradient(cx, cy,
                    new int[]{0xFF10C1C0, 0xFF4A88FF, 0xFF4A88FF},
                    new float[]{0f, 0.75f, 1f});
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setRotate(135f, cx, cy);
            grad.setLocalMatrix(m);
            paint.setShader(grad);
            paint.setShadowLayer(density * 5f, 0, 0, 0x224F99FF);
            // The fill sweep is proportional to the needle: f = 0.5 fills 135°.
            canvas.drawArc(arcBounds, 135f, 270f * f, false, paint);
        }
        paint.setShader(null); paint.clearShadowLayer();

        // Ledger labels + needle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(sub);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(w * 0.027f);
        for (int i = 0; i < LAD.length; i++) {
            // Tick i sits at 135 + i·270/7 degrees, matching the equal segments in frac. The
            // labels are drawn 0.095w inside the ring, and +0.012w lowers the baseline toward the
            // tick angle.
            double a = Math.toRadians(i * 270 / 7.0f + 135f);
            float lr = r - w * 0.095f; // labels just inside the ring
            canvas.drawText(i == LAD.length - 1 ? "1k" : String.valueOf((int) LAD[i]),
                    cx + lr * (float) Math.cos(a), cy + lr * (float) Math.sin(a) + w * 0.012f, paint);
        }
        // The needle is a triangle. Its base extends ±2.3 dp along the perpendicular (−ny, nx) and
        // its tip sits at 0.71r along the needle direction.
        double rad = Math.toRadians(f * 270f + 135f);
        float nx = (float) Math.cos(rad), ny = (float) Math.sin(rad);
        paint.setColor(ink);
        android.graphics.Path tri = new android.graphics.Path();
        tri.moveTo(cx - ny * 2.3f * density, cy + nx * 2.3f * density);
        tri.lineTo(cx + nx * r * 0.71f, cy + ny * r * 0.71f);
        tri.lineTo(cx + ny * 2.3f * density, cy - nx * 2.3f * density);
        tri.close();
        canvas.drawPath(tri, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 1.5f);
        canvas.drawCircle(cx, cy, density * 5f, paint);
        paint.setStyle(Paint.Style.FILL);

        // Big readout
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(w * 0.13f);
        // Locale.US keeps '.' as the decimal separator; the readout shows one decimal place.
        String value = String.format(java.util.Locale.US, "%.1f", displayShown);
        canvas.drawText(value, cx, cy + w * 0.25f, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(w * 0.029f);
        paint.setColor(sub);
        canvas.drawText(unit, cx, cy + w * 0.32f, paint);
    }
}

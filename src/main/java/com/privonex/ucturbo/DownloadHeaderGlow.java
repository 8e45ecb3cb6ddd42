/*
 * Draws a decorative header: a rounded glass panel, ten small colored dots that drift sideways and
 * bob with phase, and two zigzag strokes at fixed positions. While the view is active, visible,
 * focused and allowed to animate, each draw advances phase and schedules the next frame 100 ms
 * later. When any condition fails, the loop stops, and the focus and visibility callbacks
 * invalidate to restart it. The view is hidden from accessibility services.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Subtle, low-rate electric glow for download surfaces. */
final class DownloadHeaderGlow extends View {
    static final int[] COLORS = {0x77008CFF, 0x7700CBDD, 0x77FFAB36, 0x777B64F0};
    final MainActivity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RabexGlass glass;
    final Path bolt = new Path();
    float phase;
    boolean active;

    DownloadHeaderGlow(MainActivity activity) {
        super(activity);
        this.activity = activity;
        glass = new RabexGlass(activity.dark(),
                activity.dp(20f), Math.max(1, activity.dp(0.7f)));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setActive(boolean value) { active = value; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        glass.setBounds(0, 0, getWidth(), getHeight()); glass.draw(canvas);
        int width = getWidth(), height = getHeight();
        boolean animates = active && isAttachedToWindow() && RabexMotion.enabled(activity)
                && !activity.motionPaused && !activity.lockShowing && isShown()
                && getWindowVisibility() == VISIBLE && hasWindowFocus();
        for (int index = 0; index < 10; index++) {
            // Dots start 0.113 of the width apart and drift 0.04 of the width per unit of phase;
            // index 3 at phase 0 sits at 0.339 of the width and wraps at the right edge.
            float x = ((index * 0.113f + phase * 0.04f) % 1f) * width;
            // Even dots ride near a quarter of the height and odd ones near three quarters, each
            // swinging up to 7 dp.
            float y = (index % 2 == 0 ? 0.25f : 0.75f) * height
                    + (float) Math.sin(phase + index) * activity.dp(7);
            paint.setColor(COLORS[index % COLORS.length]);
            canvas.drawCircle(x, y, activity.dp(index % 3 == 0 ? 2.4f : 1.4f), paint);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1.2f));
        paint.setColor(activity.dark() ? 0x5500D9FF : 0x440067BA);
        for (int i = 0; i < 2; i++) {
            float x = width * (i == 0 ? .08f : .82f), y = height * .55f;
            bolt.reset(); bolt.moveTo(x, y); bolt.lineTo(x + activity.dp(8), y - activity.dp(9));
            bolt.lineTo(x + activity.dp(13), y + activity.dp(4));
            bolt.lineTo(x + activity.dp(21), y - activity.dp(8)); canvas.drawPath(bolt, paint);
        }
        // Restores fill so the dots drawn first in the next frame are not stroked.
        paint.setStyle(Paint.Style.FILL);
        if (animates) {
            // Each 100 ms frame adds 0.13; phase wraps at 100, where 100 * 0.04 is a whole number,
            // so the sideways drift stays continuous.
            phase = (phase + .13f) % 100f;
            postInvalidateDelayed(100L);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) invalidate();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) invalidate();
    }
}

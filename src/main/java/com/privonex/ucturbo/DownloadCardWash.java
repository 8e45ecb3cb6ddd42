/*
 * Draws a download row's card: a rounded glass base, a left-to-right fill sized by the item's
 * done/total fraction and tinted by its status, a sliding shimmer inside the fill, a thin
 * leading-edge line and, when selected, an outline ring. All values are read from the item's live
 * fields on each draw. The shimmer's state (phase, lastMotion) advances only inside draw, so
 * motion depends on the bound host repainting, which the shimmer requests every 125 ms while its
 * conditions hold.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/** Card background that fills with download progress and shows a moving shimmer while running. */
final class DownloadCardWash extends Drawable {
    final MainActivity activity;
    final DlCore.Item item;
    final boolean selected;
    final RabexGlass glass;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Rect visible = new Rect();
    final Path clip = new Path();
    final RectF tmpRect = new RectF();
    /**
     * Shimmer position in [0, 1); it advances by one full sweep per 12 s of animated time.
     */
    float phase;
    /**
     * Uptime of the previous animated frame, or 0 when the last frame was still, so the first
     * animated frame after a pause does not jump.
     */
    long lastMotion;
    View host;

    DownloadCardWash(MainActivity activity, DlCore.Item item, boolean selected) {
        this.activity = activity;
        this.item = item;
        this.selected = selected;
        glass = new RabexGlass(activity.dark(),
                activity.dp(16f), Math.max(1, activity.dp(0.7f)));
    }

    /**
     * The host is used for the visibility checks and to schedule the next frame; until one is
     * bound, no shimmer is drawn.
     */
    void bind(View host) { this.host = host; }

    /**
     * Progress clamped to [0, 1]; for example, done 250 of total 1000 gives 0.25, and a total of 0
     * or less gives 0. Dividing as double keeps precision for large byte counts.
     */
    float fraction() {
        long total = item.total;
        return total > 0L
                ? Math.max(0f, Math.min(1f, (float) (item.done.get() / (double) total)))
                : 0f;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        glass.setBounds(bounds);
        glass.draw(canvas);
        // Clips to the same 16 dp rounded rectangle so the fill and shimmer stay inside the glass
        // corners; the clip is restored before the selection ring is drawn.
        int saved = canvas.save();
        clip.reset();
        tmpRect.set(bounds);
        clip.addRoundRect(tmpRect, activity.dp(16), activity.dp(16), Path.Direction.CW);
        canvas.clipPath(clip);
        float fraction = fraction();
        float right = bounds.left + bounds.width() * fraction;
        if (item.total > 0L && right > bounds.left) {
            int base;
            // Status picks an RGB base with zero alpha, so the gradient below can OR in its own
            // alpha.
            if (item.status == 4) base = 0x00E34D63;
            else if (item.status == 2) base = 0x00FFAB26;
            else if (item.status == 3) base = 0x0024C982;
            else base = 0x000088FF;
            // Alpha rises with progress from 24 toward 84; at 0.25 it is 24 + 15 = 39.
            int alpha = 24 + Math.round(fraction * 60f);
            // The gradient runs from a faint start to the computed alpha at the fill's right edge;
            // the 1 px minimum keeps the span nonzero when the fill is under a pixel wide.
            paint.setShader(new LinearGradient(bounds.left, bounds.top,
                    Math.max(bounds.left + 1, right), bounds.top,
                    0x0C000000 | base, (alpha << 24) | base, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds.left, bounds.top, right, bounds.bottom, paint);
            paint.setShader(null);
            // Animate only while running and actually visible on screen.
            boolean motion = item.status == 1 && item.stop == 0
                    && host != null && host.isAttachedToWindow() && host.isShown()
                    && host.hasWindowFocus() && host.getWindowVisibility() == View.VISIBLE
                    && host.getLocalVisibleRect(visible) && RabexMotion.enabled(activity)
                    && !activity.motionPaused && !activity.lockShowing;
            long now = SystemClock.uptimeMillis();
            if (motion) {
                if (lastMotion > 0L) {
                    // Frame gaps are capped at 250 ms, so a stall advances the shimmer by at most
                    // about 0.021 of a sweep.
                    long dt = Math.min(250L, Math.max(0L, now - lastMotion));
                    phase = (phase + dt / 12000f) % 1f;
                }
                lastMotion = now;
            } else lastMotion = 0L;
            if (motion) {
                int clipSave = canvas.save();
                canvas.clipRect(bounds.left, bounds.top, right, bounds.bottom);
                // The band is 18% of the fill width, held between 18 and 34 dp; a 100 dp fill
                // gives 18 dp, while a 300 dp fill would give 54 and is capped at 34.
                float band = Math.max(activity.dp(18), Math.min(activity.dp(34),
                        (right - bounds.left) * 0.18f));
                // Phase 0 puts the band fully left of the fill and phase near 1 fully past its
                // right edge, so the band enters and leaves smoothly.
                float travel = bounds.left + (right - bounds.left + band * 2f) * phase - band;
                paint.setShader(new LinearGradient(travel, bounds.top, travel + band,
                        bounds.top, new int[]{0, activity.dark() ? 0x387DEBFF : 0x30FFFFFF, 0},
                        new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
                // The rounded clip is already applied, so the same Path object is reused for the
                // slanted band shape.
                clip.reset();
                clip.moveTo(travel + band * .35f, bounds.top);
                clip.lineTo(travel + band, bounds.top);
                clip.lineTo(travel + band * .65f, bounds.bottom);
                clip.lineTo(travel, bounds.bottom);
                clip.close();
                canvas.drawPath(clip, paint);
                paint.setShader(null);
                canvas.restoreToCount(clipSave);
                // This keeps the loop going; once any condition fails, no repaint is posted and
                // the shimmer stops until something else invalidates the host.
                host.postInvalidateDelayed(125L);
            }
            paint.setColor(activity.dark() ? 0xAA7DEBFF : 0x880066B8);
            canvas.drawRect(right - activity.dp(1f), bounds.top, right, bounds.bottom, paint);
        }
        canvas.restoreToCount(saved);
        if (selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(activity.dp(2));
            paint.setColor(0xFF0878FF);
            // tmpRect still holds the bounds set earlier; insetting by half the 2 dp stroke keeps
            // the ring inside the card.
            tmpRect.inset(activity.dp(1), activity.dp(1));
            canvas.drawRoundRect(tmpRect, activity.dp(16), activity.dp(16), paint);
            // Restores the fill style because the shared paint is reused on the next draw.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

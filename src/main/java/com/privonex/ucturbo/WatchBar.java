/*
 * Draws a rounded progress track across the view and covers the played fraction with a lighter
 * tint of the accent color. setProgress clamps a 0..1000 integer into frac and redraws only when
 * the value changes. onDraw reads frac and the theme on every frame.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Dead-simple horizontal progress bar drawn with our own canvas: no SeekBar chrome. */
final class WatchBar extends View {
    final Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF wr = new RectF();
    final int accent;
    float frac;

    WatchBar(Context c, int accent) { super(c); this.accent = accent; }

    /** Progress on a 0..1000 scale. */
    void setProgress(int v) {
        // Clamps before scaling, so 1200 becomes 1.0 and -5 becomes 0.0; frac therefore stays
        // within 0..1.
        float f = Math.max(0, Math.min(1000, v)) / 1000f;
        if (f != frac) { frac = f; invalidate(); }
    }
    int getProgress() { return Math.round(frac * 1000f); }

    /**
     * Moves each channel the fraction t toward 255 and forces full opacity. With t = 0.38, a red
     * channel of 0 becomes 96.
     */
    static int lighter(int c, float t) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        r = (int) (r + (255 - r) * t); g = (int) (g + (255 - g) * t); b = (int) (b + (255 - b) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        boolean dark = FeatureTheme.dark(getContext());
        float rad = h / 2f;
        wp.setColor(dark ? 0x33FFFFFF : 0xFFE4ECF7); // track
        wr.set(0, 0, w, h); canvas.drawRoundRect(wr, rad, rad, wp);
        float fw = w * frac;
        if (fw > 0) {
            wp.setColor(lighter(accent, 0.38f)); // played: a lighter tint
            // The played bar is at least h wide so its rounded ends stay a full circle. With h = 8
            // and fw = 3, it is drawn 8 wide.
            wr.set(0, 0, Math.max(fw, h), h); canvas.drawRoundRect(wr, rad, rad, wp);
        }
    }
}

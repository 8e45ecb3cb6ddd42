/*
 * Fills the bounds with a solid night or day color, then strokes parallel diagonal lines step
 * apart across it, all with the shared Paint and the stored alpha.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Solid background crossed by diagonal lines spaced {@code step} apart, in night or day colors.
 */
final class PrivatePattern extends Drawable {
    final float step;
    final boolean dark;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int alpha = 255;

    PrivatePattern(boolean dark, float step) {
        this.dark = dark;
        this.step = step;
    }

    @Override public void draw(Canvas canvas) {
        RectF b = new RectF(getBounds());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dark ? 0xff111822 : 0xfffcfcfe);
        paint.setAlpha(alpha);
        canvas.drawRect(b, paint);

        paint.setColor(dark ? 0xff1a2332 : 0xffe4e4f0);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(1f);
        // Each line rises one height to the right, so starting at -height lets the first line
        // reach the top-left corner; height 100, width 300 and step 20 give 20 lines. step must be
        // positive, or the loop never ends.
        for (float x = -b.height(); x < b.right; x += step) {
            canvas.drawLine(x, b.bottom, x + b.height(), b.top, paint);
        }
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}

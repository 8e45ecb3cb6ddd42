/*
 * Paints a rounded panel: a top-to-bottom gradient fill, an outer 1 px rim, an inner 2 px rim 2 px
 * further in, and a highlight line on the inner top edge, in night or day colors picked by dark.
 * One Paint is reused for every step, so each step resets shader, style, width and color.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Rounded panel drawable: a vertical gradient fill, an outer rim, an inner rim and a top highlight
 * line, in night or day colors.
 */
final class PrivateGlass extends Drawable {
    final float radius;
    final boolean dark;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int alpha = 255;

    PrivateGlass(boolean dark, float radius) {
        this.dark = dark;
        this.radius = radius;
    }

    @Override public void draw(Canvas canvas) {
        RectF b = new RectF(getBounds());
        // Keeps the centered 1 px outer stroke inside the bounds.
        b.inset(1f, 1f);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        paint.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                dark ? new int[]{0xff26303A, 0xff1D2731} : new int[]{0xffffffff, 0xfff7f7f9}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(b, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(dark ? 0xff71849A : 0xffbfc2cd);
        // setColor also resets alpha, so the stored alpha is reapplied after each color change.
        paint.setAlpha(alpha);
        canvas.drawRoundRect(b, radius, radius, paint);
        b.inset(2f, 2f);
        paint.setStrokeWidth(2f);
        paint.setColor(dark ? 0xff3B4B5E : 0xffe5ebf0);
        paint.setAlpha(alpha);
        // The radius shrinks by the same 2 px so the two rims stay concentric.
        canvas.drawRoundRect(b, radius - 2f, radius - 2f, paint);
        paint.setColor(dark ? 0xff637489 : 0xffffffff);
        paint.setAlpha(alpha);
        // Spans only the straight top edge: bounds 0–200 with radius 16 give an inner rect of
        // 3–197 and a line from 19 to 181.
        canvas.drawLine(b.left + radius, b.top, b.right - radius, b.top, paint);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds(), radius);
    }
}

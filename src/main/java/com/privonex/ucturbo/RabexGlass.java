/*
 * Draws a rounded translucent panel clipped to both its bounds and a rounded rect. Inside that
 * clip it paints a RabexSurface wash, a faint tint and then a rim stroke, with colours picked by
 * the dark flag. Top-only mode extends the rounded rect one radius below the bounds, so the lower
 * corners fall outside the clip and only the top corners look round. getOutline uses the same
 * extension, so the outline follows the visible shape.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Rounded glass-style background: a surface wash, a translucent tint and a rim stroke. */
final class RabexGlass extends Drawable {
    final boolean topOnly;
    final boolean dark;
    final float radius;
    final float stroke;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RabexSurface wash;
    final Path clip = new Path();

    RabexGlass(boolean dark, float radius, float stroke) { this(dark, radius, stroke, false); }

    /** Top-only glass rounds just the top corners. */
    RabexGlass(boolean dark, float radius, float stroke, boolean topOnly) {
        this.topOnly = topOnly;
        this.dark = dark;
        this.radius = radius;
        this.stroke = stroke;
        wash = new RabexSurface(dark);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        int save = canvas.save();
        clip.reset();
        canvas.clipRect(b);
        RectF surface = new RectF(b);
        if (topOnly) surface.bottom += radius;
        clip.addRoundRect(surface, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        wash.setBounds(b);
        wash.draw(canvas);
        paint.setColor(dark ? 0x15182838 : 0x18FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(b, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(dark ? 0xFF36516B : 0xFFC8DFEF);
        RectF r = new RectF(surface);
        // Inset by half the stroke so the whole rim lies inside the clip instead of losing its
        // outer half.
        r.inset(stroke / 2f, stroke / 2f);
        canvas.drawRoundRect(r, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }
    /**
     * Alpha and colour filters are not applied, and opacity is always reported as translucent.
     */
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter colorFilter) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void getOutline(Outline outline) {
        Rect r = new Rect(getBounds());
        // The cast truncates a fractional radius; with radius 12.5 the outline extends 12 pixels,
        // not 12.5.
        if (topOnly) r.bottom += (int) radius;
        outline.setRoundRect(r, radius);
    }
}

/*
 * Draws a rounded background for browser chrome in one of two styles, a vertical gradient crossed
 * by five sine-wave ribbons or a grey gradient with a diagonal grid plus an outline. The field is
 * clipped to the rounded bounds, while the outline is drawn after the clip is restored. The grey
 * fill lives in a static method, so the Address pill reuses it inside its own pill clip and then
 * adds a gradient outline.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded chrome background: either a vertical gradient with five sine-wave ribbons, or a grey
    gradient field with a diagonal grid and an outline. */
final class BrowserChromeFinish extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    final boolean dark, wave;
    final float unit, radius;

    BrowserChromeFinish(boolean dark, boolean wave, float unit, float radius) {
        this.dark = dark; this.wave = wave; this.unit = unit; this.radius = radius;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Canvas state is saved so the translation and clip are undone by restoreToCount before
        // the outline is drawn.
        int saveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        float width = bounds.width(), height = bounds.height();
        RectF local = new RectF(0f, 0f, width, height);
        Path clip = new Path();
        clip.addRoundRect(local, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);

        if (wave) {
            paint.setAlpha(255);
            paint.setShader(new LinearGradient(0f, 0f, 0f, height, dark ? -14992278 : -9254918,
                    dark ? -16246212 : -14190900, Shader.TileMode.CLAMP));
            canvas.drawRect(local, paint);
            paint.setShader(null);
            // Each ribbon: base height fraction, amplitude fraction, stroke width per 145 px of height.
            float[][] ribbons = {{0.20f, 0.44f, 30f}, {0.32f, 0.36f, 13f}, {0.49f, 0.28f, 19f},
                    {0.58f, 0.32f, 2f}, {0.81f, 0.21f, 14f}};
            int[] color = {1596638201, -2101285633, -1609069848, -2098333441, 1762152884};
            paint.setStyle(Paint.Style.STROKE);
            for (int index = 0; index < ribbons.length; index++) {
                path.reset();
                // Each ribbon uses 129 samples. For the first ribbon at t = 0, sin(0.15) is about
                // 0.149, so y is about (0.20 + 0.44 × 0.149) × height, or roughly 38.6 px when
                // height is 145.
                for (int step = 0; step <= 128; step++) {
                    float t = step / 128f;
                    float y = (ribbons[index][0] + ribbons[index][1] * (float) Math.sin(t * Math.PI * 1.7d + .15d)) * height;
                    if (step == 0) path.moveTo(0f, y); else path.lineTo(t * width, y);
                }
                paint.setColor(color[index]);
                // Stroke width scales with height, for example 30 at a height of 145 and 60 at a
                // height of 290.
                paint.setStrokeWidth(ribbons[index][2] * height / 145f);
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        } else {
            paintGrey(canvas, local, paint, dark, unit);
        }
        canvas.restoreToCount(saveCount);

        if (!wave) {
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit);
            paint.setColor(dark ? -6574396 : -4338211);
            // The outline uses the untranslated bounds, inset by half the stroke so the stroke
            // stays inside the bounds.
            RectF stroked = new RectF(bounds); stroked.inset(unit / 2f, unit / 2f);
            canvas.drawRoundRect(stroked, radius, radius, paint); paint.setStyle(Paint.Style.FILL);
        }
    }

    /** Grey vertical gradient field overlaid with a diagonal cross-hatch grid and a 1px top
        highlight. Shared with {@link Address}. */
    static void paintGrey(Canvas canvas, RectF local, Paint paint, boolean dark, float unit) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0f, local.top, 0f, local.bottom,
                dark ? new int[]{-10328467, -13552581, -14868442} : new int[]{-197121, -2039065, -723465},
                new float[]{0f, .32f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(local, paint);
        paint.setShader(null);
        paint.setColor(dark ? 158562434 : 108230786); paint.setStrokeWidth(4f * unit);
        // Lines start and end two heights beyond each side and slant 1.5 heights across, so the
        // cross-hatch reaches the corners; spacing is 40 units.
        for (float x = local.left - local.height() * 2f; x < local.right + local.height() * 2f; x += 40f * unit) {
            canvas.drawLine(x, local.top, x + local.height() * 1.5f, local.bottom, paint);
            canvas.drawLine(x, local.top, x - local.height() * 1.5f, local.bottom, paint);
        }
        paint.setColor(dark ? 1726607609 : -855638017); paint.setStrokeWidth(unit);
        // One-unit highlight line one unit below the top, inset 12 units from each side.
        canvas.drawLine(local.left + 12f * unit, local.top + unit, local.right - 12f * unit, local.top + unit, paint);
    }

    /**
     * Any corner radius leaves the clipped corners transparent.
     */
    @Override public int getOpacity() { return radius > 0 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE; }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    /**
     * Shadows and view clipping follow the same rounded rectangle the drawing uses.
     */
    @Override public void getOutline(Outline outline) { outline.setRoundRect(getBounds(), radius); }

    /** Address-bar pill: the grey field clipped to a pill shape with a horizontal gradient outline. */
    static final class Address extends GradPill {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final boolean dark; final float unit;
        Address(boolean dark, float unit) {
            super(dark ? -13618374 : -2039065, unit, dark ? -5849380 : -1378305,
                    dark ? -5849380 : -1378305);
            this.dark = dark; this.unit = unit;
        }
        @Override public void draw(Canvas canvas) {
            // A pill radius of half the inset height gives fully round ends.
            RectF local = new RectF(getBounds()); local.inset(unit / 2f, unit / 2f);
            float floor = local.height() / 2f;
            int saveCount = canvas.save();
            Path clip = new Path(); clip.addRoundRect(local, floor, floor, Path.Direction.CW);
            canvas.clipPath(clip);
            paintGrey(canvas, local, paint, dark, unit);
            canvas.restoreToCount(saveCount);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(unit);
            paint.setAlpha(255);
            // startColor and endColor are fields inherited from GradPill; this constructor passes
            // the same colour for both.
            paint.setShader(new LinearGradient(local.left, 0f, local.right, 0f, startColor, endColor, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(local, floor, floor, paint);
            paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        }
    }
}

/*
 * Draws a rounded tray whose colors and optional bitmap are chosen once, when the object is built,
 * from the activity theme and a given index. The draw method paints two offset rounded layers
 * below the tray. It then clips to the tray and fills it with a base color, the stretched bitmap,
 * a white-to-clear gloss and three thin lines, and ends with a stroked outline. One Paint is
 * reused for every step, so each step resets the shader, color or style it needs.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.InputStream;

// Rounded tab-rack tray: two offset shadow layers, the bundled patch art
// clipped to the tray, a top gloss gradient, edge highlights and an outline.
final class TabRackFinish extends Drawable {
    final boolean dark;
    final float unit;
    final Bitmap art;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    TabRackFinish(MainActivity activity, int index, int frame) {
        dark = activity.dark();
        unit = activity.getResources().getDisplayMetrics().density;
        Bitmap picked = null;
        try {
            // The variant suffix follows the theme, not the frame argument.
            InputStream in = activity.getAssets().open("tab-rack18b/patch-" + index + "-" + (dark ? 1 : 0) + ".png");
            picked = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ignored) {}
        art = picked;
    }

    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        RectF tray = new RectF(r);
        float rr = 16f * unit;
        // Shrinking the tray leaves 7 dp at the bottom for the shadow layers; at density 2 the
        // corner radius is 32 px and the tray loses 14 px.
        tray.bottom -= 7f * unit;

        // Two offset layers below the tray act as its shadow.
        paint.setShader(null);
        paint.setColor(dark ? 0xFF2A455B : 0xFFB1C7D6);
        RectF lower = new RectF(tray);
        lower.offset(0f, 3.5f * unit);
        canvas.drawRoundRect(lower, rr, rr, paint);
        paint.setColor(dark ? 0xFF3D586D : 0xFFB6C9D8);
        // The second layer is 2 dp narrower on each side and sits 2 dp below the tray instead of
        // 3.5 dp, so it shows as a lighter band above the wider, lower one.
        lower.inset(2f * unit, 0f);
        lower.offset(0f, -1.5f * unit);
        canvas.drawRoundRect(lower, rr, rr, paint);

        int save = canvas.save();
        Path tray18 = new Path();
        tray18.addRoundRect(tray, rr, rr, Path.Direction.CW);
        // Clipping to the rounded path keeps the base fill, bitmap, gloss and edge lines from
        // spilling past the corners.
        canvas.clipPath(tray18);
        paint.setColor(dark ? 0xFF344B5F : 0xFFBACBD7);
        canvas.drawRect(tray, paint);
        // A null source rect scales the whole bitmap to fill the tray, ignoring its aspect ratio.
        if (art != null) canvas.drawBitmap(art, null, tray, paint);
        paint.setShader(new LinearGradient(0, tray.top, 0,
                tray.top + 65 * unit, 0x2CFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(tray, paint);
        paint.setShader(null);
        paint.setStrokeWidth(.5f * unit);
        paint.setColor(dark ? 0xFF91B7D1 : 0xFFEFF8FF);
        canvas.drawLine(tray.left + 2f * unit, tray.top + 20f * unit,
                tray.left + 2f * unit, tray.bottom - 16f * unit, paint);
        paint.setColor(dark ? 0xFF294259 : 0xFFA6BDCE);
        canvas.drawLine(tray.right - 2f * unit, tray.top + 20f * unit,
                tray.right - 2f * unit, tray.bottom - 16f * unit, paint);
        paint.setColor(dark ? 0xFF70869B : 0xFFF1F7FC);
        canvas.drawLine(tray.left + 18f * unit, tray.top + 5f * unit,
                tray.right - 16f * unit, tray.top + 5f * unit, paint);
        canvas.restoreToCount(save);

        // Thin outline around the tray.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.4f * unit);
        paint.setColor(dark ? 0xFFABCDE4 : 0xFFE0EFFF);
        canvas.drawRoundRect(tray, rr, rr, paint);
        // Restoring FILL matters because the Paint is shared; without it the next draw call would
        // stroke its shadow layers instead of filling them.
        paint.setStyle(Paint.Style.FILL);
    }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

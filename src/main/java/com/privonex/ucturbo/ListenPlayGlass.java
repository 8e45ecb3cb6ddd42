/*
 * Draws a round glossy button face centered in the drawable's bounds. Four layers are drawn in
 * order: a translucent shadow disc offset down by 2dp, a filled disc with a three-stop vertical
 * gradient, a thin gradient rim, and a faint highlight arc across the top. All layers share one
 * Paint, so draw resets its shader and style between them, and setAlpha and setColorFilter act on
 * that same Paint.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class ListenPlayGlass extends Drawable {
    /**
     * Reused by every layer, so each layer sets its own style, color and shader before drawing and
     * clears the shader afterward.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final float density;

    ListenPlayGlass(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
        // The radius is half the shorter side minus a 3dp margin, which keeps the offset shadow
        // inside the bounds; for example, 48x48 bounds at density 2 give 24 - 6 = 18 px.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - 3f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33000000); canvas.drawCircle(cx, cy + 2f * density, radius, paint);
        paint.setColor(Color.WHITE); paint.setAlpha(255);
        paint.setShader(new LinearGradient(cx, cy - radius, cx, cy + radius,
            new int[]{0xFF383F48, 0xFF12161C, 0xFF030507}, new float[]{0f, .4f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint); paint.setShader(null);
        // The rim is one density unit wide and its circle is drawn half a stroke inside the
        // radius, so the stroke's outer edge lines up with the filled disc.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density);
        paint.setShader(new LinearGradient(cx, cy - radius, cx, cy + radius,
            new int[]{0xFF8D97A3, 0xFF242C36, 0xFF4D5967}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius - density / 2f, paint); paint.setShader(null);
        paint.setColor(0x55FFFFFF);
        // Angles start at 3 o'clock and grow clockwise, so a 130 degree sweep from 205 ends at 335
        // and is centered on the top, inset 3dp from the rim.
        canvas.drawArc(cx - radius + 3 * density, cy - radius + 3 * density,
            cx + radius - 3 * density, cy + radius - 3 * density, 205f, 130f, false, paint);
        // Puts the shared Paint back into FILL style, the state the first layer of the next draw
        // also uses.
        paint.setStyle(Paint.Style.FILL);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
